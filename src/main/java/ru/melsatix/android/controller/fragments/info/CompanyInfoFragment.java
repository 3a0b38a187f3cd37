/*
 * Company info page built from HTML string resources. It fills fixed text views with the about,
 * support, private-ad, office and ad-service texts. A map button is set up according to what the
 * device supports. Contact rows are then generated at runtime: getPhoneContactLayout and
 * getSkypeContactLayout build clickable value views. The list-based getContactLayout inflates one
 * view_info_contact_layout per row around them, and each row is appended to the contacts
 * container.
 */
package ru.melsatix.android.controller.fragments.info;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.controller.activities.ads.show.MapActivity;
import ru.melsatix.android.controller.fragments.MainFragment;
import ru.melsatix.android.model.utils.CheckedLMM;
import ru.melsatix.android.model.utils.IntentUtils;

public class CompanyInfoFragment extends MainFragment {
  @Override
  public View getMainView(LayoutInflater inflater, ViewGroup container) {
    return inflater.inflate(R.layout.page_company_info, container, false);
  }

  @Override
  public void initFragment(LayoutInflater inflater, Bundle savedInstanceState) {

    ((TextView) this.mainView.findViewById(R.id.page_company_info_about)).setText(
        Html.fromHtml(App.getContext().getString(R.string.company_info_text)));

    // тех поддержка и контакты разработчика

    TextView supportText = (TextView) this.mainView.findViewById(R.id.page_company_support);
    // The support phone and messenger handle are substituted into the format string before HTML
    // parsing, so they can sit inside links in the resource.
    supportText.setText(Html.fromHtml(App.getContext().getString(R.string.support_info_text,
        App.getContext().getString(R.string.company_contact_support_phone),
        App.getContext().getString(R.string.company_contact_support_telegram)
    )));
    // A custom movement method makes links in the HTML support text react to taps.
    supportText.setMovementMethod(CheckedLMM.getInstance());

    // реклама в частных объявлениях

    ((TextView) this.mainView.findViewById(R.id.page_company_info_private_ad)).setText(
        Html.fromHtml(App.getContext().getString(R.string.post_private_ad_text)));

    // адрес офиса

    ((TextView) this.mainView.findViewById(R.id.page_company_info_office_address)).setText(
        Html.fromHtml(App.getContext().getString(R.string.office_contacts_text, App.getContext().getString(R.string.office_address_text))));

    // реклама

    ((TextView) this.mainView.findViewById(R.id.page_company_info_ad_service)).setText(
        Html.fromHtml(App.getContext().getString(R.string.ad_service_text)));

    // кнопка "показать на карте в GMaps"

    ActivityManager am = (ActivityManager) weakMainActivity.get().getSystemService(Context.ACTIVITY_SERVICE);
    // reqGlEsVersion keeps the major version in the upper 16 bits and the minor in the lower 16.
    // So 0x00020000 is 2.0, and a device reporting 0x00010001 (1.1) falls below it and the map
    // button is hidden.
    if (am.getDeviceConfigurationInfo().reqGlEsVersion < 0x00020000) { // без OpenGL ES 2.0 карты не работают

      mainView.findViewById(R.id.page_company_info_show_office_on_map).setVisibility(View.GONE);
    } else if (IntentUtils.isGoogleMapsNotInstalled()) {
      // The checks run in order, and the first one that fails decides the outcome. With the maps
      // app missing, the button only shows a toast naming the missing app.
      mainView.findViewById(R.id.page_company_info_show_office_on_map).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Toast.makeText(App.getContext(), App.getContext().getString(R.string.msg_need_install_app_to_show_map, "Google Maps"),
              Toast.LENGTH_LONG).show();
        }
      });
    } else if (IntentUtils.isGooglePlayServicesNotInstalled()) {
      // Same fallback when the maps app is present but the play services are missing.
      mainView.findViewById(R.id.page_company_info_show_office_on_map).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Toast.makeText(App.getContext(), App.getContext().getString(R.string.msg_need_install_app_to_show_map, "Google Play Services"),
              Toast.LENGTH_LONG).show();
        }
      });
    } else {
      mainView.findViewById(R.id.page_company_info_show_office_on_map).setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View view) {
          // All checks passed, so the map activity opens with the office address, a title and a
          // fixed zoom of 17.3. NO_HISTORY keeps it off the back stack, and NEW_TASK is set
          // alongside it.
          getContext().startActivity(new Intent(getContext(), MapActivity.class)
              .putExtra("address", getContext().getString(R.string.office_address_text))
              .putExtra("title", getContext().getString(R.string.office_address_title_text))
              .putExtra("zoom", 17.3f).setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK));
        }
      });
    }

    // контактные телефоны

    LinearLayout contactsLayout = (LinearLayout) this.mainView.findViewById(R.id.page_company_info_contacts_layout);

    // One row per label. The city row holds two numbers as separate tappable lines, and each other
    // row holds one. Passing -1 as the image id means no icon.
    contactsLayout.addView(getPhoneContactLayout(R.string.city_tel_number_text, -1,
        R.string.company_contact_phone_main, R.string.company_contact_phone_main2));
    contactsLayout.addView(getPhoneContactLayout(R.string.beeline_text, -1, R.string.company_contact_phone_beeline));
    contactsLayout.addView(getPhoneContactLayout(R.string.megafon_text, -1, R.string.company_contact_phone_megafon));
    contactsLayout.addView(getPhoneContactLayout(R.string.mts_text, -1, R.string.company_contact_phone_mts));
    contactsLayout.addView(getPhoneContactLayout(R.string.tele2_text, -1, R.string.company_contact_phone_tele2));

    // skype

    contactsLayout.addView(getSkypeContactLayout());
  }

  /**
   * Single-value row. The value is styled and clickable only when a listener is given; with null
   * it stays plain text.
   */
  private LinearLayout getContactLayout(int stringId_value, View.OnClickListener onClickListener, int stringId_type, int imgId_type) {
    List<TextView> valueViews = new ArrayList<>();
    TextView value = new TextView(App.getContext());
    value.setText(Html.fromHtml(App.getContext().getString(stringId_value)));
    if (onClickListener != null) {
      value.setTextColor(App.getContext().getResources().getColor(R.color.link_in_text));
      value.setOnClickListener(onClickListener);
    }
    valueViews.add(value);
    return getContactLayout(valueViews, stringId_type, imgId_type);
  }

  /**
   * Builds one tappable TextView per phone string id, in the order given; an empty varargs list
   * yields a row with a label and no values.
   */
  private LinearLayout getPhoneContactLayout(int stringId_type, int imgId_type, final int... stringIds_value) {
    List<TextView> valueViews = new ArrayList<>();
    for (final int stringId_value : stringIds_value) {
      TextView value = new TextView(App.getContext());
      value.setText(Html.fromHtml(App.getContext().getString(stringId_value)));
      View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The resource is passed through Html.fromHtml before being put into the tel: URI, so
          // any markup in the phone string is stripped and only its text is dialed.
          getContext().startActivity(new Intent(Intent.ACTION_VIEW,
              Uri.parse("tel:" + Html.fromHtml(App.getContext().getString(stringId_value)))
          ).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
      };
      value.setTextColor(App.getContext().getResources().getColor(R.color.link_in_text));
      value.setOnClickListener(onClickListener);

      valueViews.add(value);
    }
    return getContactLayout(valueViews, stringId_type, imgId_type);
  }

  /**
   * Shared row builder: inflates the row template, sets its label and optional icon, then appends
   * the value views centered at the text_size_m size.
   */
  private LinearLayout getContactLayout(List<TextView> value, int stringId_type, int imgId_type) {
    LinearLayout contact = (LinearLayout) View.inflate(App.getContext(), R.layout.view_info_contact_layout, null);
    TextView type = (TextView) contact.findViewWithTag("type");
    // A label id of 0 leaves whatever text the template's "type" view already has.
    if (stringId_type != 0) {
      type.setText(Html.fromHtml(App.getContext().getString(stringId_type)));
    }
    // Negative image ids such as -1 skip the icon; any other id is set as the drawable above the
    // label.
    if (imgId_type >= 0) {
      type.setCompoundDrawablesWithIntrinsicBounds(0, imgId_type, 0, 0);
    }
    LinearLayout valueContainer = (LinearLayout) contact.findViewById(R.id.contact_values);
    for (TextView textView : value) {
      LinearLayout.LayoutParams llparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
          LinearLayout.LayoutParams.WRAP_CONTENT);
      // The integer resource is read as a size in sp.
      textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, getResources().getInteger(R.integer.text_size_m));
      textView.setLayoutParams(llparams);
      textView.setGravity(Gravity.CENTER);
      valueContainer.addView(textView);
    }
    return contact;
  }

  /**
   * Skype row: a single value whose click opens a skype: URI, with no icon.
   */
  private LinearLayout getSkypeContactLayout() {
    return getContactLayout(R.string.company_contact_skype, new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        Intent skypeIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("skype:" +
            Html.fromHtml(App.getContext().getString(R.string.company_contact_skype)))).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // setClassName changes the same intent in place. If the first class resolves, the OR
        // short-circuits and the intent keeps it. Otherwise the second class is set and tested. If
        // neither resolves, a toast says the app is not installed.
        if (IntentUtils.isIntentAvailable(skypeIntent.setClassName("com.skype.raider", "com.skype.raider.Main"))
            || IntentUtils.isIntentAvailable(skypeIntent.setClassName("com.skype.raider", "com.skype.raider.contactsync.ContactSkypeOutCallStartActivity"))) {
          getContext().startActivity(skypeIntent);
        } else {
          Toast.makeText(getContext(), R.string.skype_not_installed_msg, Toast.LENGTH_LONG).show();
        }
      }
    }, R.string.skype_text, -1);
  }

}
