/*
 * Callback that hands a loaded banner view to its listener.
 */
package ru.melsatix.android.model.banner;

import android.view.View;

public interface OnBannerLoad {

    void onLoad(View view);
}
