/*
 * Shows the result page after an ad is created. It reads the ad id, server messages and rubric
 * from the host activity's intent, shows the messages or a default success text, and wires two
 * buttons. One button opens the new ad or, without an id, the user's ad list. The other starts
 * creating another ad in the same rubric. Every button starts its activity and then finishes the
 * host.
 */
package ru.melsatix.android.controller.fragments.ads.create;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.controller.activities.ads.create.CreateNewAdActivity;
import ru.melsatix.android.controller.activities.ads.show.AdPageActivity;
import ru.melsatix.android.controller.activities.ads.show.UserAdsActivity;
import ru.melsatix.android.controller.fragments.MainFragment;
import ru.melsatix.android.model.Rubric;
import ru.melsatix.android.model.utils.StringUtils;

public class CreateAdResultFragment extends MainFragment {
    public static final String EXTRA_AD_ID = "create_ad_result_ad_id";
    public static final String EXTRA_MESSAGES = "create_ad_result_messages";
    public static final String EXTRA_RUBRIC = "create_ad_result_rubric";
    /**
     * All three stay null when the host or its intent is missing. The code below falls back to the
     * default text, the user-ads button and no rubric extra.
     */
    public String adId;
    public String[] messages;
    public Rubric rubric;

    @Override
    protected View getMainView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.page_create_ad_result, container, false);
    }

    @Override
    protected void initFragment(LayoutInflater inflater, Bundle savedInstanceState) {
        // The extras are read from the activity's intent, not from fragment arguments, so the
        // caller must put them there under the EXTRA_ constants.
        if (weakMainActivity.get() != null) {
            Intent intent = weakMainActivity.get().getIntent();
            if (intent != null) {
                adId = intent.getStringExtra(EXTRA_AD_ID);
                messages = intent.getStringArrayExtra(EXTRA_MESSAGES);
                rubric = intent.getParcelableExtra(EXTRA_RUBRIC);
            }
        }

        TextView messageText = (TextView) mainView.findViewById(R.id.page_create_ad_result_text);
        StringBuilder buffer = new StringBuilder();
        // Messages are joined with a blank line between them and none after the last. For example,
        // {"A","B"} becomes "A\n\nB". A null or empty array shows create_ad_success_msg instead.
        if (messages != null && messages.length != 0) {
            for (int i = 0; i < messages.length; i++) {
                buffer.append(messages[i]);
                if (i != messages.length - 1) {
                    buffer.append("\n\n");
                }

            }
        } else {
            buffer.append(App.getContext().getString(R.string.create_ad_success_msg));
        }
        messageText.setText(buffer.toString());

        TextView button = (TextView) mainView.findViewById(R.id.page_create_ad_result_ad_page_button);
        // Without an ad id there is no single ad page to open, so the button switches its label
        // and target to the user's ads list.
        if (StringUtils.isEmpty(adId)) {
            button.setText(R.string.go_to_user_ads_page);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each target is started from App.getContext() with FLAG_ACTIVITY_NEW_TASK,
                    // and the host is finished afterwards so the result page is not left on the
                    // back stack.
                    Intent intent = new Intent(App.getContext(), UserAdsActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    App.getContext().startActivity(intent);
                    if (weakMainActivity.get() != null) {
                        weakMainActivity.get().finish();
                    }
                }
            });
        } else {
            button.setText(R.string.go_to_ad_page);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The id travels under the extra name taken from R.string.id_extra_name, which
                    // AdPageActivity is expected to read.
                    Intent intent = new Intent(App.getContext(), AdPageActivity.class)
                            .putExtra(App.getContext().getString(R.string.id_extra_name),
                                    adId)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    App.getContext().startActivity(intent);
                    if (weakMainActivity.get() != null) {
                        weakMainActivity.get().finish();
                    }
                }
            });
        }

        ((TextView) mainView.findViewById(R.id.page_create_ad_result_more_button))
                .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(App.getContext(), CreateNewAdActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The rubric is passed on only when present, so the new ad form can start in the
                // same rubric. Otherwise no extra is added.
                if (rubric != null) {
                    intent.putExtra(App.getContext().getString(R.string.rubric_extra_name), (Parcelable) rubric);
                }
                App.getContext().startActivity(intent);
                if (weakMainActivity.get() != null) {
                    weakMainActivity.get().finish();
                }
            }
        });
    }

}
