/*
 * Shows the ad list for one rubric and loads its first page in a background task. InitPageTask
 * drives the flow. onPreExecute calls preInitTask to read the rubric and filters from the intent.
 * doInBackground first tries to rebuild the rubric, filters and page from the intent's data URI,
 * and otherwise falls back to the inherited ScrollTask loading. postExecute validates the response
 * in checkResponse and then fills ads. The URI path writes the rubric and filters it derives back
 * into the intent. checkResponse sets isAuth, which postInitTask passes to the adapter, so the two
 * must run in that order.
 */
package ru.melsatix.android.controller.fragments.ads.show;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Parcelable;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.controller.adapters.list.AdListAdapter;
import ru.melsatix.android.controller.fragments.error.ConnectionErrorFragment;
import ru.melsatix.android.controller.fragments.error.ServerNotFoundFragment;
import ru.melsatix.android.model.Report;
import ru.melsatix.android.model.Rubric;
import ru.melsatix.android.model.ads.AdAbstract;
import ru.melsatix.android.model.utils.AdsFilter;
import ru.melsatix.android.model.utils.CollectionUtils;
import ru.melsatix.android.model.utils.TasksUtils;
import ru.melsatix.android.model.utils.server.JsonParser;
import ru.melsatix.android.model.utils.server.RequestsToServer;
import ru.melsatix.android.model.utils.server.ServerResponse;
import ru.melsatix.android.model.utils.server.ShortUrlParser;
import ru.melsatix.android.view.actionbar.ActionbarLayout;
import ru.melsatix.android.view.actionbar.BottomActionBarLayout;
import ru.melsatix.android.view.content.ads.AdView;

/**
 * Фрагмент со списком объявлений рубрики. Рубрика и фильтры берутся из интента или из URI, переданного в интенте.
 */
public class AdsDeskFragment extends SaveSearchSupportFragment {
    /**
     * Name of the optional response field with the total ad count; checkResponse reads it with a
     * default of -1, which hides the counter.
     */
    private static final String JSON_FIELD_NAME_ADS_COUNT = "adsCount";
    /**
     * Taken from the last checked response in checkResponse and passed to the adapter in
     * postInitTask.
     */
    private boolean isAuth;
    /**
     * Set from the intent in preInitTask and possibly replaced in getDataFromDataURI; null means
     * all rubrics.
     */
    private Rubric rubric;

    /**
     * Запуск задачи начальной загрузки данных
     */
    @Override
    public void initFragment() {
        // From API 11 plain execute() runs tasks one after another, so the thread pool executor
        // lets this load run alongside other tasks; older versions only have execute(). The
        // returned task is kept in the inherited tasks list.
        if (Build.VERSION.SDK_INT >= 11) {
            tasks.add(new InitPageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
        } else {
            tasks.add(new InitPageTask().execute());
        }
    }

    /**
     * Создание и заполнение общей части всех actionbar, добавление поиска.
     *
     * @param actionbarLayout     layout actiobar
     * @param bottomActionbarLayout layout нижней panel actionbar
     */
    @Override
    protected void onActionBarCreated(final ActionbarLayout actionbarLayout, final BottomActionBarLayout bottomActionbarLayout) {
        // The superclass builds the shared part of the action bar first; the search view is then
        // added on top of it.
        super.onActionBarCreated(actionbarLayout, bottomActionbarLayout);

        actionbarLayout.addSearchView();
    }

    /**
     * Перегруженный метод главного actionbar. Позволяет указать средствам actionbar обработку нажатий на
     * elements этой части, в зависимости от нажатой кнопки.
     *
     * @param v view кнопки на которую было произведено нажатие
     */
    @Override
    public void onActionItemClick(View v) {
        // The activity is held weakly, so clicks that arrive after it is gone are ignored.
        if (weakMainActivity.get() == null) return;

        if (v.getId() == R.id.actionbar_item_clear_search) {
            // The rubric filter is looked up before clearFilters empties the list, so the search
            // can be cleared while the user stays in the same rubric.
            final AdsFilter filterFromListByName = AdsFilter.getFilterFromListByName(filters, "rubric");

            final AdsFilter filter = new AdsFilter("type", App.getContext().getString(R.string.alltype_url_value));

            // clearFilters runs this callback only after the intent extra, the stored preferences
            // and the list are cleared. The callback puts back the rubric and an all-types filter
            // and reloads the page.
            clearFilters(() -> {
                if (filterFromListByName != null) filters.add(filterFromListByName);

                filters.add(filter);

                weakMainActivity.get().refresh();
            });
        } else {
            super.onActionItemClick(v);
        }
    }

    /**
     * Перегруженный метод создания отображения дополнительных опций меню.
     *
     * @param menu     привязанное меню
     * @param inflater инструмент, позволяющий создавать отображения на основе xml файлов
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.search, menu);
    }

    /**
     * Запрос к серверу списка объявлений по текущим фильтрам.
     *
     * @return ответ сервера
     */
    @Override
    protected ServerResponse loadAdsFromServer() {
        // Sends the whole current filter list, including the page filter that loadAds updates for
        // each page.
        return RequestsToServer.loadAdsFromServer(filters);
    }

    @Override
    public Rubric getRubric() {
        return rubric;
    }

    /**
     * Возвращает название рубрики или текст "все рубрики", если рубрика не задана
     */
    @Override
    String getFullRubricName() {
        // The name is null-safe only for the rubric object itself; an empty placeholder rubric
        // from the URI path yields its empty name.
        return rubric == null ? getString(R.string.all_rubrics_text) : rubric.getName();
    }

    @Override
    List<AdsFilter> getFiltersToSave() {
        List<AdsFilter> filters = this.filters == null ? null : new ArrayList<>(this.filters); // копия: подгрузка страниц пользуется фильтром page
        if (filters != null) {
            // Paging and parent-rubric entries are dropped so they are not saved with the search.
            // Whether an entry matches is decided by AdsFilter equality against these empty-valued
            // filters.
            filters.remove(new AdsFilter("page", ""));
            filters.remove(new AdsFilter("parentRubric", ""));
        }

        return filters;
    }

    /**
     * Returns the activity intent's data URI, or null when the activity, intent or data is
     * missing.
     */
    private Uri getUri() {
        if (weakMainActivity.get() != null && weakMainActivity.get().getIntent() != null && weakMainActivity.get().getIntent().getData() != null) {
            return weakMainActivity.get().getIntent().getData();
        }

        return null;
    }

    /**
     * Разбирает URI из интента: определяет рубрику и фильтры, сохраняет их в интент и загружает страницу по URI.
     *
     * @return ответ сервера или null, если URI отсутствует
     */
    private ServerResponse getDataFromDataURI() throws Throwable {
        final Uri uri = getUri();
        if (uri == null) return null;

        // The parsed URL supplies the path and the query parameters that are matched to filter
        // names below.
        final ShortUrlParser.ParsedURL parsedURL = ShortUrlParser.parse(uri);

        if (parsedURL.params.containsKey("rubric")) {
            final String idRubric = parsedURL.getOneParamByName("rubric");

            // The rubric id must be numeric; a parse failure is thrown and reported by
            // doInBackground. The parent rubric is taken from the subrubrics response only when
            // that response is not an error and has data.
            final ServerResponse subrubricsResponse =
                    RequestsToServer.loadSubrubricsList(Long.parseLong(idRubric));
            if (!subrubricsResponse.isErrorResponse() && subrubricsResponse.hasData()) {
                rubric = JsonParser.parseRubric(subrubricsResponse.data.optJSONObject("parentRubric"));
            }
        }

        // Пустая рубрика, если рубрика не задана или не загружена
        if (rubric == null) {
            // A placeholder with id -1 and an empty name, so the filter and extra steps below can
            // still dereference rubric.
            rubric = new Rubric("", (long) -1, false, null, -1, "");
        }

        final String rubricType = parsedURL.getOneParamByName("type");

        // Loads the filter definitions for this rubric and the URL's type. On an error response no
        // definitions are added, but the rubric filter is still merged below.
        ServerResponse filtersResponse = RequestsToServer.loadRubricFilters(rubric, rubricType);

        if (!filtersResponse.isErrorResponse()) {
            if (filters == null) {
                filters = new ArrayList<AdsFilter>(6);
            }

            final JSONArray filtersData = filtersResponse.getResponseJSONArray("filters");

            filters.addAll(JsonParser.parseRubricFilters(filtersData));
        }

        // The list returned by addNewFilterToList replaces filters, so the rubric filter is part
        // of the loop below.
        filters = AdsFilter.addNewFilterToList(filters,
                new AdsFilter("rubric", rubric.id.toString(), rubric.name,
                        "number", App.getContext().getString(R.string.rubric_text)));

        for (AdsFilter filter : filters) {
            // URL parameters are matched to filters by the filter's name.
            final List<String> paramsValues = parsedURL.getParamsByName(filter.name);

            if (paramsValues != null && !paramsValues.isEmpty()) {
                // The inverted validValues map turns a URL value back into its display name;
                // values that are not in it are shown as they are.
                final Map<String, String> invertedValidValues = CollectionUtils.invertMap(filter.validValues);

                // A single value, or any value for a filter that does not allow several, uses only
                // the first URL value. An empty first value leaves the filter untouched.
                if (paramsValues.size() == 1 || !filter.multiple) {

                    if (!ru.melsatix.android.model.utils.StringUtils.isEmpty(paramsValues.get(0))) {
                        filter.setChosenValue(paramsValues.get(0), true);

                        String chosenName = null;
                        if (invertedValidValues != null) chosenName = invertedValidValues.get(paramsValues.get(0));
                        if (chosenName == null) chosenName = paramsValues.get(0);

                        filter.setChosenValueName(chosenName);
                    }
                } else {
                    // For a multiple filter given values 1 and 2, the chosen value becomes "1,2".
                    // The names are joined the same way, each value replaced by its label where
                    // the inverted map has one.
                    String chosenValues = StringUtils.join(paramsValues, ",");

                    String chosenValueNames = chosenValues;

                    if (invertedValidValues != null && !invertedValidValues.isEmpty()) {
                        chosenValueNames = Stream.of(paramsValues)
                                .map(value -> invertedValidValues.get(value) != null ? invertedValidValues.get(value) : value)
                                .collect(Collectors.joining(","));
                    }

                    filter.setChosenValue(chosenValues, true);
                    filter.setChosenValueName(chosenValueNames);
                }
            }

            // filter.from and filter.to are the parameter names of the range bounds; only
            // non-empty URL values overwrite fromValue and toValue.
            String filterValue = parsedURL.getOneParamByName(filter.from);

            if (!ru.melsatix.android.model.utils.StringUtils.isEmpty(filterValue)) {
                filter.fromValue = filterValue;
            }

            filterValue = parsedURL.getOneParamByName(filter.to);

            if (!ru.melsatix.android.model.utils.StringUtils.isEmpty(filterValue)) {
                filter.toValue = filterValue;
            }
        }

        // A non-empty query parameter becomes a string filter, which
        // AdsFilter.checkSpecificFilterInList can later use to show the clear-search button.
        if (parsedURL.params.containsKey("query")) {
            String searchQuery = parsedURL.getOneParamByName("query");

            if (ru.melsatix.android.model.utils.StringUtils.isNotEmpty(searchQuery)) {
                if (filters == null) filters = new ArrayList<AdsFilter>(6);

                filters.add(new AdsFilter("query", searchQuery, null, "string",
                        getContext().getString(R.string.search_string_text)));
            }
        }

        // Stores the derived rubric and a copy of the filters as intent extras, so the next
        // preInitTask, for example on refresh, reads them instead of parsing the URI again. A
        // missing activity here throws a NullPointerException, which doInBackground treats as "no
        // URI data".
        weakMainActivity.get().getIntent()
                .putExtra(App.getContext().getString(R.string.rubric_extra_name), (Parcelable) rubric)
                .putExtra(App.getContext().getString(R.string.filters_extra_name), new ArrayList<>(filters));

        // Requests the page the URI points to, with the URI's own path and parameters.
        return RequestsToServer.loadCurrentUrl(parsedURL.path, parsedURL.params);
    }

    /**
     * Получение рубрики из интента, отправка события аналитики и установка заголовка фрагмента.
     */
    @Override
    protected void preInitTask() {
        // The superclass resets the page to 1 and loads the filter list from the intent before the
        // rubric is read.
        super.preInitTask();

        rubric = weakMainActivity.get().getIntent().getParcelableExtra(App.getContext().getString(R.string.rubric_extra_name));

        Report.sendAnalyticsEvent("select_content", "Ads",
                "Show", rubric != null ? rubric.name : "all");

        // A rubric with an empty name, such as the URI placeholder, falls back to the generic
        // board title.
        final String fragmentTitle = rubric != null && !ru.melsatix.android.model.utils.StringUtils.isEmpty(rubric.name) ? rubric.name
                : App.getContext().getString(R.string.ads_desk_title);
        setFragmentTitle(fragmentTitle);
    }

    /**
     * Регистрация контекстного меню, создание адаптера и показ кнопки сброса поиска при наличии фильтров.
     */
    @Override
    protected void postInitTask() {
        // Runs before the adapter is built; isAuth has already been set by checkResponse.
        updateSavedFiltersState();

        if (adsLayout != null) registerForContextMenu(adsLayout);
        // Must be created before super.postInitTask, which sets this adapter on the list.
        adListAdapter = new AdListAdapter(weakMainActivity.get(), ads, AdView.PageType.OTHER, tasks,
                false, isAuth, null);

        if (AdsFilter.checkSpecificFilterInList(filters)) {
            // The button change is posted to the handler. A missing action bar or button view
            // shows up as a NullPointerException, which is only reported.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        actionbarLayout.findViewById(R.id.actionbar_item_clear_search).setVisibility(View.VISIBLE);
                    } catch (NullPointerException e) {
                        Report.sendExceptionReport(e);
                    }
                }
            });
        }

        super.postInitTask();
    }

    /**
     * Выбрасывание тоста с переведенном сообщением и закрытие активити.
     * Вызымается когда нет объявлений по выставленными фильтрам
     */
    private void showRubricEmptyMessage() {
        // Without data the screen has nothing to show, so the activity is closed after the toast.
        if (weakMainActivity.get() == null) return;
        loadingProgress.setVisibility(View.GONE);
        Toast.makeText(App.getContext(), R.string.msg_not_ads_by_filters, Toast.LENGTH_SHORT).show();
        weakMainActivity.get().finish();
    }

    /**
     * Проверка ошибок при загрузке списка объявлений
     */
    private boolean checkResponse(ServerResponse response) {
        // Returns true only when the fragment may still run its post step, the activity exists,
        // the response is not null, none of the error codes or server errors apply, and the data
        // is present. Each error branch hides the progress bar itself.
        if (!TasksUtils.testPreAndPostCantRun(this) && weakMainActivity.get() != null && response != null) {
            if (ServerResponse.CODE_CONNECTION_REFUSED == response.code) {
                loadingProgress.setVisibility(View.GONE);
                weakMainActivity.get().showErrorPage(new ConnectionErrorFragment());
                return false;
            } else if (ServerResponse.CODE_API_SERVER_UNAVAILABLE == response.code) {
                loadingProgress.setVisibility(View.GONE);
                weakMainActivity.get().showErrorPage(new ServerNotFoundFragment());
                return false;
            } else if (response.checkServerResponseWithShowToast(weakMainActivity.get())) {
                loadingProgress.setVisibility(View.GONE);
                return false;
            }

            if (!response.hasData()) {
                showRubricEmptyMessage();
                return false;
            }

            // Page count and auth flag come from the first-page response; isAuth defaults to false
            // when the field is absent.
            pageCount = response.data.optInt(JSON_FIELD_NAME_PAGE_COUNT);
            isAuth = response.data.optBoolean(JSON_FIELD_NAME_IS_AUTH, false);

            int adsCount = response.data.optInt(JSON_FIELD_NAME_ADS_COUNT, -1);
            final TextView adsCountTextView = weakMainActivity.get().findViewById(R.id.ads_desk_ads_count);

            if (adsCountTextView != null) {
                // With no adsCount field the default -1 hides the counter; zero or more shows the
                // formatted text.
                if (adsCount < 0) adsCountTextView.setVisibility(View.GONE);
                else {
                    adsCountTextView.setText(Html.fromHtml(App.getContext().getString(R.string.ads_count_text, adsCount)));
                    adsCountTextView.setVisibility(View.VISIBLE);
                }
            } else ru.melsatix.android.model.Report.sendAnalyticsEvent("Error",
                    "AdsDescPage", "Ads count view is null");

            return true;
        } else {
            return false;
        }
    }

    @Override
    public int getMainLayout() {
        return R.layout.page_ads_desk;
    }

    /**
     * Задача начальной загрузки данных
     */
    private class InitPageTask extends ScrollTask {
        /**
         * Returns early, leaving progress and filters unchanged, when the fragment can no longer
         * run or the activity is gone.
         */
        @Override
        protected void onPreExecute() {
            if (TasksUtils.testPreAndPostCantRun(AdsDeskFragment.this) || weakMainActivity.get() == null) return;
            loadingProgress.setVisibility(View.VISIBLE);

            preInitTask();

            // The first page is loaded next, regardless of any earlier scroll state.
            loadPage = 1;
        }

        @Override
        protected List<? extends AdAbstract> doInBackground(Void... params) {
            if (weakMainActivity.get() == null) return null;

            List<AdAbstract> newAds = null;

            ServerResponse dataFromLinkResponse = null;
            try {
                // URI parsing has priority over the normal load; any other failure is reported and
                // loading continues without it.
                dataFromLinkResponse = getDataFromDataURI();
            } catch (NullPointerException npe) {
                // Данные по URI недоступны, загрузка идет обычным путем
            } catch (Throwable e) {
                Report.sendExceptionReport(e);
            }

            if (dataFromLinkResponse != null && !dataFromLinkResponse.isErrorResponse() && dataFromLinkResponse.hasData()) {
                try {
                    // The shared response field is set so that postExecute's checkResponse checks
                    // this response instead of a normal one.
                    response = dataFromLinkResponse;

                    newAds = parseResponse(response);
                } catch (Throwable throwable) {
                    final Uri uri = getUri();
                    Report.sendExceptionReport("AdsDesk by URI " + (uri != null ? uri.toString() : "null"), throwable);
                }
            }

            // If the URI gave no usable ads, including a parse failure, the inherited ScrollTask
            // load fills the list.
            return newAds == null ? super.doInBackground(params) : newAds;
        }

        @Override
        protected void postExecute(List<? extends AdAbstract> loadedAds) {
            // The response is discarded so that a stale result is not reused when the view is
            // gone.
            if (TasksUtils.testPreAndPostCantRun(AdsDeskFragment.this) || adsLayout == null) {
                response = null;
                Report.sendAnalyticsEvent("Error", "AdsList",
                        "Ads layout is null");
                return;
            }

            synchronized (ads) {
                // Ads are cleared under the list's lock before the check, so a failed response
                // leaves an empty list. onDestroy uses the same lock.
                ads.clear();
            }

            if (checkResponse(response)) {
                synchronized (ads) {
                    ads.addAll(loadedAds);
                }

                postInitTask();

                loadingProgress.setVisibility(View.GONE);
            }
            // The superclass step runs whether or not the response passed the check.
            super.postExecute(loadedAds);
        }
    }
}
