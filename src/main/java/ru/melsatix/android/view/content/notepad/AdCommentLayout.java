/*
 * Shows an ad's life-state name and its comment as one labelled field, and a tap opens a
 * comment-editing dialog for that ad. The base classes build the row, and this class supplies the
 * title, the colour and an HTML value. When the dialog reports back, the row is rebuilt from the
 * returned ad. On large or extra-large landscape screens, the view tagged "selected" in the
 * activity's content is refreshed with that ad as well.
 */
package ru.melsatix.android.view.content.notepad;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.controller.activities.ActivityShowHelper;
import ru.melsatix.android.model.ads.Ad;
import ru.melsatix.android.model.utils.BaseListener;
import ru.melsatix.android.model.utils.NotepadUtils;
import ru.melsatix.android.model.utils.StringUtils;
import ru.melsatix.android.view.content.ads.AdView;

public class AdCommentLayout extends AdTextLabelLayout {

    public static final int MAX_COMMENT_LENGTH = 200;

    public AdCommentLayout(Context context) {
    }

    public AdCommentLayout(Context context, AttributeSet attrs) {
        super(attrs);
    }

    public AdCommentLayout(Context context, AttributeSet attrs, int defStyle) {
        super(attrs, defStyle);
    }

    @Override
    void initView(Ad ad) {
        super.initView(ad);
    }

    @Override
    int getTitleResId() {
        return R.string.text_ad_comment_title;
    }

    @Override
    int getValueTextColor() {
        return App.getContext().getResources().getColor(R.color.filter_value_text);
    }

    @Override
    String getValue() {
        // The life-state name is wrapped in bold tags because the base class renders the value
        // through Html.fromHtml. For example, state "Sold" with comment "call later" gives
        // "<b>Sold</b>. call later". Either part is skipped when it is empty, so an ad with
        // neither part yields an empty string.
        StringBuilder builder = new StringBuilder("");

        if (ad.lifeState != null && !StringUtils.isEmpty(ad.lifeState.name)) {
            builder.append("<b>").append(ad.lifeState.name).append("</b>. ");
        }

        if (!StringUtils.isEmpty(ad.comment))
            builder.append(ad.comment);

        return builder.toString();
    }

    @Override
    public void onClick(View v) {
        // The activity is held only weakly, so a tap does nothing if the activity was collected or
        // was never passed in through initView(Ad, MainActivity).
        if (weakActivity == null || weakActivity.get() == null)
            return;

        NotepadUtils.showChangeCommentDialog(weakActivity.get(), new Ad[]{ad},
                new BaseListener() {
                    @Override
                    public void execute(Object obj) {
                        // The dialog hands back an Ad array, and only its first element is used to
                        // rebuild this row.
                        initView(((Ad[]) obj)[0]);

                        if (ActivityShowHelper.isLandscape() && (ActivityShowHelper.isLarge()
                                || ActivityShowHelper.isXLarge())) {
                            View selectedAdView = weakActivity.get().contentView
                                    .findViewWithTag("selected");

                            // refresh receives the field ad, which the initView call above has
                            // just replaced with the returned ad, or with an empty Ad if that was
                            // null.
                            if (selectedAdView instanceof AdView)
                                ((AdView) selectedAdView).refresh(ad);
                        }
                    }
                });
    }

}
