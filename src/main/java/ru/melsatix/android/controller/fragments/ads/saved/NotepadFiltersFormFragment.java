/*
 * Shows an editable form of notepad filters and hands the chosen filters to NotepadActivity. On
 * init the filters come from saved state, else from the host activity's intent extra, else from
 * defaults, and addFields renders one SelectView or CheckboxView per filter into searchLayout. A
 * dependent select field is hidden until its main field has a value. Each dependent field gets a
 * broadcast receiver whose action is the main field's name, tracked in both receivers and
 * fieldReceivers so each rebuild can unregister the old ones. The search button starts
 * NotepadActivity and finishes the host, and the clear action resets values and rebuilds.
 */
package ru.melsatix.android.controller.fragments.ads.saved;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.controller.activities.ads.saved.NotepadActivity;
import ru.melsatix.android.controller.fragments.MainFragment;
import ru.melsatix.android.model.notepad.NotepadFilter;
import ru.melsatix.android.model.utils.NotepadUtils;
import ru.melsatix.android.model.utils.StringUtils;
import ru.melsatix.android.model.utils.ViewUtils;
import ru.melsatix.android.view.actionbar.ActionbarLayout;
import ru.melsatix.android.view.actionbar.BottomActionBarLayout;
import ru.melsatix.android.view.forms.ads.filter.notepad.CheckboxView;
import ru.melsatix.android.view.forms.ads.filter.notepad.SelectView;

public class NotepadFiltersFormFragment extends MainFragment {

    private LinearLayout searchLayout;
    private ArrayList<NotepadFilter> filters;
    /**
     * Only the receivers created by addFields for dependent fields, kept apart so a rebuild
     * unregisters these and leaves removeFilterListener registered.
     */
    private final ArrayList<BroadcastReceiver> fieldReceivers = new ArrayList<>();

    private final BroadcastReceiver removeFilterListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive after the fragment is detached are ignored. Otherwise the
            // clear button is hidden once every filter is back at its default.
            if (isDetached()) return;

            if (NotepadUtils.checkAllFiltersDefault(filters))
                setClearFiltersButtonVisibility(View.GONE);
        }
    };

    @Override
    public View getMainView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.page_notepad_filters, container, false);
    }

    @Override
    protected void onActionBarCreated(ActionbarLayout actionBar, BottomActionBarLayout bottomActionBar) {
        super.onActionBarCreated(actionBar, bottomActionBar);

        // The clear item added here is handled in onActionItemClick through its id.
        actionBar.addItem(R.drawable.ic_actionbar_clear, R.id.actionbar_item_clear_search);
    }

    @Override
    public void onActionItemClick(View view) {
        if (weakMainActivity.get() == null) return;

        if (view.getId() == R.id.actionbar_item_clear_search) clearFilters();
        else super.onActionItemClick(view);
    }

    @Override
    public void initFragment(LayoutInflater inflater, Bundle savedInstanceState) {
        if (weakMainActivity.get() == null) return;

        ViewUtils.fixBackgroundRepeat(mainView);

        mainView.findViewById(R.id.page_notepad_filters_main_layout)
                .setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                weakMainActivity.get().hideSoftKeyboard();
                            }
                        });

        searchLayout = (LinearLayout) mainView.findViewById(R.id.notepad_search_layout);

        mainView.findViewById(R.id.searchbar_search)
                .setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                sendFormButtonClick();
                            }
                        });

        // Filters are loaded only when checkAllFiltersDefault reports the current list as default;
        // otherwise the in-memory list is kept and just re-rendered.
        if (NotepadUtils.checkAllFiltersDefault(filters)) {
            if (savedInstanceState != null && savedInstanceState.containsKey("filters"))
                filters = savedInstanceState.getParcelableArrayList("filters");
            else {
                // Intent extras come back as Parcelable, so each element is cast into a new typed
                // list; an element that is not a NotepadFilter makes the cast throw.
                @SuppressWarnings("unchecked")
                ArrayList<Parcelable> filtersFromService = weakMainActivity.get().getIntent().getParcelableArrayListExtra(App.getContext().getString(R.string.filters_extra_name));
                if (filtersFromService != null) {
                    filters = new ArrayList<>(filtersFromService.size());
                    for (Parcelable filter : filtersFromService)
                        filters.add((NotepadFilter) filter);
                }
            }

            // A missing or empty list falls back to defaults. Only a loaded list updates the clear
            // button, which shows when any filter differs from its default.
            if (filters == null || filters.isEmpty())
                filters = NotepadUtils.getDefaultNotepadFilters();
            else
                setClearFiltersButtonVisibility(NotepadUtils.checkAllFiltersDefault(filters) ? View.GONE : View.VISIBLE);
        }

        addFields();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Listed in receivers next to the registration, the same bookkeeping addFields uses for
        // its field receivers.
        receivers.add(removeFilterListener);
        App.getContext().registerReceiver(
                removeFilterListener,
                new IntentFilter(App.getContext().getString(R.string.intent_filter_remove_filter)));

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved under the same "filters" key that initFragment reads back.
        outState.putParcelableArrayList("filters", filters);
    }

    private void sendFormButtonClick() {
        if (weakMainActivity.get() == null) return;

        // The application context is not an activity, so FLAG_ACTIVITY_NEW_TASK is required to
        // start NotepadActivity from it; the host is then finished.
        App.getContext().startActivity(
                new Intent(App.getContext(), NotepadActivity.class)
                        .putParcelableArrayListExtra(App.getContext().getString(R.string.filters_extra_name), filters)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        weakMainActivity.get().finish();
    }

    private void clearFilters() {
        if (weakMainActivity.get() == null) return;

        // Dropping the extra keeps a later initFragment on the same intent from reloading the old
        // filters.
        weakMainActivity.get().getIntent().removeExtra(App.getContext().getString(R.string.filters_extra_name));

        if (filters != null)
            for (NotepadFilter filter : filters)
                filter.setColumnValue("Сортировать".equals(filter.name) ? "по дате добавления в блокнот" : null);

        addFields();
    }

    private void addFields() {
        if (filters == null || filters.isEmpty() || weakMainActivity.get() == null) return;

        // Old views and field receivers are removed before rebuilding, so repeated calls do not
        // stack duplicate fields or listeners.
        searchLayout.removeAllViews();

        for (BroadcastReceiver oldReceiver : fieldReceivers)
            if (receivers.remove(oldReceiver)) App.getContext().unregisterReceiver(oldReceiver);
        fieldReceivers.clear();

        for (NotepadFilter filter : filters) {
            // The sort filter is always shown as a select, whatever its type. Filters that are
            // neither SELECT nor CHECKBOX get no view.
            if ((NotepadFilter.Type.SELECT == filter.type ||
                    "Сортировать".equals(filter.name))) {
                final SelectView selectView = new SelectView(weakMainActivity.get(), filter);
                searchLayout.addView(selectView);

                if (!StringUtils.isEmpty(filter.mainFieldName)) {
                    NotepadFilter mainFilter = NotepadUtils.getFilterByName(filters, filter.mainFieldName);
                    // Initial state: hidden when the main filter is missing or has an empty value.
                    selectView.setVisibility(
                            mainFilter == null || StringUtils.isEmpty(mainFilter.getColumnValue())
                                    ? View.GONE
                                    : View.VISIBLE);

                    BroadcastReceiver receiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            if (intent == null) return;

                            String data = intent.getStringExtra(App.getContext().getString(R.string.data_extra_name));
                            // The broadcast carries the main field's new value. An empty value
                            // hides this field, and its value is reset to null on every change, so
                            // a stale choice never outlives its parent.
                            selectView.setVisibility(StringUtils.isEmpty(data) ? View.GONE : View.VISIBLE);
                            selectView.applyValue(null);
                        }
                    };
                    receivers.add(receiver);
                    fieldReceivers.add(receiver);
                    // The action string is the main field's name.
                    App.getContext().registerReceiver(receiver, new IntentFilter(filter.mainFieldName));
                }
            } else if (NotepadFilter.Type.CHECKBOX == filter.type)
                searchLayout.addView(new CheckboxView(weakMainActivity.get(), filter));
        }
    }
}
