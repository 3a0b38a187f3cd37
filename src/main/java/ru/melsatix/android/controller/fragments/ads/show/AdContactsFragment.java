/*
 * Shows an ad's contacts read from the host activity's intent. A background task parses the
 * contacts JSON extra into AdContact objects. Back on the UI thread, onPostExecute builds one
 * styled TextView per contact, whose click action depends on the contact type, then appends an
 * optional client block from a separate JSON extra. It finally replaces the page layout's content
 * with the result. If the extra is missing, fails to parse or yields no contacts, the error is
 * reported to analytics, a toast is shown and the screen goes back. Phone contacts open a dialog
 * offering call, SMS and, when a Skype activity resolves, a Skype call.
 */
package ru.melsatix.android.controller.fragments.ads.show;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.controller.activities.ActivityShowHelper;
import ru.melsatix.android.controller.activities.ads.show.MapActivity;
import ru.melsatix.android.controller.fragments.MainFragment;
import ru.melsatix.android.model.Report;
import ru.melsatix.android.model.ads.AdContact;
import ru.melsatix.android.model.utils.IntentUtils;
import ru.melsatix.android.model.utils.StringUtils;
import ru.melsatix.android.model.utils.server.JsonParser;
import ru.melsatix.android.view.ViewShowHelper;

public class AdContactsFragment extends MainFragment {

    /**
     * Action name sent with every error analytics event from this screen.
     */
    public static final String ANALYTICS_ACTION = "AdContacts";

    public static final String EXTRA_NAME_CONTACTS_JSON = "contactsJSON";
    public static final String EXTRA_NAME_TITLE = "title";
    public static final String EXTRA_NAME_CLIENT_INFO = "clientInfo";

    /**
     * PHONE_SPLITTER strips dashes for the SMS URI, and COUNTRY_CODE strips one leading 8 for the
     * Skype call. Example: "8-900-123" becomes "smsto:8900123" and "tel:-900-123".
     */
    private static final Pattern
            PHONE_SPLITTER = Pattern.compile("-"),
            COUNTRY_CODE = Pattern.compile("^8");

    @Override
    protected View getMainView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.page_ad_contacts, container, false);
    }

    @Override
    protected void initFragment(LayoutInflater inflater, Bundle savedInstanceState) {
        if (weakMainActivity.get() == null) return;

        String title = weakMainActivity.get().getIntent().getStringExtra(EXTRA_NAME_TITLE);
        if (StringUtils.isNotEmpty(title)) setFragmentTitle(title);

        // On API 11 and above the task runs on the parallel thread pool; older versions use the
        // default execute. Either way the task is kept in tasks.
        if (Build.VERSION.SDK_INT >= 11)
            tasks.add(new InitPageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
        else
            tasks.add(new InitPageTask().execute());
    }

    /**
     * Builds one button-like row for the phone dialog. On click it closes the dialog and starts
     * the intent through IntentUtils, which is given notAvailableMsg to use when the action cannot
     * be handled.
     */
    private View getPhoneActionView(final Intent intent, int textId, final AlertDialog dialog, final int notAvailableMsg) {
        TextView tvMain = new TextView(App.getContext());
        tvMain.setText(textId);
        tvMain.setBackgroundResource(R.drawable.image_button_background);
        tvMain.setGravity(Gravity.CENTER);
        tvMain.setMinHeight(App.getContext().getResources().getDimensionPixelSize(R.dimen.min_height));
        tvMain.setTextSize(TypedValue.COMPLEX_UNIT_SP, App.getContext().getResources().getInteger(R.integer.text_size_xl));

        tvMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (weakMainActivity.get() == null) return;

                // The dialog is cancelled before the intent starts, so it is not left open behind
                // the launched app.
                if (dialog != null && dialog.isShowing()) dialog.cancel();
                IntentUtils.checkAndStartIntent(weakMainActivity.get(), intent, notAvailableMsg);
            }
        });

        return tvMain;
    }

    private void initClientBlock(ViewGroup mainLayout) {

        String clientInfoStr = weakMainActivity.get().getIntent().getStringExtra(EXTRA_NAME_CLIENT_INFO);
        // Nothing is added when the client extra is empty or there is no layout to add to.
        if (!StringUtils.isNotEmpty(clientInfoStr) || mainLayout == null) return;

        try {
            JSONObject clientInfo = new JSONObject(clientInfoStr);

            final String name = clientInfo.optString("name");
            final String clientPageUrl = clientInfo.optString("clientPageUrl");

            // Если данных о ссылке для перехода к клиенту нет, блок и текст о клиенте не отображается
            if (StringUtils.isEmpty(name) || StringUtils.isEmpty(clientPageUrl)) return;

            // Элементы меню заполняются программно
            LinearLayout clientLayout = new LinearLayout(App.getContext());
            clientLayout.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            clientLayout.setOrientation(LinearLayout.VERTICAL);


            // Inflates the client info layout directly into clientLayout, so the findViewById
            // calls below search that subtree.
            View.inflate(App.getContext(), R.layout.layout_ad_client_info, clientLayout);

            View clientContentLayout = clientLayout.findViewById(R.id.ad_client_content);
            clientContentLayout.setBackgroundResource(R.drawable.image_button_background);
            clientContentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The chooser is titled with the client name.
                    IntentUtils.checkAndStartIntent(
                            weakMainActivity.get(),
                            Intent.createChooser(new Intent(Intent.ACTION_VIEW, Uri.parse(clientPageUrl)), name));
                }
            });

            ((TextView) clientLayout.findViewById(R.id.ad_client_name)).setText(Html.fromHtml(name));

            String imageUrl = clientInfo.optString("logoUrl");
            if (StringUtils.isNotEmpty(imageUrl)) {
                // A failure in the image loader is reported but does not abort the rest of the
                // client block.
                try {
                    ImageLoader.getInstance().displayImage(imageUrl, ((ImageView) clientLayout.findViewById(R.id.ad_client_logo)));
                } catch (Throwable t) {
                    Report.sendExceptionReport("Image loader error.", t);
                }
            }

            TextView goToTextTV = (TextView) clientLayout.findViewById(R.id.ad_client_go_to_text);
            goToTextTV.setText(R.string.text_go_to_client_page);
            // The go-to text is capped at 30% of the screen width, for example 324 px on a 1080 px
            // wide screen.
            goToTextTV.setMaxWidth((int) (ActivityShowHelper.getMetrics().widthPixels * 0.3));

            TextView adAuthor = new TextView(App.getContext());
            adAuthor.setText(App.getContext().getString(R.string.ad_author));
            // The author caption is added above the client layout, with top padding and IN_PADDING
            // below.
            adAuthor.setPadding(0, App.getContext().getResources().getDimensionPixelSize(R.dimen.size_xxs), 0, ViewShowHelper.IN_PADDING);
            adAuthor.setTextSize(TypedValue.COMPLEX_UNIT_SP, App.getContext().getResources().getInteger(R.integer.text_size_m));

            clientLayout.setPadding(0, 0, 0, ViewShowHelper.IN_PADDING);
            mainLayout.addView(adAuthor);
            mainLayout.addView(clientLayout);
        } catch (JSONException e) {
            Report.sendExceptionReport(e);
        }
    }

    /**
     * Parses the contacts off the UI thread and builds the views in onPostExecute. A null result
     * from doInBackground leads to the error branch there.
     */
    private class InitPageTask extends AsyncTask<Void, Void, ArrayList<AdContact>> {

        @Override
        protected void onPreExecute() {
            if (weakMainActivity.get() == null) return;

            loadingProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected ArrayList<AdContact> doInBackground(Void... params) {
            // Returns null when the activity is gone, which onPostExecute treats the same as a
            // parse failure.
            if (weakMainActivity.get() == null) return null;

            Intent intent = weakMainActivity.get().getIntent();

            // A missing contacts extra is logged as its own analytics error, distinct from a parse
            // error.
            if (intent != null && intent.hasExtra(EXTRA_NAME_CONTACTS_JSON))
                return initAdContactsList(intent);
            else {
                Report.sendAnalyticsEvent(
                        "Error",
                        ANALYTICS_ACTION,
                        "Ad contacts extra empty");
                return null;
            }
        }

        private ArrayList<AdContact> initAdContactsList(Intent intent) {
            ArrayList<AdContact> result = null;
            String contactsJSON = intent.getStringExtra(EXTRA_NAME_CONTACTS_JSON);

            try {
                // Parse errors, including the caught NullPointerException, are reported and leave
                // result null.
                result = JsonParser.parseAdContacts(new JSONArray(contactsJSON));
            } catch (JSONException | NullPointerException e) {
                Report.sendAnalyticsEvent(
                        "Error",
                        ANALYTICS_ACTION,
                        "Contacts parse error");
            }

            return result;
        }

        private CharSequence buildContactText(AdContact contact) {
            SpannableStringBuilder contactText = new SpannableStringBuilder();
            // Falls back to the raw value when no display text is given.
            contactText.append(StringUtils.isNotEmpty(contact.text) ? contact.text : contact.value);

            // Only these five actionable types are coloured as links, across the whole main text;
            // other types keep the default colour.
            if ("phone".equals(contact.type) ||
                    "site".equals(contact.type) ||
                    "Skype".equals(contact.type) ||
                    "email".equals(contact.type) ||
                    "address".equals(contact.type))
                contactText.setSpan(new ForegroundColorSpan(App.getContext().getResources().getColor(R.color.link_in_text)), 0, contactText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // The comment goes on its own line, in gray and at the smaller size. startColor marks
            // where it begins, so both spans cover only the comment.
            if (StringUtils.isNotEmpty(contact.comment)) {
                contactText.append("\n");
                int startColor = contactText.length();
                contactText.append(contact.comment);
                contactText.setSpan(new ForegroundColorSpan(App.getContext().getResources().getColor(R.color.text_dark_gray)), startColor, contactText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                contactText.setSpan(new AbsoluteSizeSpan(App.getContext().getResources().getDimensionPixelSize(R.dimen.text_size_s)), startColor, contactText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            return contactText;
        }

        @Override
        protected void onPostExecute(ArrayList<AdContact> contactsList) {
            // A null list and an empty list both go to the error branch.
            if (contactsList != null && !contactsList.isEmpty()) {
                final LinearLayout menuLayout = new LinearLayout(App.getContext());
                menuLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                menuLayout.setOrientation(LinearLayout.VERTICAL);

                menuLayout.setPadding(
                        ViewShowHelper.OUT_PADDING,
                        ViewShowHelper.OUT_PADDING,
                        ViewShowHelper.OUT_PADDING,
                        ViewShowHelper.OUT_PADDING);

                for (final AdContact contact : contactsList) {

                    // Элементы меню заполняются программно
                    TextView contactTv = new TextView(App.getContext());
                    contactTv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    contactTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, App.getContext().getResources().getInteger(R.integer.text_size_xxl));
                    contactTv.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                    contactTv.setPadding(
                            ViewShowHelper.OUT_PADDING,
                            ViewShowHelper.OUT_PADDING,
                            ViewShowHelper.OUT_PADDING,
                            ViewShowHelper.OUT_PADDING);
                    contactTv.setMinHeight(App.getContext().getResources().getDimensionPixelSize(R.dimen.min_height));
                    final CharSequence text = buildContactText(contact);
                    contactTv.setText(text);

                    // Clickable contacts look like buttons; the rest are made selectable on API 11
                    // and above so their text can be copied. The click listener below is attached
                    // in both cases.
                    if (contact.isClickable())
                        contactTv.setBackgroundResource(R.drawable.image_button_background);
                    else if (Build.VERSION.SDK_INT >= 11)
                        contactTv.setTextIsSelectable(true);

                    // A value of -1 means the contact has no icon.
                    int iconResId = contact.getIconRes();
                    if (iconResId != -1) {
                        contactTv.setCompoundDrawablesWithIntrinsicBounds(iconResId, 0, 0, 0);
                        contactTv.setCompoundDrawablePadding(ViewShowHelper.IN_PADDING);
                    }

                    contactTv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Clicks are ignored while the activity is gone or finishing, which
                            // also avoids building a dialog on a dead activity.
                            if (weakMainActivity.get() == null || weakMainActivity.get().isFinishing()) return;

                            if ("phone".equals(contact.type)) {
                                // The dialog is created first so each action row can cancel it.
                                // Its title is the raw phone value.
                                final AlertDialog dialog = new AlertDialog.Builder(weakMainActivity.get())
                                        .setTitle(contact.value)
                                        .create();

                                LinearLayout phoneMenuLayout = new LinearLayout(App.getContext());
                                phoneMenuLayout.setOrientation(LinearLayout.VERTICAL);
                                phoneMenuLayout.setBackgroundColor(Color.WHITE);
                                phoneMenuLayout.addView(getPhoneActionView(
                                        new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + contact.value)),
                                        R.string.text_call,
                                        dialog,
                                        R.string.device_havent_this_function));
                                View.inflate(App.getContext(), R.layout.view_fields_separator, phoneMenuLayout);
                                phoneMenuLayout.addView(getPhoneActionView(
                                        new Intent(Intent.ACTION_VIEW, Uri.parse("smsto:" + PHONE_SPLITTER.matcher(contact.value).replaceAll(""))),
                                        R.string.text_sms,
                                        dialog,
                                        R.string.device_havent_this_function));

                                // The Skype call uses the number with a single leading 8 removed,
                                // as traced at COUNTRY_CODE.
                                Intent callFromSkype = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + COUNTRY_CODE.matcher(contact.value).replaceFirst("")));

                                // setClassName changes the same intent. Because of the
                                // short-circuit, if the Main activity resolves the intent keeps
                                // that class; otherwise it ends up pointing at the SkypeOut
                                // activity. The Skype row is added only when one of the two
                                // resolves.
                                if (IntentUtils.isIntentAvailable(callFromSkype.setClassName("com.skype.raider", "com.skype.raider.Main")) ||
                                        IntentUtils.isIntentAvailable(callFromSkype.setClassName("com.skype.raider", "com.skype.raider.contactsync.ContactSkypeOutCallStartActivity"))) {

                                    View.inflate(App.getContext(), R.layout.view_fields_separator, phoneMenuLayout);
                                    phoneMenuLayout.addView(getPhoneActionView(
                                            callFromSkype,
                                            R.string.text_call_from_skype,
                                            dialog,
                                            R.string.skype_not_installed_msg));
                                }

                                dialog.setView(phoneMenuLayout);
                                dialog.show();
                            } else if ("email".equals(contact.type)) {
                                IntentUtils.checkAndStartIntent(
                                        weakMainActivity.get(),
                                        Intent.createChooser(
                                                new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", contact.value, null)),
                                                contact.value));
                            } else if ("site".equals(contact.type)) {
                                // The chooser title uses the contact text when present, else the
                                // URL itself.
                                IntentUtils.checkAndStartIntent(
                                        weakMainActivity.get(),
                                        Intent.createChooser(
                                                new Intent(Intent.ACTION_VIEW, Uri.parse(contact.value)),
                                                contact.text != null ? contact.text : contact.value));
                            } else if ("Skype".equals(contact.type))
                                IntentUtils.checkAndStartIntent(
                                        weakMainActivity.get(),
                                        new Intent(Intent.ACTION_VIEW, Uri.parse("skype:" + contact.value)),
                                        R.string.skype_not_installed_msg);
                            else if ("address".equals(contact.type)) {
                                // Opened with the application context, hence
                                // FLAG_ACTIVITY_NEW_TASK. The title is the built text, so it
                                // includes any comment line, and the map starts at zoom 15.5.
                                App.getContext().startActivity(
                                        new Intent(App.getContext(), MapActivity.class)
                                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                                .putExtra("address", contact.value)
                                                .putExtra("title", StringUtils.notNull(text.toString()))
                                                .putExtra("zoom", 15.5f));
                            }
                        }
                    });

                    menuLayout.addView(contactTv);
                    // A separator follows every contact, including the last one, before the client
                    // block.
                    View.inflate(App.getContext(), R.layout.view_fields_separator, menuLayout);
                }

                // The client block goes after all contacts, inside the same padded menuLayout.
                initClientBlock(menuLayout);

                ViewGroup mainLayout = (ViewGroup) mainView.findViewById(R.id.page_ad_contacts_layout);
                // Clearing first keeps any placeholder content from staying next to the built
                // list.
                mainLayout.removeAllViews();
                mainLayout.addView(menuLayout);

                loadingProgress.setVisibility(View.GONE);
            } else {
                Report.sendAnalyticsEvent(
                        "Error",
                        ANALYTICS_ACTION,
                        "Contacts list empty");
                Toast.makeText(App.getContext(), R.string.other_error_msg, Toast.LENGTH_SHORT).show();
                // The screen closes itself, since it has nothing to show.
                weakMainActivity.get().onBackPressed();
            }
        }
    }
}
