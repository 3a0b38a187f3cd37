/*
 * Stand-in for the myTarget SDK 5.x (not served here): the view of a native banner's icon. It
 * comes with layout params, which the project sizes before adding it.
 */
package com.my.target.nativeads.views;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

public class IconAdView extends ImageView {

    public IconAdView(Context context) {
        super(context);
        setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
