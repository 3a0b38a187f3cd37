/*
 * Builds the top-level rubric page. getMainView may embed a WebView that shows a pre-fetched HTML
 * widget, while initFragment either shows an error page for a status code passed in the intent or
 * starts an InitPageTask. The task takes the rubrics from a JSON string in the intent's data
 * extra, or loads them from the server when that string is empty. It then appends rows of
 * TopRubricView cells to the same layout that holds the WebView, with two or three cells per row
 * depending on orientation and screen size. Tapping a cell opens SubrubricsListActivity for that
 * rubric, and failed responses are mapped to dedicated error pages by code.
 */
package ru.melsatix.android.controller.fragments.rubricator;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.controller.activities.ActivityShowHelper;
import ru.melsatix.android.controller.activities.MainActivity;
import ru.melsatix.android.controller.activities.rubricator.SubrubricsListActivity;
import ru.melsatix.android.controller.fragments.error.APINotSupportedFragment;
import ru.melsatix.android.controller.fragments.error.ConnectionErrorFragment;
import ru.melsatix.android.controller.fragments.error.ServerNotFoundFragment;
import ru.melsatix.android.controller.web.TopRubricsWebInterface;
import ru.melsatix.android.controller.web.WebViewManager;
import ru.melsatix.android.model.Report;
import ru.melsatix.android.model.Rubric;
import ru.melsatix.android.model.utils.AdsFilter;
import ru.melsatix.android.model.utils.StringUtils;
import ru.melsatix.android.model.utils.TasksUtils;
import ru.melsatix.android.model.utils.server.HttpResponse;
import ru.melsatix.android.model.utils.server.JsonParser;
import ru.melsatix.android.model.utils.server.RequestsToServer;
import ru.melsatix.android.model.utils.server.ServerResponse;
import ru.melsatix.android.view.content.TopRubricView;

/**
 * Страница рубрикатора с топ-рубриками.
 */
public class TopRubricsFragment extends BaseRubricatorFragment {
    /**
     * Cells per grid row. onPostExecute checks for a large landscape screen first, then landscape,
     * and otherwise uses the portrait value.
     */
    private static final int PORTRAIT_MENU_COLUMNS = 2;
    private static final int LANDSCAPE_MENU_COLUMNS = 3;
    private static final int TABLET_MENU_COLUMNS = 3;

    /**
     * Создание Main View
     */
    @Override
    public View getMainView(LayoutInflater inflater, ViewGroup container) {
        View mainView = inflater.inflate(R.layout.page_toprubrics, container, false);

        // The widget HTML comes from the response held by WebViewManager. When it is null no
        // WebView is created, and only the rubric grid appears.
        HttpResponse topRubricsWidgetResponse = WebViewManager.getInstance().getTopRubricWidgetResponse();

        // The WebView is built only on API 17 and later, and showWebView repeats the same check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (weakMainActivity != null && topRubricsWidgetResponse != null) {
                try {
                    LinearLayout webViewLayout = (LinearLayout) mainView.findViewById(R.id.toprubrics_webview_layout);
                    final WebView webView = new WebView(weakMainActivity.get().getBaseContext());

                    // compareAndSet succeeds only while the flag is false, so the first WebView to
                    // get here clears the cache and later ones keep it while the flag stays set.
                    if (App.trwCached.compareAndSet(false, true))
                        webView.clearCache(true);

                    showWebView(webView, topRubricsWidgetResponse);
                    webView.getSettings().setJavaScriptEnabled(true);
                    TopRubricsWebInterface topRubricsInterface = new TopRubricsWebInterface(weakMainActivity.get());
                    // Script in the loaded page reaches TopRubricsWebInterface under the name
                    // "Android".
                    webView.addJavascriptInterface(topRubricsInterface, "Android");
                    //Этот параметр загружает web контент из кэша, а при его отсутствии из сети
                    webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

                    // The WebView goes first into the layout that later receives the rubric rows,
                    // so the rows appear below it.
                    webViewLayout.addView(webView);
                } catch (Exception ex) {
                    // Any failure is reported, and the page is shown without the widget.
                    Report.sendExceptionReport("Top Rubric WebView exception.", ex);
                }
            }

        }


        return mainView;
    }

    /**
     * Инициализация страницы
     * тут проверяем на код ошибок с сервера 501 и 551(Server not found and Conection error)
     * if 501 Server not found
     * if 551 Conection Error
     * if 200 API not Supported
     */
    @Override
    public void initFragment(LayoutInflater inflater, Bundle savedInstanceState) {
        if (weakMainActivity.get() == null) return;
        setHasOptionsMenu(true);
        // -1 is the default when no code is passed and falls through to loading the rubrics.
        int statusCode = weakMainActivity.get().getIntent().getIntExtra(App.getContext().getString(R.string.code_extra_name),-1);

        // Codes 501, 551 and 200 each show their matching error page, and no task is started. The
        // same pages are chosen by response code in onPostExecute.
        if(501==statusCode){
            weakMainActivity.get().showErrorPage(new ServerNotFoundFragment());

        }else if(551==statusCode) {
            weakMainActivity.get().showErrorPage(new ConnectionErrorFragment());

        }else if(200==statusCode) {
            weakMainActivity.get().showErrorPage(new APINotSupportedFragment());

        }else {
            /** Запрос/Ответ */
            if (Build.VERSION.SDK_INT >= 11)
                tasks.add((InitPageTask)(new InitPageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            this.weakMainActivity.get().getIntent().getStringExtra(App.getContext().getString(R.string.data_extra_name)))));
            else
                tasks.add((InitPageTask)(new InitPageTask().execute(
                            this.weakMainActivity.get().getIntent().getStringExtra(App.getContext().getString(R.string.data_extra_name)))));
        }
    }

    /** Вывод рубрик */
    private void showTopRubrics(LinearLayout webViewLayout, List<Rubric> rubrics, int columnCount, int columnWidth) {
        MainActivity hostActivity = weakMainActivity.get();
        if (hostActivity == null) return;
        if (rubrics == null || rubrics.size() <= 0 || webViewLayout == null) return;

        // Splits the list into rows of columnCount. For example, 7 rubrics with 3 columns gives
        // sublists 0–3, 3–6 and 6–7.
        for (int from = 0; from < rubrics.size(); from += columnCount) {
            addRow(webViewLayout, rubrics.subList(from, Math.min(from + columnCount, rubrics.size())), columnCount);
        }
    }

    /** Добавление строки рубрик */
    private void addRow(LinearLayout webViewLayout, List<Rubric> rubricRowData, int columnCount) {
        MainActivity hostActivity = weakMainActivity.get();
        if (hostActivity == null) return;

        // An empty row or a column count below 1 adds nothing.
        if (rubricRowData == null || rubricRowData.size() <= 0 || webViewLayout == null || columnCount < 1) return;

        LinearLayout row = new LinearLayout(hostActivity);
        row.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout.LayoutParams widthHeightMatchParentLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        row.setLayoutParams(widthHeightMatchParentLP);
        // The weight sum equals columnCount and each cell has weight 1, so every cell takes
        // 1/columnCount of the row width, including cells in a short last row.
        row.setWeightSum(columnCount);

        for (int i = 0; i < rubricRowData.size(); i++) {
            final Rubric rubric = rubricRowData.get(i);
            TopRubricView topRubricView = new TopRubricView(this, rubric, tasks);
            topRubricView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
            topRubricView.setOnClickListener(v -> {
                // A click needs a rubric id. With one, SubrubricsListActivity opens with a single
                // parentRubric filter and the rubric, which SubrubricsFragment reads as its
                // filters and current rubric; without one, a generic error toast is shown.
                if (rubric.id != null) {
                    List<AdsFilter> filters = new ArrayList<>(1);
                    filters.add(new AdsFilter("parentRubric", rubric.id.toString(), rubric.name,
                            "number", App.getContext().getString(R.string.rubric_text)));
                    App.getContext().startActivity
                            (new Intent(App.getContext(), SubrubricsListActivity.class).
                                    setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).
                                    putParcelableArrayListExtra
                                            (App.getContext().getResources().getString(R.string.filters_extra_name),
                                                    (ArrayList<AdsFilter>)filters).
                                    putExtra(App.getContext().getString(R.string.rubric_extra_name), (Parcelable) rubric));
                } else {
                    Toast.makeText(App.getContext(), App.getContext().getString(R.string.other_error_msg), Toast.LENGTH_SHORT).show();
                }

            });

            row.addView(topRubricView);
        }

        // Pads short rows. For example, a last row with 1 rubric and 3 columns gets 2 empty
        // weighted layouts, so the real cell keeps the same width as the cells above.
        for (int i = rubricRowData.size(); i < columnCount; i++) {
            LinearLayout dummy = new LinearLayout(hostActivity);
            dummy.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
            row.addView(dummy);
        }

        webViewLayout.addView(row);
    }

    /** Показ WebView */
    //WebView показывается только начиная с API 17
    private void showWebView(WebView webView, HttpResponse htmlResponse) {
        if (webView == null || Build.VERSION.SDK_INT < 17)
            return;
        // Only an OK response is loaded. Its URL is used as the base URL, so relative links in the
        // HTML resolve against it.
        if (htmlResponse != null && htmlResponse.isOk()) {
            webView.loadDataWithBaseURL(htmlResponse.url.toString(), htmlResponse.content, "text/html;charset=UTF-8", "UTF-8", null);
            webView.setVisibility(View.VISIBLE);
        }
    }

    private class InitPageTask extends BaseRubricatorFragment.InitPageTask {
        @Override
        protected void onPreExecute() {
            if (TasksUtils.testPreAndPostCantRun(TopRubricsFragment.this)) return;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // A non-empty data string is parsed as JSON and wrapped as a response with code 100.
            // Otherwise the top rubrics are loaded from the server.
            if (params!=null && params.length>0 && !StringUtils.isEmpty(params[0])) {
                try {
                    response = new ServerResponse(new JSONObject(params[0]), 100);
                } catch (JSONException e) {
                    Report.sendExceptionReport(e);
                }
            } else response = RequestsToServer.loadTopRubricsList();
            // Success needs a non-error response that carries data, and the rubrics are then
            // parsed from its "rubrics" array.
            if (!response.isErrorResponse() && response.hasData()) {
                rubrics = JsonParser.parseRubrics(response.getResponseJSONArray(JSON_FIELD_NAME_RUBRICS));
                return true;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (TasksUtils.testPreAndPostCantRun(TopRubricsFragment.this)) return;
            if (!result) {
                // The three codes map to the same error pages that initFragment uses for intent
                // codes, and any other failure only shows a toast.
                if(ServerResponse.CODE_API_SERVER_UNAVAILABLE==response.code)
                    weakMainActivity.get().showErrorPage(new ServerNotFoundFragment());
                else if(ServerResponse.CODE_CONNECTION_REFUSED==response.code)
                    weakMainActivity.get().showErrorPage(new ConnectionErrorFragment());
                else if(ServerResponse.CODE_API_VERSION_NOT_SUPPORTED==response.code)
                    weakMainActivity.get().showErrorPage(new APINotSupportedFragment());

                else response.checkServerResponseWithShowToast(weakMainActivity.get());
                loadingProgress.setVisibility(View.GONE);
            } else {
                // For example, a portrait phone gets 2 columns, while a landscape phone or a large
                // landscape screen gets 3.
                int columnCount = PORTRAIT_MENU_COLUMNS;
                if (ActivityShowHelper.isXlargeOrLargeLandscape()) {
                    columnCount = TABLET_MENU_COLUMNS;
                } else if (ActivityShowHelper.isLandscape()) {
                    columnCount = LANDSCAPE_MENU_COLUMNS;
                }
                // Screen width divided by the column count, for example 1080 px / 2 = 540 px,
                // passed on to showTopRubrics.
                int columnWidth = ActivityShowHelper.getMetrics().widthPixels/columnCount;
                LinearLayout webViewLayout = (LinearLayout) weakMainActivity.get().findViewById(R.id.toprubrics_webview_layout);

                // Without the layout there is nowhere to add rows, so only the spinner is hidden.
                if (webViewLayout == null) {
                    loadingProgress.setVisibility(View.GONE);
                    return;
                }

                showTopRubrics(webViewLayout, rubrics, columnCount, columnWidth);
                loadingProgress.setVisibility(View.GONE);
            }
        }
    }
}
