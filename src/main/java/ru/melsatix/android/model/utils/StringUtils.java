package ru.melsatix.android.model.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Работа со строками
 */
public class StringUtils {
    private static final Pattern STYLE_TAG = Pattern.compile("<[^>]*>");
    private static final Pattern YOUTUBE_CODE = Pattern.compile(
            "^(?:https?://)?(?:www\\.|m\\.)?(?:youtube\\.com/(?:watch\\?(?:.*&)?v=|embed/|v/)|youtu\\.be/)([\\w-]{11})");

    public static boolean isEmpty(String str) {
        return org.apache.commons.lang.StringUtils.isEmpty(str);
    }

    public static boolean isNotEmpty(String str) {
        return org.apache.commons.lang.StringUtils.isNotEmpty(str);
    }

    /** @return строка или "", если её нет */
    public static String notNull(String str) {
        return str == null ? "" : str;
    }

    /** Текст объявления без тегов оформления */
    public static String removeStyleTags(String text) {
        return text == null ? null : STYLE_TAG.matcher(text).replaceAll("");
    }

    /** Тело ответа сервера без символов табуляции */
    public static String removeTabCharacters(String text) {
        return text == null ? null : text.replace("\t", "");
    }

    /** @return код ролика по ссылке на YouTube, или null, если это не она */
    public static String ytCodeByUrl(String url) {
        if (url == null)
            return null;
        Matcher matcher = YOUTUBE_CODE.matcher(url.trim());
        return matcher.find() ? matcher.group(1) : null;
    }
}
