/*
 * Error page with the ad-page-not-found title and text and no action button; BaseErrorPage does
 * all the rendering.
 */
package ru.melsatix.android.controller.fragments.error;

import android.view.View;

import ru.melsatix.R;

public class AdPageNotFoundErrorFragment extends BaseErrorPage {
  @Override
  protected int getTitleResourceId() {
    return R.string.error_ad_page_not_found_title;
  }

  @Override
  protected int getTextResourceId() {
    return R.string.error_ad_page_not_found_text;
  }

  @Override
  protected int getButtonTextResourceId() {
    // Zero is BaseErrorPage's no-button marker, so the button is hidden and the empty onClick
    // below is never attached to it.
    return 0;
  }

  @Override
  public void onClick(View view) {

  }
}
