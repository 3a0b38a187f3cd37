/*
 * Object exposed to WebView JavaScript whose one callable method clears the "shared_filters"
 * preferences and opens AdsDeskActivity for a query string passed by the page.
 */
package ru.melsatix.android.controller.web;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import ru.melsatix.android.controller.App;
import ru.melsatix.android.controller.activities.ads.show.AdsDeskActivity;

public class TopRubricsWebInterface {

    private Context mContext;

    public TopRubricsWebInterface(Context c) {
        mContext = c;
    }

    @JavascriptInterface
    public void showToast(String toast) {
        App.getContext()
                .getSharedPreferences("shared_filters", 0)
                .edit().clear().apply();

        // FLAG_ACTIVITY_NEW_TASK is needed because the start goes through the application context,
        // not an activity. An argument "a=1" gives the data URI "/ads?a=1".
        App.getContext().startActivity(new Intent(App.getContext(), AdsDeskActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .setData(Uri.parse("/ads?" + toast)));
    }
}
