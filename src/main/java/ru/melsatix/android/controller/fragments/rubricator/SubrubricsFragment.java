/*
 * Shows one level of the rubric tree and routes the user's choice. initFragment restores from
 * saved state, or reads from the launching intent, the current rubric, the chain of parent rubrics
 * and two mode flags, then starts an InitPageTask that fetches the child rubrics and fills a
 * ListView with those that have ads. Tapping an item pushes the current rubric onto parentRubrics
 * and passes the choice to onRubricSelected. That method opens a site link, opens another rubric
 * page with the longer parent chain, returns the choice to the caller as an activity result, or
 * opens the ads desk with rubric and type filters. The back button pops the last parent, routes it
 * the same way and then finishes the activity.
 */
package ru.melsatix.android.controller.fragments.rubricator;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.controller.activities.MainActivity;
import ru.melsatix.android.controller.activities.ads.show.AdsDeskActivity;
import ru.melsatix.android.controller.activities.rubricator.SubrubricsListActivity;
import ru.melsatix.android.controller.adapters.list.RubricListAdapter;
import ru.melsatix.android.model.Report;
import ru.melsatix.android.model.Rubric;
import ru.melsatix.android.model.utils.AdsFilter;
import ru.melsatix.android.model.utils.TasksUtils;
import ru.melsatix.android.model.utils.server.JsonParser;
import ru.melsatix.android.model.utils.server.RequestsToServer;

/**
 * Страница рубрик. Разбирает иерархию подрубрик относительно выбранной.
 */
public class SubrubricsFragment extends BaseRubricatorFragment {
    //Вспомогательная информация
    private boolean forResult; //для результата или для поиска
    /**
     * Ancestors of the current rubric, newest last. Every intent that onRubricSelected builds
     * carries this list, and it is never null once initFragment has run.
     */
    private ArrayList<Rubric> parentRubrics; //список-иерархия родительских рубрик

    /**
     * The rubric whose children this page lists. Id -1 marks the placeholder "all rubrics" root
     * built in initFragment, and the click handlers change its hasChildren flag.
     */
    public Rubric rubric;

    /**
     * Создание Main View
     */
    @Override
    public View getMainView(LayoutInflater inflater, ViewGroup container) {
        // The layout must contain subrubrics_back, subrubrics_this_rubric and subrubrics_list,
        // which initFragment and the task look up by id.
        return inflater.inflate(R.layout.page_subrubricator, container, false);
    }

    /**
     * Инициализация страницы рубрик.
     */
    @Override
    public void initFragment(LayoutInflater inflater, final Bundle savedInstanceState) {
        // The activity is held through a weak reference, and without it neither the intent extras
        // nor the results can be reached.
        if (weakMainActivity.get() == null) return;
        boolean canSelectAll;
        // Saved state wins over the intent, so after recreation the parent chain is the one
        // changed by clicks, not the one the page was started with.
        if (savedInstanceState != null) {
            forResult = savedInstanceState.getBoolean("forResult");
            parentRubrics = savedInstanceState.getParcelableArrayList("parentRubrics");
            rubric = savedInstanceState.getParcelable("rubric");
            canSelectAll = savedInstanceState.getBoolean("canSelectAll");
        } else {
            // Without extras, forResult defaults to false (browse mode) and canSelectAll defaults
            // to true, so a bare intent shows a clickable "all ads" row.
            forResult = weakMainActivity.get().getIntent().getBooleanExtra
                    (App.getContext().getString(R.string.extra_name_for_result), false);
            rubric = weakMainActivity.get().getIntent().getParcelableExtra
                    (App.getContext().getString(R.string.rubric_extra_name));
            parentRubrics = weakMainActivity.get().getIntent().getParcelableArrayListExtra
                    (App.getContext().getString(R.string.parent_rubrics_extra_name));
            canSelectAll = weakMainActivity.get().getIntent().getBooleanExtra
                    (App.getContext().getString(R.string.extra_name_can_select_all), true);
        }

        // Both values are normalised here because later code calls parentRubrics.isEmpty() and
        // reads rubric.id and rubric.name without null checks.
        if (parentRubrics == null) parentRubrics = new ArrayList<>(0);
        // With no rubric extra the page acts as the root, using a placeholder with id -1 that
        // doInBackground and the header text both test for.
        if (rubric == null)
            rubric = new Rubric(App.getContext().getString(R.string.all_rubrics_text), (long) -1, false, null, -1, "");

        // Needed so the inherited onCreateOptionsMenu adds the search menu.
        setHasOptionsMenu(true);

        //назад
        mainView.findViewById(R.id.subrubrics_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackClick();
            }
        });

        //"эта рубрика или все объявления в этой рубрике" ("число") или "выберите рубрику" (строка)
        TextView thisRubricTextView = (TextView) mainView.findViewById(R.id.subrubrics_this_rubric);

        // The header row either selects the current rubric itself or, when that is not allowed,
        // becomes a plain grey italic prompt with no click handler.
        if (canSelectAll) {
            thisRubricTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing hasChildren sends browse mode to the ads desk instead of another
                    // rubric page; in result mode the rubric is returned either way.
                    rubric.hasChildren = false;
                    onRubricSelected(rubric);
                }
            });
            // Only the root check decides the text: id -1 gives "all ads", any other id gives "all
            // ads in this rubric".
            thisRubricTextView.setText((rubric.id == -1) ?
                    R.string.text_all_ads : R.string.text_all_ads_in_rubric);
        } else {
            thisRubricTextView.setTextColor(App.getContext().getResources().getColor(R.color.not_active_text));
            thisRubricTextView.setText(App.getContext().getString(R.string.text_choose_rubric));
            thisRubricTextView.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
        }

        //заголовок
        setFragmentTitle(rubric.name);

        /** Запрос/Ответ */
        if (Build.VERSION.SDK_INT >= 11)
            tasks.add((InitPageTask)(new InitPageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)));
        else
            tasks.add((InitPageTask)(new InitPageTask().execute()));
    }

    /**
     * Saves what initFragment reads back. canSelectAll is not kept in a field, so it is re-read
     * from the intent with the same default of true.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("forResult", forResult);
        outState.putParcelableArrayList("parentRubrics", parentRubrics);
        outState.putParcelable("rubric", rubric);
        outState.putBoolean("canSelectAll",weakMainActivity.get().getIntent().getBooleanExtra(App.getContext().getString(R.string.extra_name_can_select_all), true));
    }

    /** Кнопка назад. */
    public void onBackClick() {
        if (weakMainActivity.get() == null) return;
        // When a parent exists, the last one is removed first, then reopened through
        // onRubricSelected, so the next page receives the shortened chain. The activity is
        // finished in every case, including when the chain is empty.
        if (!parentRubrics.isEmpty()) {
            Rubric lastParent = parentRubrics.get(parentRubrics.size() - 1);
            parentRubrics.remove(parentRubrics.size() - 1);
            onRubricSelected(lastParent);
        }
        weakMainActivity.get().finish();
    }

    /**
     * Выбрана рубрика. Составляет фильтры и кидает интент
     * на Выдачу либо на страницу рубрик.
     * @param rubric выбранная рубрика
     */
    private void onRubricSelected(Rubric rubric) {
        if (weakMainActivity == null) return;
        // Id -6 goes to an external view: the rubric's url, or an empty string when it is null, is
        // appended to the site_link string and opened with ACTION_VIEW. NO_HISTORY keeps that
        // activity off the back stack.
        if (rubric.getId() == -6) {
            try {
                String url;
                if (rubric.url != null) {
                    url = rubric.url;
                } else {
                    url = "";
                }
                Uri target = Uri.parse(App.getContext().getString(R.string.site_link) + url);
                Intent findPerson =
                        new Intent(Intent.ACTION_VIEW).setFlags
                                (Intent.FLAG_ACTIVITY_NO_HISTORY |
                                        Intent.FLAG_ACTIVITY_NEW_TASK |
                                        Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET).setData(target);

                App.getContext().startActivity(findPerson);
            } catch (Exception exc) {
                // Any failure to start it, for example when no installed app handles the URI, is
                // reported instead of thrown.
                Report.sendExceptionReport(exc);
            }
        } else {
            // Every outgoing intent carries the filter list, the chosen rubric and the current
            // parent chain. Which filters go into the list depends on the branch below.
            ArrayList<AdsFilter> filters = new ArrayList<>(1);
            Intent intent = new Intent().
                    //Добавление фильтров и рубрик.
                            putParcelableArrayListExtra
                            (App.getContext().getResources().getString(R.string.filters_extra_name), filters).
                    putExtra(App.getContext().getString(R.string.rubric_extra_name), (Parcelable) rubric).
                    putParcelableArrayListExtra(App.getContext().getString(R.string.parent_rubrics_extra_name), parentRubrics);

            // In result mode every choice, leaf or not, goes back to the caller. In browse mode
            // only rubrics with children open another SubrubricsListActivity. Its doInBackground
            // sends the "parentRubric" filter with this id to load the next level.
            if (forResult || rubric.hasChildren) { //type_list_rubrics
                filters.add(new AdsFilter("parentRubric", rubric.id.toString(), rubric.name, "number", App.getContext().getString(R.string.rubric_text)));

                if (forResult) {
                    // The result also carries this page's own rubric (the field, not the
                    // parameter) as the parent rubric.
                    intent.putExtra(App.getContext().getString(R.string.parent_rubric_extra_name), (Parcelable) this.rubric);
                    weakMainActivity.get().setResult(Activity.RESULT_OK, intent);
                } else {
                    //Переход на страницу подрубрик
                    weakMainActivity.get().startActivity(intent.setClass(weakMainActivity.get(), SubrubricsListActivity.class));
                }

                // This page finishes in both sub-branches, so stepping back up is driven by
                // parentRubrics rather than by the activity stack.
                weakMainActivity.get().finish();
            } else { //type_ads
                // Leaf in browse mode: the ads desk opens with a "rubric" filter and a "type"
                // filter set to all types, and this page stays open.
                filters.add(new AdsFilter("rubric", String.valueOf(rubric.id), rubric.name, "number", App.getContext().getString(R.string.rubric_text)));
                filters.add(new AdsFilter("type", App.getContext().getString(R.string.alltype_url_value), App.getContext().getString(R.string.all_text), "three-button", App.getContext().getString(R.string.type_text)));
                weakMainActivity.get().startActivity(intent.setClass(App.getContext(), AdsDeskActivity.class));
            }
        }
    }

    /**
     * Запрос-ответ к серверу. Получение рубрик, инициализация адаптера списка рубрик.
     */
    private class InitPageTask extends BaseRubricatorFragment.InitPageTask {
        /** Запрос и парсинг. */
        @Override
        protected Boolean doInBackground(String... params) {
            if (weakMainActivity.get() == null) return false;
            ArrayList<AdsFilter> filters = weakMainActivity.get().getIntent().getParcelableArrayListExtra(
                    App.getContext().getString(R.string.filters_extra_name));
            // In result mode at the root (no rubric, or id -1) the server's top rubrics are
            // listed. Otherwise subrubrics are requested with the intent's filters, and the flag
            // passed is true only outside result mode.
            if (forResult && (rubric == null || rubric.id == -1))
                //Показ Топ рубрик, в случае, если выбрана рубрика все объявления
                response = RequestsToServer.loadTopRubricsList();
            else response = RequestsToServer.loadSubrubricsList(filters, !forResult);

            if (!response.isErrorResponse()) {
                // A successful response without data means there are no children. The first filter
                // is renamed from parentRubric to rubric and the ads desk is started directly, yet
                // the method still returns false, so onPostExecute takes its failure branch.
                if (!response.hasData()) {
                    //Если нет подрубрик, можно делать переход в Выдачу (рубрика, тип)
                    filters.get(0).name = "rubric";
                    App.getContext().startActivity
                            (new Intent(App.getContext(), AdsDeskActivity.class).
                                    putParcelableArrayListExtra(
                                            App.getContext().getResources().getString(R.string.filters_extra_name), filters).
                                    setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } else {
                    // Only this path returns true, and it leaves the parsed list in rubrics for
                    // onPostExecute.
                    rubrics = JsonParser.parseRubrics(response.data.optJSONArray(JSON_FIELD_NAME_RUBRICS));
                    return true;
                }
            }
            return false;
        }

        /** Создание адаптера списка рубрик. */
        @Override
        protected void onPostExecute(Boolean result) {
            // UI work is skipped whenever TasksUtils reports that the fragment can no longer run
            // task callbacks.
            if (TasksUtils.testPreAndPostCantRun(SubrubricsFragment.this)) return;
            if (!result) {
                // On failure, a toast is shown from the response check, the spinner is hidden, and
                // RESULT_ERROR with the response code is set so that a caller waiting for a result
                // gets the code.
                response.checkServerResponseWithShowToast(weakMainActivity.get());
                loadingProgress.setVisibility(View.GONE);

                Intent intent = new Intent().
                        putExtra(App.getContext().getString(R.string.code_extra_name), response.code);
                weakMainActivity.get().setResult(MainActivity.RESULT_ERROR, intent);

            } else {
                //заполнение рубриками
                ListView rubricsList = (ListView) weakMainActivity.get().findViewById(R.id.subrubrics_list);
                // Null entries and rubrics with zero ads are dropped, but id -6 rubrics are kept
                // whatever their count. Item positions index this filtered list, not rubrics.
                final ArrayList<Rubric> notEmptyRubrics = new ArrayList<>(10);
                for (Rubric rubric : rubrics)
                    if (rubric != null)
                        if (rubric.adsCount != 0 || rubric.getId() == -6)
                            notEmptyRubrics.add(rubric);
                // The list is looked up in the activity rather than in mainView. If it is absent,
                // the spinner is still hidden below.
                if (rubricsList != null) {
                    rubricsList.setAdapter(new RubricListAdapter(notEmptyRubrics));

                    rubricsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            Rubric rubric = notEmptyRubrics.get(position);
                            // Before descending, the current rubric is marked as having children
                            // and pushed onto parentRubrics, so back navigation and the next page
                            // see it as an ancestor. Leaf clicks leave the chain unchanged.
                            if (rubric.hasChildren && SubrubricsFragment.this.rubric != null) {
                                SubrubricsFragment.this.rubric.hasChildren = true;
                                parentRubrics.add(SubrubricsFragment.this.rubric);
                            }
                            onRubricSelected(rubric);
                        }
                    });
                }
                loadingProgress.setVisibility(View.GONE);
            }
        }
    }
}
