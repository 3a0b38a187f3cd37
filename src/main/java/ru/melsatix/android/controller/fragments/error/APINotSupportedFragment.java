/*
 * Error page built from the need_update title, text and button strings; BaseErrorPage renders them
 * and sends the button click to onClick here.
 */
package ru.melsatix.android.controller.fragments.error;

import android.view.View;

import ru.melsatix.R;
import ru.melsatix.android.model.utils.IntentUtils;

public class APINotSupportedFragment extends BaseErrorPage {

  @Override
  public int getTitleResourceId() {
    return R.string.need_update_page_title;
  }

  @Override
  public int getTextResourceId() {
    return R.string.need_update_page_text;
  }

  @Override
  public int getButtonTextResourceId() {
    return R.string.go_market_button_text;
  }

  @Override
  public void onClick(View view) {
    // The button is visible because getButtonTextResourceId returns a nonzero id, so a click
    // reaches this call into IntentUtils.
    IntentUtils.showCameloidAppInMarket();
  }
}
