/*
 * Lets Html.fromHtml apply font sizes written as tags whose name carries the size, such as
 * fontsize-18. Each opening tag records where its text starts. The matching closing tag then sizes
 * that text in dip.
 */
package ru.melsatix.android.view.tags;

import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.style.AbsoluteSizeSpan;

import org.xml.sax.XMLReader;

import java.util.ArrayDeque;
import java.util.Deque;

public class FontSizeTag implements Html.TagHandler {
    private static final String TAG_NAME = "fontsize-";
    private int start = -1;
    private int fontSize = -1;
    private boolean isOpening;
    private final Deque<Integer> starts = new ArrayDeque<>();

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        // The tag is lowercased first, so the prefix matches in any case. For example,
        // "FontSize-14" gives 14.
        tag = tag.toLowerCase();
        if (tag.startsWith(TAG_NAME)) {
            try {
                fontSize = Integer.parseInt(tag.replace(TAG_NAME, ""));
            } catch (NumberFormatException | NullPointerException e){
            }
            isOpening = opening;
            processTag(output);
        }
    }

    private void processTag(Editable output) {
        // A parsed size of zero or less is ignored, so nothing is pushed on open and no span is
        // applied on close.
        if (fontSize <=0 ){
            return;
        }

        int len = output.length();

        if (isOpening) {
            // The start offsets are kept on a stack, so nested size tags each close their own
            // innermost range.
            starts.push(len);
        } else if (!starts.isEmpty()) {
            start = starts.pop();
            AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(fontSize, true);
            output.setSpan(sizeSpan, start, len, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            start = -1;
        }
    }
}
