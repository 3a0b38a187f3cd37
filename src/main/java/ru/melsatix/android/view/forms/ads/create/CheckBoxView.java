/*
 * Renders a create-ad field as a checkbox row that opens no dialog. Each check change updates the
 * field's selected flag and, where allowed, its value, then broadcasts the value under the
 * property name. The title is built as HTML from an optional bold heading and the field name. When
 * the field has a url, tapping the title loads that page in a WebView and shows it in a dialog
 * once loading ends.
 */
package ru.melsatix.android.view.forms.ads.create;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Html;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.net.URL;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.controller.activities.MainActivity;
import ru.melsatix.android.model.CreateAdFormField;
import ru.melsatix.android.model.Report;
import ru.melsatix.android.model.utils.StringUtils;
import ru.melsatix.android.model.utils.server.HttpConnectionUtils;

public class CheckBoxView extends MainCreateAdView
{
    public CheckBoxView(MainActivity context, CreateAdFormField formField, SharedPreferences lastValues)
    {
        super(context, formField, lastValues);
    }

    @Override
    protected void initView()
    {
        valueView.setVisibility(GONE);
        arrowView.setVisibility(INVISIBLE);
        titleView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        titleView.requestLayout();
        checkBoxView.setVisibility(VISIBLE);
        // The box starts checked if the value parses as true or equals "on" (both
        // case-insensitive), or if selected is set. For example, "ON" gives checked, while "yes"
        // with selected false gives unchecked.
        checkBoxView.setChecked(Boolean.parseBoolean(properties.value) || "on".equalsIgnoreCase(properties.value) || properties.selected);
        checkBoxView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    properties.selected = isChecked;
                    // With valid values, checking stores the first key in keySet iteration order
                    // and unchecking stores "".
                    if(properties.validValues != null && !properties.validValues.isEmpty())
                        properties.value = isChecked ? properties.validValues.keySet().iterator().next() : "";
                    else
                    {
                        // Otherwise only an empty or on/off/true/false value is overwritten, so
                        // any other value stays as it is. For example, "off" becomes "true" when
                        // checked, but "abc" stays "abc".
                        if(StringUtils.isEmpty(properties.value) || "on".equalsIgnoreCase(properties.value) || "off".equalsIgnoreCase(properties.value) || "true".equalsIgnoreCase(properties.value) || "false".equalsIgnoreCase(properties.value))
                            properties.value = String.valueOf(isChecked);
                    }
                    // The property name serves as both the intent action and the extra key; the
                    // value sent may be "".
                    App.getContext().sendBroadcast(new Intent(properties.property).putExtra(properties.property, properties.value));
                }
            });
        StringBuilder nameBuilder = new StringBuilder("");
        if(!StringUtils.isEmpty(properties.text))
        {
            // When heading text exists, the title becomes two lines: the bold heading, then the
            // name.
            nameBuilder.append("<b>").append(properties.text).append("</b>").append("<br>");
            titleView.setLines(2);
            titleView.setSingleLine(false);
        }
        if(StringUtils.isEmpty(properties.url))
            nameBuilder.append(properties.getNameWithStar());
        else
        {
            // A linked name is built by hand in blue, with a red star when required, instead of
            // using getNameWithStar.
            nameBuilder.append("<font color='#0099cc'>").append(properties.name).append("</font>");
            if(properties.required)
                nameBuilder.append("<font color='#ff0000'>&nbsp;*</font>");
            titleView.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        showUrlContent();
                    }
                });
        }
        titleView.setText(Html.fromHtml(nameBuilder.toString()));
    }

    private void showUrlContent()
    {
        final WebView webView = new WebView(App.getContext());
        String url = null;
        URL u = null;
        if(properties != null)
        {
            // Builds the full address from the field url with an empty second argument. A null
            // result shows an error toast and sends a report instead of loading.
            u = HttpConnectionUtils.buildFullUrl(properties.url, "");
            if(u != null) url = u.toString();
        }
        if(url == null)
        {
            Toast.makeText(getContext(), R.string.other_error_msg, Toast.LENGTH_LONG).show();
            Report.sendExceptionReport(new NullPointerException("URL can't be null"));
            return;
        }
        webView.loadUrl(url);
        // The dialog is built only in onPageFinished, so the page title is available for the
        // dialog heading.
        webView.setWebViewClient(new WebViewClient()
            {
                @Override
                public void onPageFinished(WebView view, String url)
                {
                    super.onPageFinished(webView, url);
                    //just in case that user don't wait on loading url content
                    if(weakActivity.get() == null)
                        return;
                    // Any failure while building or showing the dialog is reported and shown as a
                    // toast instead of being thrown.
                    try
                    {
                        new AlertDialog.Builder(weakActivity.get())
                                .setView(webView)
                                .setNegativeButton(App.getContext().getString(R.string.close_button_text), new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            dialog.cancel();
                                        }
                                    })
                                .setTitle(webView.getTitle())
                                .create().show();
                    } catch(Throwable ignored)
                    {
                        Report.sendExceptionReport(ignored);
                        Toast.makeText(App.getContext(), R.string.other_error_msg, Toast.LENGTH_LONG).show();
                    }
                }
            });
    }

    @Override
    public void onClick(View v)
    {
        // A tap on the row flips the box, which runs the same change listener as a direct tap.
        checkBoxView.setChecked(!checkBoxView.isChecked());
    }

    @Override
    public boolean isDefaultValue()
    {
        // Reports the default when the box is unchecked or when properties.selected is set.
        return !checkBoxView.isChecked() || properties.selected;
    }

    @Override
    protected void initDialog()
    {
        //checkbox - without dialog
    }
}
