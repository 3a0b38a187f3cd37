/*
 * Shows a fixed placeholder layout for the right content area; initFragment is empty, so the
 * fragment keeps no state, loads no data and sets no listeners.
 */
package ru.melsatix.android.controller.fragments.info;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.melsatix.R;
import ru.melsatix.android.controller.fragments.MainFragment;

public class RightContentEmptyFragment extends MainFragment {

	@Override
	public View getMainView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.layout_right_content_empty, container, false);
	}

	@Override
	public void initFragment(LayoutInflater inflater, Bundle savedInstanceState) {
	}
}
