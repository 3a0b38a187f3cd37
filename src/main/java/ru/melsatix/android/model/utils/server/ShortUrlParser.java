package ru.melsatix.android.model.utils.server;

import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.melsatix.android.model.Report;
import ru.melsatix.android.model.utils.CollectionUtils;
import ru.melsatix.android.model.utils.StringUtils;

/**
 * Класс для разбора короткой строки с параметрами.
 */
public final class ShortUrlParser {

    private static final String QUERY_STRING_DELIMITER = "--";
    private static final String PARAMS_DELIMITER = "-";

    private ShortUrlParser() {
        // закрытый конструктор
    }

    /**
     * Хумап с поддерживаемыми сокращенными параметрами.
     */
    private static final Map<String, String> SHORT_PARAMS = new HashMap<String, String>() {{
        put("i", "issue");
        put("s", "section");
        put("p", "pub");
        put("sr", "rubrics");
        put("r", "rub");
        put("logic", "keyOrder");
        put("group", "sortOrder");
    }};

    /**
     * Получить полное название параметра.
     * @param paramName Название.
     * @return Полное название.
     */
    private static String getFullParamName(final String paramName)  {
        final String value = SHORT_PARAMS.get(paramName);
        return value != null ? value : paramName;
    }


    /**
     * Результат разбора URL.
     */
    public static class ParsedURL {
        /** Путь. */
        public String path;

        /** Параметры. */
        public Map<String, List<String>> params;

        /**
         * Конструктор.
         * @param path Путь.
         */
        public ParsedURL(String path) {
            this.path = path;
            this.params = new HashMap<>(10);
        }

        /**
         * Получить значение параметра с указанным именем.
         * @param paramName Имя параметра.
         * @return Первое значение.
         */
        public String getOneParamByName(String paramName) {
            return params.containsKey(paramName) ? params.get(paramName).get(0) : null;
        }

        /**
         * Получить список значений параметра с указанным именем.
         *
         * @param paramName Имя параметра.
         * @return Список значений.
         */
        public List<String> getParamsByName(String paramName) {
            return params.get(paramName);
        }
    }


    /**
     * Разобрать строку с короткими параметрами.
     * @param url URL.
     * @return Короткий контейнер с параметрами.
     */
    public static ParsedURL parse(final Uri url) {
        if (url == null) {
            return null;
        }
        String decodedUrl;
        try {
            decodedUrl = validUtf8(url)
                ? URLDecoder.decode(url.toString(), "utf-8")
                : URLDecoder.decode(url.toString(), "windows-1251");
        } catch (UnsupportedEncodingException e) {
            Report.sendExceptionReport(e);
            decodedUrl = url.toString();
        }

        // избавиться от доменной части
        int questionMarkIndex = decodedUrl.indexOf('?');
        String pathWithoutDomain = decodedUrl
            .substring(
                decodedUrl.contains("news.example")
                    && (questionMarkIndex == -1 || decodedUrl.indexOf("news.example") < questionMarkIndex)
                    ? decodedUrl.indexOf("news.example") + "news.example".length()
                    : 0,
                questionMarkIndex == -1
                    ? decodedUrl.length()
                    : questionMarkIndex
            );

        ParsedURL parsedURL = new ParsedURL(pathWithoutDomain);

        // параметры после "?"
        if (0 < questionMarkIndex && questionMarkIndex < decodedUrl.length() - 1) {
            parsedURL.params = parseUrlParams(decodedUrl.substring(
                questionMarkIndex + 1,
                decodedUrl.length()
            ));
        }

        int paramsSplitterIndex = pathWithoutDomain.indexOf(QUERY_STRING_DELIMITER);
        if (paramsSplitterIndex == -1) {
            // разделитель параметров пути не найден
            return parsedURL;
        }

        // удалить завершающий "/"
        if (pathWithoutDomain.endsWith("/")) {
            pathWithoutDomain = pathWithoutDomain.substring(0, pathWithoutDomain.length() - 1);
        }

        // путь
        parsedURL.path = pathWithoutDomain.substring(0, paramsSplitterIndex);

        // строка с короткими параметрами
        String shortPartOfPath = pathWithoutDomain
            .substring(paramsSplitterIndex + QUERY_STRING_DELIMITER.length());
        if (StringUtils.isEmpty(shortPartOfPath)) {
            return parsedURL;
        }

        String[] params = shortPartOfPath.split(PARAMS_DELIMITER);
        if (params.length == 0) {
            return parsedURL;
        }

        for (int i = 0; i < params.length - 1; i += 2) {

            // отбросить всё после "?"
            String[] parseCatchRubrics = params[i + 1].split("\\?");

            parsedURL.params.put(
                getFullParamName(params[i]),
                CollectionUtils.mutableListOf(parseCatchRubrics[0])
            );
        }
        return parsedURL;
    }

    /**
     * Parse profile params with join character "&".
     *
     * @param params String with params.
     * @return Parsed result.
     */
    private static Map<String, List<String>> parseUrlParams(final String params) {
        Map<String, List<String>> result = new LinkedHashMap<>(15);
        if (StringUtils.isEmpty(params)) {
            return result;
        }

        String[] splittedParams = params.split("&");
        if (splittedParams.length == 0) {
            return result;
        }

        for (String param : splittedParams) {
            int eqIndex = param.indexOf('=');
            if (eqIndex <= 0) {
                continue;
            }

            String key = param.substring(0, eqIndex);
            String value = param.substring(eqIndex + 1, param.length());
            key = getFullParamName(key);
            try {
                // попробовать раскодировать, а дальше посмотрим, как это будет
                value = URLDecoder.decode(value.replace("%", "%25").replace("+", "%2B"), "utf-8");
                if (result.containsKey(key)) {
                    result.get(key).add(value);
                } else {
                    result.put(key, CollectionUtils.mutableListOf(value));
                }
            } catch (UnsupportedEncodingException e) {
                Report.sendExceptionReport(e);
                result.put(key, CollectionUtils.mutableListOf(value));
            }
        }
        return result;
    }

    /**
     * Проверить валидность UTF8 с немного другой стороны.
     * @param url URL.
     * @return true, если все ок, false в противном случае.
     * @throws UnsupportedEncodingException Исключение.
     */
    private static boolean validUtf8(Uri url) throws UnsupportedEncodingException {
        String toBytesUrl = URLDecoder.decode(url.toString(), "windows-1251");

        return validUtf8(toBytesUrl.getBytes("windows-1251"));
    }

    /**
     * Validate UTF-8 encoding.
     *
     * @param bytes Array of bytes to validate.
     * @return Is right or not.
     */
    private static boolean validUtf8(byte[] bytes) {
        int i = 0;

        // Check for BOM
        if (bytes.length >= 3
            && (bytes[0] & 0xFF) == 0xEF
            && (bytes[1] & 0xFF) == 0xBB
            & (bytes[2] & 0xFF) == 0xBF
        ) {
            i = 3;
        }

        int end;
        for (int j = bytes.length; i < j; ++i) {
            byte octet = bytes[i];
            if ((octet & 0x80) == 0) {
                continue; // ASCII
            }

            // Check for UTF-8 leading byte
            if ((octet & 0xE0) == 0xC0) {
                end = i + 1;
            } else if ((octet & 0xF0) == 0xE0) {
                end = i + 2;
            } else if ((octet & 0xF8) == 0xF0) {
                end = i + 3;
            } else {
                return false;
            }

            while (i < end) {
                ++i;
                // Check for UTF-8 trailing byte
                if (i < bytes.length && (bytes[i] & 0xC0) != 0x80) {
                    return false;
                }
            }
        }

        return true;
    }

}
