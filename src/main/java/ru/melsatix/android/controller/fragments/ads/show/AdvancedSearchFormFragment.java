/*
 * Builds an advanced ad-search form around a list of AdsFilter objects shared with the base class
 * and guarded by filtersSync. The list is restored from saved state or from the launching intent.
 * AddFieldsTask then asks the server for the fields of the chosen rubric and ad type, rebuilds the
 * list, and turns each field into a typed view. Broadcast receivers registered in onStart react to
 * a removed filter, a changed ad type and any filter change; the last starts GetAdsCountTask,
 * which shows a live count of matching ads on the search button. Submitting adds the query, rubric
 * and type filters, stores the combination in the local database and opens the ads desk.
 */
package ru.melsatix.android.controller.fragments.ads.show;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.controller.activities.ActivityShowHelper;
import ru.melsatix.android.controller.activities.MainActivity;
import ru.melsatix.android.controller.activities.ads.show.AdsDeskActivity;
import ru.melsatix.android.controller.activities.rubricator.SubrubricsListActivity;
import ru.melsatix.android.controller.adapters.list.LastFiltersListAdapter;
import ru.melsatix.android.model.Report;
import ru.melsatix.android.model.Rubric;
import ru.melsatix.android.model.SavedFilter;
import ru.melsatix.android.model.Settings;
import ru.melsatix.android.model.ads.AdType;
import ru.melsatix.android.model.utils.AdsFilter;
import ru.melsatix.android.model.utils.RecordedTask;
import ru.melsatix.android.model.utils.SpeechRecognitionUtils;
import ru.melsatix.android.model.utils.StringUtils;
import ru.melsatix.android.model.utils.TasksUtils;
import ru.melsatix.android.model.utils.ViewUtils;
import ru.melsatix.android.model.utils.server.JsonParser;
import ru.melsatix.android.model.utils.server.RequestsToServer;
import ru.melsatix.android.model.utils.server.ServerResponse;
import ru.melsatix.android.view.actionbar.ActionbarLayout;
import ru.melsatix.android.view.actionbar.BottomActionBarLayout;
import ru.melsatix.android.view.forms.ads.filter.ads.CheckboxView;
import ru.melsatix.android.view.forms.ads.filter.ads.InputDateView;
import ru.melsatix.android.view.forms.ads.filter.ads.InputNumberView;
import ru.melsatix.android.view.forms.ads.filter.ads.MainFilterAdsView;
import ru.melsatix.android.view.forms.ads.filter.ads.MultiSelectView;
import ru.melsatix.android.view.forms.ads.filter.ads.SelectView;
import ru.melsatix.android.view.forms.ads.filter.ads.ThreeButtonsView;

/**
 * Фрагмент, осуществляющий выбор рубрик и подставу интерфейса для выбора параметров поиска, характерных для выделенной пользователем рубрики.
 */
public class AdvancedSearchFormFragment extends SaveSearchSupportFragment {

    /**
     * One key used in three places: the Bundle entry for the filter list, the intent extra
     * carrying filters, and the JSON array read from the server's rubric-filters response.
     */
    public static final String JSON_FIELD_NAME_FILTERS = "filters";

    /**
     * Rubric one level above the chosen one. It is restored from state or the intent, joined into
     * the full rubric name, and sent to the rubric picker as a "parentRubric" filter.
     */
    public Rubric parentRubric;

    /**
     * Ancestor rubrics used only for the full name and the picker. They are saved in state under
     * "parentRubricsList" but read from the intent under "parentRubrics".
     */
    public ArrayList<Rubric> parentRubricsList;

    /**
     * The chosen rubric. onResume replaces null with an empty Rubric, because initAdTypesView and
     * AddFieldsTask read its fields without checking for null.
     */
    public Rubric rubric;

    /** Текстовое поле, содержащее выбранный пользователем раздел бд */
    private TextView rubricNameView;

    /**
     * Id of the newest count request. Each GetAdsCountTask stores its own uid here when
     * constructed, so only the most recently created task may change the search button and slower,
     * older answers are dropped.
     */
    private AtomicReference<String> countRequestUid = new AtomicReference<>();

    /**
     * Cached search-bar field. getSearchQuery finds it lazily in the activity and wires it up
     * once.
     */
    private EditText searchQuery;

    /**
     * Holds only the ad-type ThreeButtonsView; initAdTypesView empties it before each rebuild.
     */
    private LinearLayout adTypeLayout;

    /**
     * Ad type sent with every rubric-filters request. It starts empty, is taken from the "type"
     * filter, and is reset by the clear action or the "type" broadcast.
     */
    private String adType = "";

    /**
     * Set only when restoring from a Bundle. While it is false, dependent selects start disabled
     * until their main field has a value.
     */
    private boolean loadingFromInstanceState;

    /**
     * Receiver registered for each main field name, so rebuilding the form replaces the old
     * receiver for that field instead of adding a second one.
     */
    private Map<String, BroadcastReceiver> mainFieldReceivers = new HashMap<>();

    //------------------------------------------------------------------------------------------------------------------------------
    //class events

    private final BroadcastReceiver removeFilterListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts can still arrive after the fragment is detached; the UI is left alone
            // then.
            if(isDetached()) {
                return;
            }
            synchronized (filtersSync) {
                // The clear button is hidden once the list is empty or holds no specific filter,
                // as judged by AdsFilter.checkSpecificFilterInList.
                if(filters.isEmpty() ||
                        !AdsFilter.checkSpecificFilterInList(filters)) {
                    setClearFiltersButtonVisibility(View.GONE);
                }
            }
        }
    };

    private final BroadcastReceiver adTypeChangeListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The new ad type comes in the "propertyValue" extra of the broadcast on the "type"
            // action.
            String newValue = intent.getStringExtra("propertyValue");
            // Repeating the same value does nothing. A null adType always counts as a change.
            if(adType == null || !adType.equals(newValue)) {
                adType = newValue;
                try {
                    // Any failure, such as a list with no "type" filter, is caught and reported
                    // together with the filter names present.
                    AdsFilter.getFilterFromListByName(filters, "type").setChosenValue(adType);
                } catch (Throwable e) {
                    String filtersPretty = "";
                    for(AdsFilter f: filters) {
                        // Each name gets a leading comma and substring(1) drops the first one, so
                        // names a, b, c give "a,b,c".
                        filtersPretty += "," + f.getName();
                    }
                    Report.sendExceptionReport("ASFF broadcast receiver. Filters: " + filtersPretty.substring(1) + ".", e);
                }
                // The snapshot is taken under the lock because AddFieldsTask clears the shared
                // list before refilling it. It needs the old objects to carry chosen values over
                // to the fields loaded for the new type.
                ArrayList<AdsFilter> fields = new ArrayList<>(filters.size());
                synchronized (filtersSync) {
                    for(AdsFilter f: filters) {
                        fields.add(f);
                    }
                }
                new AddFieldsTask(fields).start(tasks);
            }
        }
    };

    /**
     * Fired by AddFieldsTask when it finishes rebuilding the form, and by anything else
     * broadcasting "ads-filter-changed".
     */
    private final BroadcastReceiver adsFilterChangedListener = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every change starts a new count request. The countRequestUid check keeps only the
            // newest result.
            new GetAdsCountTask().start(tasks);
            updateSavedFiltersState();
        }
    };

    public AdvancedSearchFormFragment() {
        // The list must exist before onResume copies it into the first AddFieldsTask.
        filters = new ArrayList<>();
    }

    //------------------------------------------------------------------------------------------------------------------------------
    //fragment methods

    @Override
    protected int getMainLayout() {
        // Returns 0 because the layout comes from getMainView.
        return 0;
    }

    @Override
    public View getMainView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.page_advanced_search, container, false);
    }

    @Override
    protected void initFragment() {

    }

    @Override
    protected ServerResponse loadAdsFromServer() {
        // The form does not list ads itself, so it returns no server response.
        return null;
    }

    @Override
    protected void onActionBarCreated(ActionbarLayout leftActionBarLayout, BottomActionBarLayout bottomActionBarLayout) {
        super.onActionBarCreated(leftActionBarLayout, bottomActionBarLayout);

        // Adds the clear-form and saved-filters history items next to the base class's items.
        leftActionBarLayout.addItem(R.drawable.ic_actionbar_clear, R.id.actionbar_item_clear_search);
        leftActionBarLayout.addItem(R.drawable.ic_actionbar_history, R.id.actionbar_item_history);
    }

    @Override
    public void onActionItemClick(View view) {
        // Clicks are ignored once the weak reference to the host activity has been cleared.
        if(weakMainActivity.get() == null) {
            return;
        }

        int itemId = view.getId();
        if (itemId == R.id.actionbar_item_clear_search) {
                // Runs after clearFilters completes. It empties the query, resets the ad type to
                // the "all" value, reloads the fields with no earlier values to carry over, and
                // rebuilds the ad-type buttons.
                Runnable onClearFinished = () -> {
                    if(getSearchQuery() != null) {
                        getSearchQuery().setText("");
                    }
                    adType = App.getContext().getString(R.string.alltype_url_value);
                    new AddFieldsTask(null).start(tasks);
                    initAdTypesView();
                };
                clearFilters(onClearFinished);

        } else if (itemId == R.id.actionbar_item_history) {
            // Logs an analytics event, then loads the saved searches in the background and shows
            // them in a dialog.
            Report.sendAnalyticsEvent("search", "Filters", "Saved", "Show");
            new ShowLastFiltersTask().start(tasks);
        } else {
            super.onActionItemClick(view);
        }
    }

    //------------------------------------------------------------------------------------------------------------------------------
    //interface methods

    @Override
    String getFullRubricName() {
        // Joins ancestor, parent and chosen rubric names with ". ". For example, ancestors
        // [Transport], parent Cars and rubric Sedans give "Transport. Cars. Sedans". With nothing
        // usable it returns the "all rubrics" text.
        StringBuilder searchTitle = new StringBuilder();

        if(parentRubricsList != null) {
            for(Rubric r: parentRubricsList) {
                addRubricNameToFullName(searchTitle, r);
            }
        }
        addRubricNameToFullName(searchTitle, parentRubric);

        addRubricNameToFullName(searchTitle, rubric);

        return searchTitle.length() != 0 ? searchTitle.toString() :
                getContext().getString(R.string.all_rubrics_text);
    }

    @Override
    List<AdsFilter> getFiltersToSave() {
        // Adds the query, rubric and type filters to the shared list first, then returns that list
        // itself, not a copy.
        addOuterFiltersToList();
        return filters;
    }

    @Override
    Rubric getRubric() {
        return rubric;
    }

    //------------------------------------------------------------------------------------------------------------------------------
    //class methods

    private void addRubricNameToFullName(StringBuilder searchTitle, Rubric rubric) {

        // Skips null rubrics, empty names and the "all rubrics" placeholder, so the placeholder
        // never appears inside a joined name.
        if(rubric != null && StringUtils.isNotEmpty(rubric.name) && !rubric.name.equals(App.getContext().getString(R.string.all_rubrics_text))) {
            if (searchTitle.length() > 0) {
                searchTitle.append(". ");
            }
            searchTitle.append(rubric.name);
        }
    }

    @Override
    public void initFragment(LayoutInflater inflater, Bundle savedInstanceState) {
        // Restores state from the Bundle when recreated. Otherwise it takes filters and rubrics
        // from the host activity's intent, but only when that intent has a filters extra.
        ViewUtils.fixBackgroundRepeat(mainView);

        adTypeLayout = mainView.findViewById(R.id.search_layout_ad_type);

        if (savedInstanceState != null) {
            loadingFromInstanceState = true;
            parentRubric = savedInstanceState.getParcelable("parentRubric");
            parentRubricsList = savedInstanceState.getParcelableArrayList("parentRubricsList");

            rubric = savedInstanceState.getParcelable("chosenRubric");
            
            // This local list hides the field of the same name. replaceFilters copies its elements
            // into the field, so clearing the Bundle's list afterwards leaves the field's contents
            // intact.
            ArrayList<AdsFilter> filters = savedInstanceState.getParcelableArrayList(JSON_FIELD_NAME_FILTERS);
            if(filters != null) {
                replaceFilters(filters);
                filters.clear();
            }
        } else {
            if(weakMainActivity.get() != null && weakMainActivity.get().getIntent() != null) {
                Intent intent = weakMainActivity.get().getIntent();
                if(intent.hasExtra(JSON_FIELD_NAME_FILTERS)) {
                    ArrayList<AdsFilter> savedFilters = intent.getParcelableArrayListExtra(JSON_FIELD_NAME_FILTERS);
                    if(savedFilters != null) {
                        replaceFilters(savedFilters);
                        savedFilters.clear();
                    }
                    rubric = intent.getParcelableExtra("rubric");
                    parentRubric = intent.getParcelableExtra("parentRubric");
                    // When the intent carries no rubric, it is rebuilt from the "rubric" filter.
                    // If that fails, the "parentRubric" filter's value becomes the chosen rubric.
                    if(rubric == null) {
                        getRubricFromFilters("rubric");
                    }
                    if(rubric == null) {
                        getRubricFromFilters("parentRubric");
                    }
                }
            }
        }
    }

    /**
     * Null input is ignored. An existing list object is kept and refilled, so anything holding a
     * reference to it sees the new contents.
     */
    private void replaceFilters(List<AdsFilter> filters) {
        if(filters == null) {
            return;
        }
        synchronized (filtersSync) {
             if(this.filters == null) {
                this.filters = new ArrayList<>();
            } else {
                 this.filters.clear();
             }
            this.filters.addAll(filters);
         }
    }

    /**
     * Builds a Rubric from the filter's chosen name and numeric chosen value; chosen value "42"
     * with name "Cars" gives a Rubric with id 42. Any failure, such as a missing filter or a
     * non-numeric value, leaves rubric unchanged.
     */
    private void getRubricFromFilters(String rubricFieldName) {
        try {
            synchronized (filtersSync) {
                AdsFilter rubric = AdsFilter.getFilterFromListByName(filters, rubricFieldName);
                this.rubric = new Rubric(rubric.chosenValueName,
                        Long.parseLong(rubric.getChosenValue()), false, null, -1,"");
            }
        } catch (Throwable t) {
            //it is fine
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if(weakMainActivity.get() != null && weakMainActivity.get().getIntent() != null) {
            // Puts a saved query back into the search field.
            AdsFilter queryFilter = AdsFilter.getFilterFromListByName(filters, "query");
            if(queryFilter != null && StringUtils.isNotEmpty(queryFilter.getChosenValue())) {
                if(getSearchQuery() != null) {
                    getSearchQuery().setText(queryFilter.getChosenValue());
                }
            }

            // Each receiver is added to receivers as well as registered, so the shared list
            // records every receiver this fragment registered.
            this.receivers.add(removeFilterListener);
            getContext().registerReceiver(removeFilterListener, new IntentFilter(App.getContext().
                    getString(R.string.intent_filter_remove_filter)));

            this.receivers.add(adTypeChangeListener);
            getContext().registerReceiver(adTypeChangeListener, new IntentFilter("type"));

            this.receivers.add(adsFilterChangedListener);
            getContext().registerReceiver(adsFilterChangedListener, new IntentFilter("ads-filter-changed"));

            // Runs after the receivers are registered, so the ads-filter-changed broadcast sent at
            // the end of the reload it starts finds a listener.
            changeRubric();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Without a host activity and its intent nothing is wired, and no reload is started.
        if(weakMainActivity.get() == null || weakMainActivity.get().getIntent() == null) {
            return;
        }

        // Tapping the page background dismisses the soft keyboard.
        mainView.findViewById(R.id.advanced_search_layout).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        weakMainActivity.get().hideSoftKeyboard();
                    }
                }
        );

        mainView.findViewById(R.id.page_advanced_filters_voice_recognize).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(weakMainActivity.get() != null) {
                            SpeechRecognitionUtils.run(weakMainActivity.get());
                        }
                    }
                });

        (mainView.findViewById(R.id.searchbar_search)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        sendFormButtonClick();
                    }
                }
        );

        // The rubric row is a reused filter-field layout whose title is set here and whose value
        // view shows the chosen rubric.
        RelativeLayout showRubricsButton = (RelativeLayout) mainView.findViewById(R.id.rubric_path);

        ((TextView) showRubricsButton.findViewById(R.id.filter_field_title)).
                setText(App.getContext().getString(R.string.rubric_text));

        showRubricsButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        chooseRubricButtonClick();
                    }
                }
        );

        rubricNameView = ((TextView) showRubricsButton.findViewById(R.id.filter_field_value));

        // A placeholder rubric keeps later dereferences of rubric working when nothing has been
        // chosen yet.
        if(rubric == null) {
            rubric = new Rubric();
        }
        
        // A negative id, an empty name or the placeholder name are all shown as "all rubrics" in
        // the default colour; a real rubric is shown in the normal value colour.
        if(rubric.id < 0 || StringUtils.isEmpty(rubric.name) ||
                getContext().getString(R.string.all_rubrics_text).equals(rubric.name)) {
            rubricNameView.setText(App.getContext().getString(R.string.all_rubrics_text));
            rubricNameView.setTextColor(getContext().getResources().
                    getColor(R.color.filter_value_default_text));
        } else {
            rubricNameView.setText(rubric.name);
            rubricNameView.setTextColor(getContext().getResources().
                    getColor(R.color.filter_value_text));
        }

        // The ad-type buttons are built before the reload so the "type" filter is already in the
        // list that is snapshotted below.
        initAdTypesView();

        ArrayList<AdsFilter> fields = new ArrayList<>(filters.size());
        synchronized (filtersSync) {
            for(AdsFilter f: filters) {
                fields.add(f);
            }
        }

        // onResume reloads the form from the server every time, carrying the current values over
        // through the snapshot.
        new AddFieldsTask(fields).start(tasks);
    }

    void initAdTypesView() {
        // A "type" filter already in the list decides the current ad type before the buttons are
        // rebuilt.
        AdsFilter adTypeFilter = AdsFilter.getFilterFromListByName(filters, "type");
        if(adTypeFilter != null) {
            adType = adTypeFilter.getChosenValue();
        }

        adTypeLayout.removeAllViews();

        // A rubric without ad types gets an offer/demand pair written into the rubric object
        // itself, so later calls see those two types.
        if (rubric.adTypes == null || rubric.adTypes.length == 0) {
            rubric.adTypes = new AdType[] {
                    new AdType(App.getContext().getString(R.string.offer_text),
                            "type",
                            App.getContext().getString(R.string.offer_url_value),
                            true, ""),
                    new AdType(App.getContext().getString(R.string.demand_text),
                            "type",
                            App.getContext().getString(R.string.demand_url_value),
                            true, "")
            };
        }

        // Only a rubric with exactly one ad type gets here, because an empty list has just been
        // replaced. It gets no buttons and no "type" filter from this method.
        if (rubric.adTypes.length < 2) {
            return;
        }
        // Insertion order gives the buttons: "All" first, then each type by its label. Offer and
        // demand make three entries, with display label as key and request value as value.
        LinkedHashMap<String, String> validValues = new LinkedHashMap<>();
        String allSelectValue = App.getContext().getString(R.string.all_text);
        // The request value for "All" is its label in lower case. It is also passed to the filter
        // constructor below.
        String allValue = allSelectValue.toLowerCase();
        validValues.put(allSelectValue, allValue);
        for (AdType adType: rubric.adTypes) {
            validValues.put(adType.name, adType.value);
        }

        // adType starts as "" and becomes null only from a null filter value or broadcast; in that
        // case it falls back to the offer value.
        if (adType == null) {
            adType = App.getContext().getString(R.string.offer_url_value);
        }

        AdsFilter adTypeField = new AdsFilter("type", validValues, adType,
                "", "three-button", null, null, null, null,
                "", "", null, true, allValue, false, false);
        
        synchronized (filtersSync) {
            AdsFilter.addNewFilterToList(filters, adTypeField);
        }

        // The button row is sized to the content width reported by ActivityShowHelper.
        adTypeLayout.addView(new ThreeButtonsView(adTypeField, ActivityShowHelper.getContentWidth()));
    }

    void chooseRubricButtonClick() {
        if(weakMainActivity.get() == null) {
            return;
        }
        // Opens the rubric picker for a result, allowing the "all rubrics" choice.
        Intent intent = new Intent(weakMainActivity.get(), SubrubricsListActivity.class).
        putExtra(App.getContext().getString(R.string.extra_name_for_result), true).
        putExtra(App.getContext().getString(R.string.extra_name_can_select_all), true);

        // Only when both a chosen and a parent rubric exist is the parent stored as a filter and
        // passed, with the ancestor list, to the picker.
        if(rubric != null && parentRubric != null) {
            synchronized (filtersSync) {
                AdsFilter.addNewFilterToList(filters, new AdsFilter("parentRubric",
                    String.valueOf(parentRubric.id), parentRubric.name,
                    "number", getContext().getString(R.string.rubric_text)));

                intent.putExtra("rubric", (Parcelable) parentRubric).
                        putExtra("parentRubrics", parentRubricsList);
            }
        }
        if (!filters.isEmpty()) {
            synchronized (filtersSync) {
                intent.putExtra(AdvancedSearchFormFragment.JSON_FIELD_NAME_FILTERS,
                        new ArrayList<>(filters));
            }
        }
        // The picker's answer comes back to the host activity under REQUEST_CODE_SELECT_RUBRIC.
        weakMainActivity.get().startActivityForResult(intent, MainActivity.REQUEST_CODE_SELECT_RUBRIC);
    }

    /**
     * Проверяет был ли изменён раздел БД, если да, очищает страницу и загружает новые параметры
     * рубрики
     */
    void changeRubric() {
        if(weakMainActivity.get() == null) {
            return;
        }

        Intent intent = weakMainActivity.get().getIntent();
        if(intent == null) {
            return;
        }

        Rubric newRubric = intent.getParcelableExtra("rubric");
        // Nothing happens unless the intent carries a rubric different from the current one.
        if(newRubric == null || newRubric.equals(rubric)) {
            return;
        }
        parentRubric = intent.getParcelableExtra("parentRubric");
        parentRubricsList = intent.getParcelableArrayListExtra("parentRubrics");
        rubric = newRubric;
        if(rubricNameView != null) {
            int colorId = newRubric.name.equals(App.getContext().getString(R.string.all_rubrics_text)) ?
                    R.color.filter_value_default_text : R.color.filter_value_text;
            rubricNameView.setTextColor(getContext().getResources().
                    getColor(colorId));
            rubricNameView.setText(rubric.name);
        }
        // Removing the extra makes later calls return early until a new rubric is put into the
        // intent.
        intent.removeExtra("rubric");

        // The old filters are snapshotted before the list is cleared, so the task can copy
        // matching values into the new rubric's fields.
        ArrayList<AdsFilter> fields = new ArrayList<>(filters.size());
        synchronized (filtersSync) {
            for(AdsFilter f: filters) {
                fields.add(f);
            }
            filters.clear();
        }

        if(getSearchQuery() != null) {
            // The search hint names the new rubric.
            getSearchQuery().setHint(App.getContext().getString(R.string.search_hint_with_target, rubric.name));
        }
        new AddFieldsTask(fields).start(tasks);

        initAdTypesView();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        // These keys mirror the ones read back in initFragment.
        state.putParcelable("parentRubric", parentRubric);
        state.putParcelableArrayList("parentRubricsList", parentRubricsList);

        // An empty filter list is not written. initFragment then finds no entry and keeps the list
        // it already has.
        if(!filters.isEmpty()) {
            synchronized (filtersSync) {
                state.putParcelableArrayList(JSON_FIELD_NAME_FILTERS, new ArrayList<Parcelable>(filters));
            }
        }

        state.putParcelable("chosenRubric", rubric);

        if(getSearchQuery() != null && getSearchQuery().getText() != null) {
            state.putString("searchQueryString", getSearchQuery().getText().toString());
        }
    }

    /**
     * Добавляет в список фильтров строку поиска, выбранную рубрику и тип объявления
     */
    private void addOuterFiltersToList() {
        // Adds the current query, the chosen rubric, and the ad type when it is not empty. The
        // calls are made in the form of the base AdsFilter helpers and run under the shared lock.
        synchronized (filtersSync) {
            if(getSearchQuery() != null && getSearchQuery().getText() != null) {
                AdsFilter.addNewFilterToList(filters, new AdsFilter(
                        "query", getSearchQuery().getText().toString(),
                        null, "string", App.getContext().getString(R.string.search_string_text)));
            }

            if(rubric != null) {
                AdsFilter.addNewFilterToList(filters, new AdsFilter("rubric",
                        String.valueOf(rubric.id), rubric.name,
                        "number", App.getContext().getString(R.string.rubric_text)));
            }
            if (StringUtils.isNotEmpty(adType)) {
                AdsFilter.addNewFilterToList(filters, new AdsFilter("type", adType));
            }
        }
    }

    /**
     * Переход на страницу отображения объявлений с текущими фильтрами, сохранение фильтров на
     * дальнейшее использование
     */
    private void sendFormButtonClick() {
        // The outer filters must be added first so both the save task and the outgoing intent
        // include the query, rubric and type.
        addOuterFiltersToList();

        new SaveFiltersInBaseTask().start(tasks);

        Intent intent = new Intent(getContext(), AdsDeskActivity.class).
                setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).
                putExtra("rubric", (Parcelable) rubric);

        // Writing the rubric back into the host intent makes changeRubric find an equal rubric
        // later and leave the form as it is.
        weakMainActivity.get().getIntent().putExtra("rubric", (Parcelable) rubric);

        if (!filters.isEmpty()) {
            intent.putParcelableArrayListExtra(JSON_FIELD_NAME_FILTERS,
                    new ArrayList<>(filters));
        }

        getContext().startActivity(intent);

        // When the host is already an ads desk, it is finished so the new desk replaces it.
        if(weakMainActivity.get() != null && weakMainActivity.get() instanceof AdsDeskActivity) {
            weakMainActivity.get().finish();
        }
    }

    //------------------------------------------------------------------------------------------------------------------------------
    //getters and setters

    /**
     * Доставание текстового блока для ввода поиска, заполнение его сохранёнными в SharedPreferences данными
     * @return текстовое поле
     */
    private EditText getSearchQuery() {
        // On the first call it looks up the search bar in the activity, fills it from the
        // "shared_filters" preferences, sets the hint, and attaches the listeners; later calls
        // return the cached view. A missing view or any error gives null, and an error is also
        // reported.
        try {
            if (searchQuery == null) {
                searchQuery = (EditText) weakMainActivity.get().findViewById(R.id.searchbar_edit);
                if (searchQuery == null) {
                    return null;
                }
                SharedPreferences preferences = getContext().getSharedPreferences(
                        "shared_filters", Context.MODE_PRIVATE);
                final SharedPreferences.Editor editor = preferences.edit();

                // The last typed query comes from preferences. onStart and AddFieldsTask may
                // overwrite it with a "query" filter value.
                searchQuery.setText(preferences.getString("query", ""));
                searchQuery.setHint(rubric != null ? getContext().getString(R.string.search_hint_with_target,
                        rubric.name) : getContext().getString(R.string.search_query_hint));

                searchQuery.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Any edit re-enables a search button that a zero count disabled, and
                        // commits the text to preferences right away.
                        enableSubmitOnQuery(App.getContext().getString(R.string.search_button_text));
                        editor.putString("query", s.toString()).commit();
                    }
                });

                searchQuery.setOnEditorActionListener(
                        new TextView.OnEditorActionListener() {
                            @Override
                            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                // Next, Done and Search keyboard actions all submit the form and
                                // consume the event.
                                if (actionId == EditorInfo.IME_ACTION_NEXT ||
                                        actionId == EditorInfo.IME_ACTION_DONE ||
                                        actionId == EditorInfo.IME_ACTION_SEARCH) {
                                    sendFormButtonClick();
                                    return true;
                                }
                                return false;
                            }
                        }
                );
            }
        } catch (Throwable t) {
            Report.sendExceptionReport("Get search query error.", t);
            return null;
        }

        return searchQuery;
    }

    private void enableSubmitOnQuery(String text) {
        try {
            TextView searchButton = (TextView) mainView.findViewById(R.id.searchbar_search);
            // The label is changed only when the button was disabled, so a label showing the count
            // stays; any error is ignored.
            if(!searchButton.isEnabled()) {
                searchButton.setText(text);
                searchButton.setEnabled(true);
            }
        } catch(Throwable t) {
            //it's fine
        }
    }

    //------------------------------------------------------------------------------------------------------------------------------
    //to string

    @Override
    public String toString() {
        return "AdvancedSearchFormFragment{" +
                "filters=" + filters +
                ", parentRubric=" + parentRubric +
                ", parentRubricsList=" + parentRubricsList +
                ", rubric=" + rubric +
                ", adType='" + adType + '\'' +
                ", loadingFromInstanceState=" + loadingFromInstanceState +
                '}';
    }

    //------------------------------------------------------------------------------------------------------------------------------
    //async tasks

    private class AddFieldsTask extends RecordedTask<Void, Void, Boolean> {

        /**
         * Loads the field definitions for rubric and adType, replaces the shared list with them,
         * copies values over from filtersToSave, and then builds a view for each field. The
         * response is kept so postExecute can show its error.
         */
        private ServerResponse response;

        /**
         * Snapshot of the filters before the reload. Their chosen values are copied into the
         * matching new fields.
         */
        private final ArrayList<AdsFilter> filtersToSave;

        private LinearLayout specialFiltersLayout;

        private LinearLayout generalFiltersLayout;

        private AddFieldsTask(ArrayList<AdsFilter> filtersToSave) {
            this.filtersToSave = filtersToSave;
        }

        @Override
        protected void onPreExecute() {
            // When the helper reports that the fragment cannot run the task, the layouts stay
            // null, and postExecute treats that as an error.
            if (TasksUtils.testPreAndPostCantRun(AdvancedSearchFormFragment.this)) {
                return;
            }

            progressDialog.show();

            specialFiltersLayout = (LinearLayout) mainView.
                    findViewById(R.id.search_layout_special_filters);
            generalFiltersLayout = (LinearLayout) mainView.
                    findViewById(R.id.search_layout_general_filters);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs off the main thread; an error response stops here with the old list unchanged.
            response = RequestsToServer.loadRubricFilters(rubric, adType);
            if (response.isErrorResponse()) {
                return false;
            }

            // The shared list is cleared and refilled from the response's "filters" array under
            // the lock.
            synchronized (filtersSync) {
                if(filters == null) {
                    filters = new ArrayList<>();
                } else {
                    filters.clear();
                }
                filters.addAll(JsonParser.parseRubricFilters(response.getResponseJSONArray(JSON_FIELD_NAME_FILTERS)));
            }

            if (rubric != null) {
                synchronized (filtersSync) {
                    AdsFilter.addNewFilterToList(filters, new AdsFilter("rubric",
                            rubric.id.toString(), rubric.name,
                            "number", getContext().getString(R.string.rubric_text)));

                    // Values are carried over from the snapshot only when a rubric is set.
                    AdsFilter.updateFiltersInList(filtersToSave, filters);//upload values in new fields if need
                }
            }

            return true;
        }

        @Override
        protected void postExecute(Boolean result) {
            if (TasksUtils.testPreAndPostCantRun(AdvancedSearchFormFragment.this) ||
                    weakMainActivity.get() == null) {
                return;
            }

            // On failure the response shows its own toast and the progress dialog is closed.
            if (!result) {
                response.checkServerResponseWithShowToast(weakMainActivity.get());

                progressDialog.cancel();
                return;
            }

            if (specialFiltersLayout == null || generalFiltersLayout == null) {
                Toast.makeText(getContext(), R.string.other_error_msg, Toast.LENGTH_LONG).show();

                progressDialog.cancel();
                return;
            }

            // Both layouts are rebuilt from scratch. "query" fills the search bar, and "select"
            // becomes a single or multiple select. "number" becomes an input only with a from or
            // to bound. "date" and "checkbox" get their own views, and "three-button" fields other
            // than "type" go to the general layout. Other fields get no view.
            specialFiltersLayout.removeAllViews();
            generalFiltersLayout.removeAllViews();
            synchronized (filtersSync) {
                if (!filters.isEmpty()) {
                    for (AdsFilter f : filters) {
                        if ("query".equals(f.name)) {
                            if(getSearchQuery() != null) {
                                getSearchQuery().setText(f.getChosenValue());
                            }
                        } else if ("select".equals(f.type)) {
                            initSelectView(f, f.multiple);
                        } else if ("number".equals(f.type) &&
                                (f.from != null || f.to != null)) {

                            InputNumberView inputNumberView = new InputNumberView(
                                    weakMainActivity.get(), f);
                            addFilterInForm(inputNumberView);
                        } else if ("date".equals(f.type)) {
                            InputDateView inputDateView = new InputDateView(
                                    weakMainActivity.get(), f);
                            addFilterInForm(inputDateView);
                        } else if ("checkbox".equals(f.type)) {
                            CheckboxView checkboxView = new CheckboxView(weakMainActivity.get(), f);
                            addFilterInForm(checkboxView);
                        } else if ("three-button".equals(f.type) &&
                                !"type".equals(f.name)) {
                            ThreeButtonsView threeButtonsView = new ThreeButtonsView(
                                    f, ActivityShowHelper.getContentWidth());
                            generalFiltersLayout.addView(threeButtonsView);
                        }
                    }
                }
            }
            // An empty section is hidden instead of left as a blank block.
            specialFiltersLayout.setVisibility(specialFiltersLayout.getChildCount() == 0
                    ? View.GONE : View.VISIBLE);
            generalFiltersLayout.setVisibility(generalFiltersLayout.getChildCount() == 0
                    ? View.GONE : View.VISIBLE);

            // Tells adsFilterChangedListener to refresh the ads count for the rebuilt form.
            App.getContext().sendBroadcast(new Intent("ads-filter-changed"));
            progressDialog.cancel();
        }

        private void addFilterInForm(MainFilterAdsView filterView) {
            // The filter's special flag decides which section gets the view.
            if(filterView == null || filterView.filter == null) {
                return;
            }
 
         if (filterView.filter.special) {
               specialFiltersLayout.addView(filterView);
           } else {
               generalFiltersLayout.addView(filterView);
          }
       }

        /**
         * Adds the select view. If the field depends on a main field, the view is disabled unless
         * restoring, filled from the main field's current value, and a receiver on an action named
         * after the main field reloads its values each time the main field changes.
         */
        private void initSelectView(AdsFilter f, boolean multiple) {
            if(weakMainActivity.get() == null) {
                return;
            }

            final SelectView selectView;
            if (multiple) {
                selectView = new MultiSelectView(weakMainActivity.get(), f);
            } else {
                selectView = new SelectView(weakMainActivity.get(), f);
            }

            addFilterInForm(selectView);

            final String mainFieldName = f.mainFieldName;
            if (StringUtils.isEmpty(mainFieldName)) {
                return;
            }
            if(!loadingFromInstanceState) {
                selectView.setActive(false);
            }

            final AdsFilter mainFilter = AdsFilter.getFilterFromListByName(filters, mainFieldName);
            if(mainFilter == null) {
                return;
            }
            if (!StringUtils.isEmpty(mainFilter.getChosenValue())) {
                // A dependent select stays disabled while its main field has several values
                // chosen, and values are loaded only when the main field already has one.
                selectView.setActive(!mainFilter.isMultiSelected());

                (new AddDependValuesTask(mainFilter.getChosenValue(), f, mainFilter.chosenValueName, selectView)).start(tasks);
            }

            BroadcastReceiver fieldReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if(isDetached()) {
                        return;
                    }
                    try {
                        // Each change of the main field resets the dependent select to all values.
                        // Loading stops when the main field is multi-selected.
                        selectView.setActive(!mainFilter.isMultiSelected());
                        selectView.chooseAllValues();

                        if(mainFilter.isMultiSelected()) {
                            return;
                        }
                        (new AddDependValuesTask(intent.getStringExtra(App.getContext().
                                getString(R.string.field_property_value_extra_name)), f,
                                intent.getStringExtra(App.getContext().
                                        getString(R.string.field_property_extra_name)), selectView)).start(tasks);
                    } catch (IllegalStateException e) {
                        //fragment was closed. It is fine
                    }
                }
            };

            // An older receiver for the same main field is unregistered and dropped from
            // receivers. The map entry is overwritten below either way.
            if(mainFieldReceivers.keySet().contains(mainFieldName)) {
                receivers.remove(mainFieldReceivers.get(mainFieldName));
                try {
                    getContext().unregisterReceiver(mainFieldReceivers.get(mainFieldName));
                } catch(Exception e) {
                    mainFieldReceivers.remove(mainFieldName);
                }
            }

            receivers.add(fieldReceiver);
            IntentFilter intentFilter = new IntentFilter(mainFieldName);
            weakMainActivity.get().registerReceiver(fieldReceiver, intentFilter);
            mainFieldReceivers.put(mainFieldName, fieldReceiver);
        }

        @Override
        public String toString() {
            return "AddFieldsTask{" +
                    "filtersToSave=" + filtersToSave +
                    '}';
        }
    }

    private class AddDependValuesTask extends RecordedTask<Void, Void, Boolean> {

        /**
         * Receives the main filter's chosen value, or the property-value extra of the main field's
         * broadcast. It is compared with the field's mainFieldValue list.
         */
        private final String mainValueProperty;

        private final AdsFilter filter;

        /**
         * Receives the main filter's chosen value name, or the property extra of the broadcast. It
         * is sent to the server as the main field's value.
         */
        private final String mainValue;

        private final SelectView selectView;

        private AddDependValuesTask(String mainValueProperty, AdsFilter filter, String mainValue,
                                    SelectView selectView) {
            super();
            this.mainValueProperty = mainValueProperty;
            this.filter = filter;
            this.mainValue = mainValue;
            this.selectView = selectView;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            if (filter == null) {
                return false;
            }

            // A stand-alone filter named after the main field carries mainValue to the request for
            // the dependent field's values.
            AdsFilter mainFilter = new AdsFilter(filter.mainFieldName,
                    mainValue, null, "string", "");

            ServerResponse response = RequestsToServer.loadRubricPropertyValues(
                    filter.name, mainFilter);

            boolean error = false;
            AdsFilter mainField = null;

            // An error or empty response counts as failure. Otherwise the parsed field's valid
            // values replace the dependent filter's own.
            if(response.isErrorResponse() || !response.hasData()) {
                error = true;
            } else {
                mainField = JsonParser.parseRubricFilter(response.data);
            }

            if(!error) {
                filter.validValues = mainField.validValues;
            }

            return !error;
        }

        @Override
        protected void postExecute(Boolean result) {
            // On success with a value, the view is active when the field lists no main values or
            // when any listed value equals mainValueProperty or mainValue. For example, list
            // ["5","7"] and mainValueProperty "7" make it active.
            if (!isDetached() && result && !StringUtils.isEmpty(mainValue)) {
                boolean active = filter.mainFieldValue == null || filter.mainFieldValue.length == 0;
                if(!active) {
                    boolean activeBy = false;
                    if(mainValue != null && mainValueProperty != null) {
                        for (String mainField : filter.mainFieldValue) {
                            activeBy = mainValueProperty.equals(mainField) || mainValue.equals(mainField);
                            if (activeBy) {
                                break;
                            }
                        }
                    }
                    active = active || activeBy;
                }

                // validValues maps labels to values, so this finds the label of the current
                // choice. A choice still offered is re-selected; a choice that is gone is left
                // alone.
                String chosenValue = SelectView.getKeyByValue(filter.validValues, filter.getChosenValue());
                if(StringUtils.isNotEmpty(filter.getChosenValue()) && StringUtils.isNotEmpty(chosenValue)) {
                    filter.chosenValueName = chosenValue;
                    selectView.postValueChange(chosenValue, filter.getChosenValue(), true);
                }

                selectView.setActive(active);
                return;
            }

            // A failure, a detached fragment or an empty main value disables the view and clears
            // its choice.
            selectView.setActive(false);
            filter.setChosenValue(null, true);
        }

        @Override
        public String toString() {
            return "AddDependValuesTask{" +
                    "mainValue='" + mainValue + '\'' +
                    ", selectView=" + selectView +
                    ", filter=" + filter +
                    ", mainValueProperty='" + mainValueProperty + '\'' +
                    '}';
        }
    }

    private class GetAdsCountTask extends RecordedTask<Void, Void, ServerResponse> {

        /**
         * Random per task, so stale answers can be told from the newest one.
         */
        String uid = UUID.randomUUID().toString();

        public GetAdsCountTask() {
            super();
            // The uid is claimed when the task is created, so a task created later wins even if it
            // finishes first.
            countRequestUid.set(uid);
        }

        @Override
        protected void onPreExecute() {
            if(TasksUtils.testPreAndPostCantRun(AdvancedSearchFormFragment.this)) {
                return;
            }

            // The count must include the query, rubric and type, which live outside the rendered
            // fields.
            addOuterFiltersToList();
        }

        @Override
        protected ServerResponse doInBackground(Void... params) {
            return RequestsToServer.loadAdsCount(filters);
        }

        @Override
        protected void postExecute(ServerResponse result) {
            if(TasksUtils.testPreAndPostCantRun(AdvancedSearchFormFragment.this)) {
                return;
            }

            // Errors and empty answers leave the button as it was.
            if(result.isErrorResponse() || !result.hasData()) {
                return;
            }

            if(!uid.equals(countRequestUid.get())) {
                return;
            }
            // optInt gives 0 when "count" is missing, so a missing count disables the button like
            // a real zero; a count of 12 shows the label with 12.
            int adsCount = result.data.optInt("count");
            TextView searchButton = mainView.findViewById(R.id.searchbar_search);
            if(adsCount == 0) {
                searchButton.setText(R.string.msg_not_ads_by_filters);
                searchButton.setEnabled(false);
            } else {
                searchButton.setText(App.getContext().getString(R.string.search_button_text_with_count, adsCount));
                searchButton.setEnabled(true);
            }
        }
    }

    private class ShowLastFiltersTask extends RecordedTask<Void, Void, Void> {

        /**
         * Built in the background and used by the dialog's item click listener.
         */
        private LastFiltersListAdapter adapter;

        private List<SavedFilter> savedFilters;

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Saved searches, most recently used first. A database error leaves savedFilters
                // null, and the dialog then shows the empty-list message.
                savedFilters = App.getSavedFiltersDao().queryBuilder().orderBy(
                        "last_use_date", false).query();

                adapter = new LastFiltersListAdapter(savedFilters);

            } catch (SQLException e) {
                Report.sendExceptionReport(e);
            }

            return null;
        }

        @Override
        protected void postExecute(Void result) {
            if (TasksUtils.testPreAndPostCantRun(AdvancedSearchFormFragment.this)) {
                return;
            }
            
            AlertDialog.Builder builder = new AlertDialog.Builder(weakMainActivity.get()).
                    setTitle(App.getContext().getString(R.string.saved_filters_dialog_title)).
                    setNeutralButton(App.getContext().getString(R.string.close_button_text), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                        }
                    });

            // With saved entries the dialog shows them as a list; otherwise it shows the
            // empty-list text.
            if (savedFilters != null && !savedFilters.isEmpty()) {
                builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        SavedFilter s = (SavedFilter) adapter.getItem(i);

                        if (s == null || s.filters == null) {
                            return;
                        }

                        // Running AddFieldsTask instances are cancelled so an earlier reload does
                        // not replace the list restored below.
                        for (AsyncTask task : tasks) {
                            if (task == null || !task.getClass().equals(
                                    AddFieldsTask.class) || task.isCancelled()
                                    || task.getStatus() != AsyncTask.Status.RUNNING) {
                                continue;
                            }

                            task.cancel(true);
                        }

                        try {
                            // Picking an entry raises its use count, which the size cap in
                            // SaveFiltersInBaseTask looks at.
                            App.getSavedFiltersDao().update(s.incUsesCount());
                        } catch (SQLException e) {
                            Report.sendExceptionReport(e);
                        }

                        final List<AdsFilter> filters = Collections.synchronizedList(
                                new ArrayList<AdsFilter>(s.filters.size()));
                        for (AdsFilter f : s.filters) {
                            // Main field values are stored as one bracketed, comma-separated
                            // string. The outer characters are cut off and the rest split, so
                            // "[5,7]" gives ["5","7"]; an empty string gives an empty array.
                            f.mainFieldValue = StringUtils.isEmpty(
                                    f.mainFieldValueForDatabase) ? new String[0] :
                                    f.mainFieldValueForDatabase.substring(1,
                                            f.mainFieldValueForDatabase.length() - 1).split(",");

                            try {
                                // Valid values are stored as a JSON array of objects with "key"
                                // and "value". They are put back into an ordered map, replacing
                                // existing entries with the same key; a parse error is reported
                                // and the filter is still used.
                                if (f.validValuesForDatabase != null) {
                                    JSONArray validValuesArray = new JSONArray(f.validValuesForDatabase);
                                    if(f.validValues == null) {
                                        f.validValues = new LinkedHashMap<>(validValuesArray.length());
                                    }
                                    for(int i1 = 0; i1 < validValuesArray.length(); i1++) {
                                        JSONObject pair = validValuesArray.optJSONObject(i1);
                                        f.validValues.put(pair.optString("key"),
                                                pair.optString("value"));
                                    }
                                }
                            } catch (Throwable t) {
                                Report.sendExceptionReport(t);
                            }

                            filters.add(f);
                        }

                        // The restored filters replace the shared list before the form reloads and
                        // the desk opens with the same entries.
                        synchronized (filtersSync) {
                            AdvancedSearchFormFragment.this.filters.clear();
                            AdvancedSearchFormFragment.this.filters.addAll(filters);
                        }

                        new AddFieldsTask(null).start(tasks);

                        Intent intent = new Intent(getContext(), AdsDeskActivity.class).setFlags(
                                        Intent.FLAG_ACTIVITY_NEW_TASK).
                                        putExtra(getContext().getString(R.string.rubric_extra_name), (Parcelable) s.rubric);
                        if (filters != null) {
                            intent.putParcelableArrayListExtra(getContext().getString(R.string.filters_extra_name),
                                    new ArrayList<Parcelable>(filters));
                        }
                        getContext().startActivity(intent);

                        if (weakMainActivity.get() != null && weakMainActivity.get() instanceof AdsDeskActivity) {
                            weakMainActivity.get().finish();
                        }

                        dialog.cancel();
                    }
                });
            } else {
                builder.setMessage(App.getContext().
                        getString(R.string.saved_filters_list_empty_msg));
            }

            // No dialog is shown for a missing or finishing activity. Any other failure to show it
            // is reported.
            if(weakMainActivity.get() == null || weakMainActivity.get().isFinishing()) {
                return;
            }
            try {
                builder.create().show();
            } catch(Throwable t) {
                Report.sendExceptionReport(t);
            }
        }

        @Override
        public String toString() {
            return "ShowLastFiltersTask{" +
                    "adapter=" + adapter +
                    ", savedFilters=" + savedFilters +
                    '}';
        }
    }

    private class SaveFiltersInBaseTask extends RecordedTask<Void, Void, Void> {

        /**
         * Names of the filters shown on screen when the task starts; only these go into the saved
         * search.
         */
        private Set<String> visibleFilters = new HashSet<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            synchronized (filtersSync) {
                if (mainView == null) {
                    return;
                }
                for (AdsFilter f : filters) {
                    // Views are found by a tag equal to the filter name. "query" is always kept,
                    // while other filters need a visible view.
                    View filterView = mainView.findViewWithTag(f.name);
                    if (!"query".equals(f.name) && (filterView == null ||
                            filterView.getVisibility() != View.VISIBLE)) {
                        continue;
                    }

                    visibleFilters.add(f.name);
                }
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // An empty list saves nothing.
                if(filters.isEmpty()) {
                    return null;
                }

                ArrayList<AdsFilter> filtersCopy;
                synchronized (filtersSync) {
                    filtersCopy = new ArrayList<>(filters.size());
                    if (mainView != null) {
                        // Only visible filters are copied, but an analytics event is sent for
                        // every filter in the list.
                        for (AdsFilter f : filters) {
                            if(visibleFilters.contains(f.name)) {
                                filtersCopy.add(f);
                            }

                            String filterValue = f.getFilterValueText();
                            Report.sendAnalyticsEvent("search", "Filters", "Apply - " + f.text, filterValue);
                        }
                    }
                }

                // Saved searches are deduplicated by their filter text. A new one is created and
                // every filter in the list is linked to it and stored; an existing one only gets
                // its use count raised.
                SavedFilter savedFilter = new SavedFilter(filtersCopy, rubric);
                List<SavedFilter> exists = App.getSavedFiltersDao().queryBuilder().where().
                        eq("filter_text", savedFilter.filterText).query();
                if (exists == null || exists.isEmpty()) {
                    App.getSavedFiltersDao().create(savedFilter);

                    synchronized (filtersSync) {
                        for (AdsFilter f : filters) {//backward filter-savedFilter
                            f.savedFilter = savedFilter;
                            App.getFiltersDao().create(f);
                        }
                    }
                } else {
                    savedFilter = exists.get(0).incUsesCount();
                    App.getSavedFiltersDao().update(savedFilter);
                }

                // When the count goes over MAX_SAVED_FILTERS_IN_DB, the entry with the lowest
                // uses_count is deleted; only one entry is removed per save.
                if (App.getSavedFiltersDao().countOf() > Settings.MAX_SAVED_FILTERS_IN_DB) {
                    App.getSavedFiltersDao().delete(App.getSavedFiltersDao().
                            queryBuilder().orderBy("uses_count", true).queryForFirst());
                }
            } catch (SQLException e) {
                Report.sendExceptionReport(e);
            }

            return null;
        }
    }
}
