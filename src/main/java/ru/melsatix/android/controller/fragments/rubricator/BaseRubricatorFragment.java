package ru.melsatix.android.controller.fragments.rubricator;

import android.os.AsyncTask;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import java.util.List;

import ru.melsatix.R;
import ru.melsatix.android.controller.fragments.MainFragment;
import ru.melsatix.android.model.Rubric;
import ru.melsatix.android.model.utils.TasksUtils;
import ru.melsatix.android.model.utils.server.ServerResponse;
import ru.melsatix.android.view.actionbar.ActionbarLayout;
import ru.melsatix.android.view.actionbar.BottomActionBarLayout;

/**
 * Внешний вид и поведение связанные с тем, что это компоненты, которые имеют
 * отношение к рубрикатору, но не обязательно отображают структуру рубрик.
 */
public abstract class BaseRubricatorFragment extends MainFragment {
    static final String JSON_FIELD_NAME_RUBRICS = "rubrics";

    /**
     * Базовая инициализация панели действий, общая для производных фрагментов:
     * добавляется Search View.
     * @see MainFragment#onActionBarCreated(ActionbarLayout, BottomActionBarLayout)
     */
    @Override
    protected void onActionBarCreated(final ActionbarLayout actionbarLayout, BottomActionBarLayout bottomLayout) {
        super.onActionBarCreated(actionbarLayout, bottomLayout);
        actionbarLayout.addSearchView();
    }

    /** Создание меню. Общее для всех страниц-рубрик. */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.search, menu);
    }

    abstract class InitPageTask extends AsyncTask<String, Void, Boolean> {
        ServerResponse response;
        List<Rubric> rubrics;
        @Override
        protected void onPreExecute() {
            if (TasksUtils.testPreAndPostCantRun(BaseRubricatorFragment.this)) return;
            loadingProgress.setVisibility(View.VISIBLE);
            rubrics = null;
        }
    }
}
