/*
 * Error page for a refused connection. BaseErrorPage draws the title, text and an update button.
 * This subclass adds a tappable contacts line that opens DeveloperContactsActivity. Pressing the
 * button asks the hosting activity to refresh, if that activity is still alive.
 */
package ru.melsatix.android.controller.fragments.error;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.controller.activities.DeveloperContactsActivity;

public class ConnectionErrorFragment extends BaseErrorPage {

  @Override
  public int getTitleResourceId() {
    return R.string.connection_refused_page_title;
  }

  @Override
  public int getTextResourceId() {
    return R.string.connection_refused_error_page_text;
  }

  @Override
  public int getButtonTextResourceId() {
    return R.string.update_button_text;
  }

  @Override
  public void initFragment(LayoutInflater inflater, Bundle savedInstanceState) {
    super.initFragment(inflater, savedInstanceState);
    // The base setup must run first; the extra text view comes from the same page_error layout it
    // used.
    TextView contactText = (TextView) mainView.findViewById(R.id.error_page_additional_text);
    contactText.setText(Html.fromHtml(App.getContext().getString(R.string.connection_refused_page_contacts)));
    contactText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
        // context rather than from an activity.
        App.getContext().startActivity(new Intent(App.getContext(), DeveloperContactsActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
      }
    });
  }

  @Override
  public void onClick(View view) {
    // The activity is held weakly and may already be gone; without this check, refresh would throw
    // a NullPointerException.
    if (weakMainActivity.get() == null) {
      return;
    }
    weakMainActivity.get().refresh();
  }
}
