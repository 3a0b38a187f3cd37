/*
 * Shared layout for the error pages. Subclasses supply only three string resource ids and a click
 * handler. initFragment fills the page_error layout from those ids. It hides the button when the
 * button id is zero and otherwise routes clicks back to the subclass.
 */
package ru.melsatix.android.controller.fragments.error;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.controller.fragments.MainFragment;

public abstract class BaseErrorPage extends MainFragment implements View.OnClickListener {

  protected abstract int getTitleResourceId();

  protected abstract int getTextResourceId();

  protected abstract int getButtonTextResourceId();

  public BaseErrorPage() {
    super();
  }

  @Override
  public View getMainView(LayoutInflater inflater, ViewGroup container) {
    return inflater.inflate(R.layout.page_error, container, false);
  }

  @Override
  protected void initFragment(LayoutInflater inflater, Bundle savedInstanceState) {
    // The title id is used twice: once resolved to a string for the fragment title, and once set
    // directly on the on-page title view.
    setFragmentTitle(App.getContext().getString(getTitleResourceId()));
    ((TextView) this.mainView.findViewById(R.id.error_page_title)).setText(getTitleResourceId());
    ((TextView) this.mainView.findViewById(R.id.error_page_text)).setText(getTextResourceId());

    Button button = (Button) this.mainView.findViewById(R.id.error_page_button);
    // A button id of 0 hides the button and attaches no listener. Any other id sets the label and
    // makes this page the listener, so subclass onClick runs only in that case.
    if (getButtonTextResourceId() == 0) {
      button.setVisibility(View.GONE);
    } else {
      button.setText(getButtonTextResourceId());
      button.setOnClickListener(this);
    }
  }

}
