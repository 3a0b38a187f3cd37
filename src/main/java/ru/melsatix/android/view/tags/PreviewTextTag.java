/*
 * Applies a fixed font size to text wrapped in previewText tags during Html.fromHtml.
 */
package ru.melsatix.android.view.tags;

import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.style.AbsoluteSizeSpan;

import org.xml.sax.XMLReader;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;

public class PreviewTextTag implements Html.TagHandler {
    private static final String TAG_NAME = "previewText";
    private int start = -1;
    private int fontSize = 0;
    private boolean dip = true;

    public PreviewTextTag(int fontSize, boolean dip) {
        this.fontSize = fontSize;
        this.dip = dip;
    }

    public PreviewTextTag() {
        // The default size comes from an integer resource and is treated as dip.
        this(App.getContext().getResources().getInteger(R.integer.ads_text_in_list_size), true);
    }

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if (tag.equalsIgnoreCase(TAG_NAME)){
            // The opening flag is ignored. Occurrences of the tag simply alternate between start
            // and end, so nested previewText tags are not supported.
            processTag(output);
        }
    }

    private void processTag(Editable output) {
        int len = output.length();

        if(start == -1) {
            start = len;
        } else {
            // For example, if the tag is first seen at length 5 and again at 20, characters 5 to
            // 19 get the size, and start is reset to -1 for the next pair.
            output.setSpan(new AbsoluteSizeSpan(fontSize, dip), start, len, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            start = -1;
        }
    }
}
