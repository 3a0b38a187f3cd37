package ru.melsatix.android.view.tags;

import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.style.AbsoluteSizeSpan;

import org.xml.sax.XMLReader;

public class FontSizeTag implements Html.TagHandler {
    private static final String TAG_NAME = "fontsize-";
    private int start = -1;
    private int fontSize = -1;

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        tag = tag.toLowerCase();
        if (tag.startsWith(TAG_NAME)) {
            try {
                fontSize = Integer.parseInt(tag.replace(TAG_NAME, ""));
            } catch (NumberFormatException | NullPointerException e){
            }
            processTag(output);
        }
    }

    private void processTag(Editable output) {
        if (fontSize <=0 ){
            return;
        }

        int len = output.length();

        if(start == -1) {
            start = len;
        } else {
            AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(fontSize, true);
            output.setSpan(sizeSpan, start, len, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            start = -1;
        }
    }
}
