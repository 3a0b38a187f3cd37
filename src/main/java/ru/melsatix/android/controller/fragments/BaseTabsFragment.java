/*
 * Builds a row of tab titles over a stack of content panes from a tab count, and shows one pane at
 * a time. setParameters must supply the count and the selected index before the view is built,
 * because initFragment sizes its arrays from tabCount; on re-creation both values come from the
 * saved bundle instead. Title taps and the change-tab broadcast both go through changeCurrentTab.
 */
package ru.melsatix.android.controller.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;

public abstract class BaseTabsFragment extends MainFragment {

    protected TextView[] tabTitles;
    protected LinearLayout[] tabContents;
    private LinearLayout[] tabIndicators;

    private int currentTab;
    private int tabCount;

    protected BaseTabsFragment() {

    }

    /**
     * Must run before onCreateView; with a tabCount of 0 no tabs are built and changeCurrentTab
     * does nothing.
     */
    public void setParameters(int currentTab, int tabCount) {
        this.currentTab = currentTab;
        this.tabCount = tabCount;
    }

    @Override
    protected void initFragment(LayoutInflater inflater, Bundle savedInstanceState) {

        // Restored values replace whatever setParameters gave, so the selection survives
        // re-creation.
        if (savedInstanceState != null) {
            currentTab = savedInstanceState.getInt("currentTab");
            tabCount = savedInstanceState.getInt("tabCount");
        }

        LinearLayout titlesLayout = mainView.findViewById(R.id.page_tabs_navigation_titles);
        FrameLayout contentsLayout = mainView.findViewById(R.id.page_tabs_navigation_contents);

        tabTitles = new TextView[tabCount];
        tabIndicators = new LinearLayout[tabCount];
        tabContents = new LinearLayout[tabCount];

        for (int i = 0; i < tabCount; i++) {

            LinearLayout titleLayout = (LinearLayout) View.inflate(App.getContext(), R.layout.view_tab_title_layout, null);
            // Zero width with weight 1 splits the row evenly, so with 3 tabs each title takes a
            // third.
            titleLayout.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            titlesLayout.addView(titleLayout);
            View.inflate(App.getContext(), R.layout.view_tabs_separator, titlesLayout);

            tabTitles[i] = titleLayout.findViewWithTag("title");
            // The loop variable changes each pass, so the listener captures this per-tab copy.
            final int tabIndex = i;
            tabTitles[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    changeCurrentTab(tabIndex);
                }
            });

            tabIndicators[i] = titleLayout.findViewWithTag("indicator");
            tabContents[i] = (LinearLayout) View.inflate(App.getContext(), R.layout.view_tab_content_layout, null);
            // Gives each pane a distinct positive id, with tab 0 getting 1, tab 1 getting 2, and
            // so on.
            tabContents[i].setId(i + 1);

            contentsLayout.addView(tabContents[i]);
        }

        // Subclass content is added only when there is no saved state.
        if (savedInstanceState == null) {
            addTabsFragment();
        }
        changeCurrentTab(currentTab);
    }

    @Override
    public void onStart() {
        super.onStart();
        // A new receiver is created on each start and added to receivers, so MainFragment.onStop
        // unregisters it.
        BroadcastReceiver changeTabReceiver = new ChangeTabReceiver();
        receivers.add(changeTabReceiver);
        App.getContext().registerReceiver(changeTabReceiver, new IntentFilter(App.getContext().getString(R.string.intent_filter_need_change_tab)));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("currentTab", currentTab);
        outState.putInt("tabCount", tabCount);
    }

    protected abstract void addTabsFragment();

    /**
     * Index 1 of 3 shows pane 1 and grays its indicator, while panes 0 and 2 go GONE with white
     * indicators; an index outside 0..tabCount-1 hides every pane.
     */
    void changeCurrentTab(int tabNumber) {
        this.currentTab = tabNumber;
        for (int i = 0; i < tabCount; i++) {
            if (tabNumber == i) {
                tabContents[i].setVisibility(View.VISIBLE);
                tabIndicators[i].setBackgroundColor(Color.GRAY);
                setFragmentTitle(tabTitles[i].getText().toString());
            } else {
                tabContents[i].setVisibility(View.GONE);
                tabIndicators[i].setBackgroundColor(Color.WHITE);
            }
        }
    }

    private class ChangeTabReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (isDetached()) return;
            // A missing extra falls back to currentTab, which reselects the tab already shown.
            changeCurrentTab(intent.getIntExtra(App.getContext().getString(R.string.code_extra_name), currentTab));
        }

    }

}
