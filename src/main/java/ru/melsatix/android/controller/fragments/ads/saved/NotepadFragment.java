/*
 * Shows the saved ads marked as being in a notepad and lets the user change their comment, move
 * them to another notepad, remove them, clear a notepad, rename or delete a named notepad, and
 * sync with the server. The list of `NotepadFilter` objects in `filters` drives everything:
 * `getAdsQuery` turns it into an ORMLite query for paging and counting, and `getCurrentNotepad`
 * reads the "Блокнот" filter to decide which notepad is shown. Changing the notepad is done by
 * editing `filters` and restarting `NotepadActivity` with them as an extra, so the whole screen is
 * rebuilt, not requeried in place. Background work runs in `AsyncTask` subclasses that are kept in
 * the inherited `tasks` collection. Their UI callbacks return early when
 * `TasksUtils.testPreAndPostCantRun` reports that the fragment can no longer run them.
 */
package ru.melsatix.android.controller.fragments.ads.saved;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.controller.activities.account.LoginActivity;
import ru.melsatix.android.controller.activities.ads.saved.NotepadActivity;
import ru.melsatix.android.controller.activities.ads.saved.NotepadFiltersActivity;
import ru.melsatix.android.controller.tasks.CheckUserLoggedWithProgressDialog;
import ru.melsatix.android.model.Report;
import ru.melsatix.android.model.ads.Ad;
import ru.melsatix.android.model.ads.AdAbstract;
import ru.melsatix.android.model.ads.AdKind;
import ru.melsatix.android.model.notepad.NotepadFilter;
import ru.melsatix.android.model.notepad.NotepadLifeState;
import ru.melsatix.android.model.notepad.UserNotepad;
import ru.melsatix.android.model.utils.BaseListener;
import ru.melsatix.android.model.utils.DialogUtils;
import ru.melsatix.android.model.utils.NotepadUtils;
import ru.melsatix.android.model.utils.StringUtils;
import ru.melsatix.android.model.utils.TasksUtils;
import ru.melsatix.android.model.utils.server.RequestsToServer;
import ru.melsatix.android.model.utils.server.ServerResponse;
import ru.melsatix.android.view.actionbar.ActionbarLayout;
import ru.melsatix.android.view.actionbar.BottomActionBarLayout;
import ru.melsatix.android.view.content.ads.AdView;

/**
 * Фрагмент списка объявлений в блокноте с действиями над выбранными объявлениями
 */
public class NotepadFragment extends BaseSavedAdsListFragment {

    /**
     * Выбранный блокнот
     */
    private UserNotepad showingNotepad;
    /**
     * Выбранный комментарий
     */
    private NotepadLifeState showingState;
    /**
     * Фильтры блокнота
     */
    private ArrayList<NotepadFilter> filters;

    /**
     * Passes the NOTEPAD page type to the base list fragment, which uses it for how ad views are
     * shown on this page.
     */
    public NotepadFragment() {
        super(AdView.PageType.NOTEPAD);
    }

    /**
     * Restores the notepad, comment state and filters on recreation. On a fresh start the filters
     * come from the hosting activity's intent extra, or from
     * `NotepadUtils.getDefaultNotepadFilters` when no activity is reachable. The extra may be
     * absent, leaving `filters` null, which every reader of `filters` in this class checks for.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            showingNotepad = (UserNotepad) savedInstanceState.getSerializable("showingNotepad");
            showingState = (NotepadLifeState) savedInstanceState.getSerializable("showingState");
            filters = savedInstanceState.getParcelableArrayList("filters");
        } else {
            // Filters passed in the intent are how a restart from `setCurrentNotepad` or the
            // notepad-move action carries the selected notepad over to the new screen.
            if (weakMainActivity.get() != null) {
                filters = weakMainActivity.get().getIntent().getParcelableArrayListExtra(App.getContext().getString(R.string.filters_extra_name));
            } else {
                filters = NotepadUtils.getDefaultNotepadFilters();
            }
        }
    }

    @Override
    public View getMainView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.page_notepad, container, false);
    }

    /**
     * Returns before the base setup when the activity is gone, so no views are looked up or
     * listeners bound against a dead activity.
     */
    @Override
    public void initFragment(LayoutInflater inflater, Bundle savedInstanceState) {
        if (weakMainActivity == null || weakMainActivity.get() == null) {
            return;
        }
        super.initFragment(inflater, savedInstanceState);

        // The manage layout holds the three bulk-action buttons wired below. It is made visible by
        // `AdCheckedReceiver` once an ad is checked.
        manageAdsLayout = (LinearLayout) mainView.findViewById(R.id.saved_ads_manage_layout);

        // слушатель кнопки изменения комментария
        mainView.findViewById(R.id.notepad_ads_change_comment).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The checked ads are collected when the button is clicked, and all checks
                        // are cleared only after the dialog reports completion through the
                        // listener.
                        NotepadUtils.showChangeCommentDialog(weakMainActivity.get(), booleanCheckedAdsArrayToAdsArray(), new BaseListener() {
                            @Override
                            public void execute(Object param) {
                                uncheckAllAds();
                            }
                        });
                    }
                }
        );
        // слушатель кнопки перемещения в блокнот
        mainView.findViewById(R.id.notepad_ads_change_user_notepad).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // After the user picks a target notepad, the checked ads are moved, the
                        // checks are cleared and the screen is restarted with the same filters. A
                        // filter on the old notepad then no longer shows the moved ads.
                        NotepadUtils.showChangeUserNotepadDialog(weakMainActivity.get(), new BaseListener() {
                            @Override
                            public void execute(Object notepadObj) {
                                UserNotepad notepad = (UserNotepad) notepadObj;
                                NotepadUtils.changeAdsUserNotepad(booleanCheckedAdsArrayToAdsArray(), notepad);
                                uncheckAllAds();
                                if (weakMainActivity.get() != null) {
                                    // перезвгрузки страницы
                                    startActivity(new Intent(App.getContext(), NotepadActivity.class)
                                            .putParcelableArrayListExtra(App.getContext().getString(R.string.filters_extra_name), filters)
                                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                                    // The activity is checked again before `finish` because the
                                    // weak reference may have been cleared while the new activity
                                    // was starting.
                                    if (weakMainActivity.get() != null) {
                                        weakMainActivity.get().finish();
                                    }
                                }
                            }
                        });
                    }
                }
        );
        // слушатель кнопки удаления из блокнота
        mainView.findViewById(R.id.notepad_ads_remove_selected).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // From API 11 the thread-pool executor is chosen explicitly so this
                        // removal does not queue behind other tasks on the default serial
                        // executor. Older versions use plain `execute`.
                        if (Build.VERSION.SDK_INT >= 11) {
                            tasks.add(new RemoveItemsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, booleanCheckedAdsArrayToIntArray()));
                        } else {
                            tasks.add(new RemoveItemsTask().execute(booleanCheckedAdsArrayToIntArray()));
                        }
                    }
                }
        );
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("showingNotepad", showingNotepad);
        outState.putSerializable("showingState", showingState);
        outState.putParcelableArrayList("filters", filters);
    }

    /**
     * A new receiver is created and registered on each start and is added to the inherited
     * `receivers` list together with the registration.
     */
    @Override
    public void onStart() {
        super.onStart();
        // ресивер выбранного или невыбранного объявления
        AdCheckedReceiver receiver = new AdCheckedReceiver();
        receivers.add(receiver);
        App.getContext().registerReceiver(receiver, new IntentFilter(App.getContext().getString(R.string.intent_filter_ad_checked)));
    }

    /**
     * An empty list with no filters means the notepad itself is empty. With filters set it means
     * nothing matched them, so a different title is shown.
     */
    @Override
    protected int getEmptyTitle() {
        if (filters == null || (filters != null && filters.isEmpty())) {
            return R.string.notepad_empty_title_text;
        } else {
            return R.string.list_empty_msg;
        }
    }

    /**
     * Uses the same rule as `getEmptyTitle`: no filters or an empty list gives the empty-notepad
     * text, otherwise the no-ads-by-filters message.
     */
    @Override
    protected int getEmptyContent() {
        if (filters == null || (filters != null && filters.isEmpty())) {
            return R.string.notepad_empty_text;
        } else {
            return R.string.msg_not_ads_by_filters;
        }
    }

    /**
     * Derives the shown notepad from the "Блокнот" filter. An empty value means all notepads and
     * yields null, "Основной" yields an unsaved `UserNotepad` built only from the name, and any
     * other value is looked up by `notepad_name` in the notepads DAO.
     */
    private UserNotepad getCurrentNotepad() {
        if (filters == null) {
            return null;
        }
        for (NotepadFilter filter : filters) {
            if ("Блокнот".equals(filter.name)) {
                if (StringUtils.isEmpty(filter.getColumnValue())) {
                    // если выбраны все блокноты
                    return null;
                } else if ("Основной".equals(filter.getColumnValue())) {
                    // The main notepad has no database row, which matches `getAdsQuery` selecting
                    // its ads by a null notepad column.
                    return new UserNotepad("Основной");
                } else {
                    try {
                        return App.getUserNotepadsDao().queryForFirst(
                                App.getUserNotepadsDao().queryBuilder().where().eq("notepad_name", filter.getColumnValue()).prepare()
                        );
                    } catch (SQLException e) {
                        // A failed lookup is reported and the loop continues. With no other
                        // "Блокнот" filter, the method ends up returning null, the same as all
                        // notepads.
                        Report.sendExceptionReport(e);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Points the "Блокнот" filter at the given notepad and then restarts `NotepadActivity` with
     * the updated filters. A null or empty name, or the localized all-notepads label, means all
     * notepads and is stored as an empty value.
     */
    private void setCurrentNotepad(String notepadName) {
        boolean alreadySetup = false;
        // With no filters at all, choosing all notepads is already the current state, so the
        // method returns without a restart. For any other name, the default filters are created
        // first so there is a list to edit.
        if (filters == null) {
            if (StringUtils.isEmpty(notepadName) || notepadName.equals(App.getContext().getString(R.string.all_notepads_text))) {
                return;
            } else {
                filters = NotepadUtils.getDefaultNotepadFilters();
            }
        }
        // Only the first "Блокнот" filter is changed, and null entries are skipped.
        for (NotepadFilter filter : filters) {
            if (filter != null && "Блокнот".equals(filter.name)) {
                if (StringUtils.isEmpty(notepadName) || notepadName.equals(App.getContext().getString(R.string.all_notepads_text))) {
                    // если выбраны все блокноты
                    filter.setColumnValue("");
                } else {
                    filter.setColumnValue(notepadName);
                }
                alreadySetup = true;
                break;
            }
        }
        // When no "Блокнот" filter exists yet, a SELECT filter on column `user_notepad` is
        // appended with the given name as its value.
        if (!alreadySetup) {
            filters.add(new NotepadFilter("user_notepad", notepadName, "Блокнот", NotepadFilter.Type.SELECT));
        }
        // перезвгрузки страницы
        startActivity(new Intent(App.getContext(), NotepadActivity.class)
                .putParcelableArrayListExtra(App.getContext().getString(R.string.filters_extra_name), filters)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // The current activity is finished after starting the new one, so the back stack does not
        // keep the screen with the old filter.
        if (weakMainActivity.get() != null) {
            weakMainActivity.get().finish();
        }
    }

    /**
     * Asks for confirmation and then clears either the shown notepad or, when `getCurrentNotepad`
     * returns null, all notepads. The prompt text is chosen by the same null test. The notepad is
     * captured before the dialog opens, so the clear acts on what the prompt named.
     */
    @Override
    protected void clearList() {
        if (weakMainActivity.get() == null) {
            return;
        }
        final UserNotepad currentNotepad = getCurrentNotepad();
        Dialog dialog = DialogUtils.getConfirmActionDialog(
                weakMainActivity.get(),
                new BaseListener() {
                    @Override
                    public void execute(Object param) {
                        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                // Runs off the UI thread because clearing changes the ads
                                // database.
                                NotepadUtils.clearUserNotepad(currentNotepad, true);
                                return null;
                            }

                            // The screen is restarted with the same filters, so the emptied list
                            // is loaded fresh.
                            @Override
                            protected void onPostExecute(Void result) {
                                // перезвгрузки страницы
                                startActivity(new Intent(App.getContext(), NotepadActivity.class)
                                        .putExtra(App.getContext().getString(R.string.filters_extra_name), filters)
                                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                                if (weakMainActivity.get() != null) {
                                    weakMainActivity.get().finish();
                                }
                            }
                        };
                        if (Build.VERSION.SDK_INT >= 11) {
                            tasks.add(task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
                        } else {
                            tasks.add(task.execute());
                        }

                    }
                },
                null,
                currentNotepad == null ? App.getContext().getString(R.string.confirm_clear_all_notepads_text) : App.getContext().getString(R.string.confirm_clear_notepad_text, currentNotepad.name),
                R.string.delete_button_text,
                R.string.cancel_button_text,
                null
        );
        // A null dialog from `DialogUtils` means nothing can be shown, so the action is dropped
        // silently.
        if (dialog == null) {
            return;
        }
        // Any failure while showing the dialog is reported and turned into a generic error toast,
        // so the fragment keeps running.
        try {
            dialog.show();
        } catch (Throwable t) {
            Report.sendExceptionReport(t);
            Toast.makeText(App.getContext(), R.string.other_error_msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Deletes the shown notepad after confirmation. All notepads (null) and the main notepad
     * "Основной" cannot be deleted, and for them the method does nothing, which matches
     * `onActionBarCreated` not adding the delete button in those cases.
     */
    private void removeNotepad() {
        if (weakMainActivity.get() == null) {
            return;
        }
        final UserNotepad currentNotepad = getCurrentNotepad();
        if (currentNotepad == null || "Основной".equals(currentNotepad.name)) {
            return;
        }
        Dialog dialog = DialogUtils.getConfirmActionDialog(
                weakMainActivity.get(),
                new BaseListener() {
                    @Override
                    public void execute(Object param) {
                        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                NotepadUtils.removeUserNotepad(currentNotepad);
                                return null;
                            }

                            // After deletion, `setCurrentNotepad(null)` switches the filter to all
                            // notepads and restarts the screen. The spinner is also rebuilt from
                            // the reduced list of notepad names.
                            @Override
                            protected void onPostExecute(Void result) {
                                // перезвгрузки страницы - меняем на все блокноты
                                setCurrentNotepad(null);
                                initNotepadsSpinner();
                            }
                        };
                        if (Build.VERSION.SDK_INT >= 11) {
                            tasks.add(task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
                        } else {
                            tasks.add(task.execute());
                        }

                    }
                },
                null,
                App.getContext().getString(R.string.confirm_remove_notepad_text, currentNotepad.name),
                R.string.delete_button_text,
                R.string.cancel_button_text,
                null
        );
        if (dialog == null) {
            return;
        }
        try {
            dialog.show();
        } catch (Throwable t) {
            Report.sendExceptionReport(t);
            Toast.makeText(App.getContext(), R.string.other_error_msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens a dialog to rename a named notepad, built from `dialog_simple_template` with an added
     * text field. It is refused for null and for "Основной", the same as deletion.
     */
    private void renameNotepad(final UserNotepad currentNotepad) {
        if (weakMainActivity.get() == null) {
            return;
        }
        if (currentNotepad == null || "Основной".equals(currentNotepad.name)) {
            return;
        }
        // диалог с полем ввода имени блокнота
        final Dialog dialog = new Dialog(weakMainActivity.get());
        dialog.setTitle(R.string.dialog_title_rename_notepad);
        dialog.setContentView(R.layout.dialog_simple_template);
        final EditText notepadNameText = new EditText(App.getContext());
        notepadNameText.setText(currentNotepad.name);
        // New names are limited to 20 characters on a single line.
        notepadNameText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
        notepadNameText.setSingleLine();
        LinearLayout layout = (LinearLayout) dialog.findViewById(R.id.dialog_simple_template_layout);
        layout.addView(notepadNameText);
        TextView okBtn = (TextView) dialog.findViewById(R.id.send_form_and_cancel_send_button);
        okBtn.setText(R.string.rename_button_text);
        // слушатель кнопки подтверждения переименования блокнота
        okBtn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String newName = notepadNameText.getText().toString();
                        // The dialog closes only when `renameUserNotepad` reports success. The
                        // filter is then switched to the new name, which restarts the screen. On
                        // failure the dialog stays open with the typed text.
                        if (NotepadUtils.renameUserNotepad(currentNotepad, newName)) {
                            // изменяем блокнот и закрываем диалог
                            setCurrentNotepad(newName);
                            initNotepadsSpinner();
                            dialog.cancel();
                        }
                    }
                }
        );
        dialog.findViewById(R.id.send_form_and_cancel_cancel_button).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                }
        );
        // The show call is skipped if this dialog is already visible.
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    /**
     * Инициализация спиннера
     */
    private Spinner initNotepadsSpinner() {
        // строим спиннер
        List<String> notepads = new ArrayList<String>(20);
        Collections.addAll(notepads, NotepadUtils.loadAllUserNotepadsNames());
        // The all-notepads label is added last, so it always follows the saved notepad names, and
        // selecting it maps to an empty filter value in `setCurrentNotepad`.
        notepads.add(App.getContext().getString(R.string.all_notepads_text));
        final ArrayAdapter<String> notepadSpinnerAdapter = new ArrayAdapter<String>(
                App.getContext(),
                R.layout.view_default_list_item,
                notepads
        );
        // устанавливаем выбранный блокнот
        UserNotepad currentNotepad = getCurrentNotepad();

        Spinner notepadsSpinner;
        // The lookup relies on the tag set below when the spinner is first created.
        if (mainView != null && (notepadsSpinner = (Spinner) mainView.findViewWithTag("notepad_spinner")) != null) {
            // спиннер уже есть - используем его
        } else {
            notepadsSpinner = new Spinner(weakMainActivity.get());
            notepadsSpinner.setTag("notepad_spinner");
        }
        notepadsSpinner.setAdapter(notepadSpinnerAdapter);
        // When the current notepad's name is not among the adapter items, `getPosition` gives -1.
        notepadsSpinner.setSelection(currentNotepad != null ? notepadSpinnerAdapter.getPosition(currentNotepad.name) : notepadSpinnerAdapter.getPosition(App.getContext().getString(R.string.all_notepads_text)));

        // слушатель спиннера
        notepadsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                String notepadName = notepadSpinnerAdapter.getItem(position);
                UserNotepad currentNotepad = getCurrentNotepad();
                // Reloads only when the picked entry differs from the current filter. For example,
                // with the filter on "Основной" picking "Основной" does nothing, and with no
                // notepad filter picking the all-notepads label does nothing. This keeps the
                // programmatic `setSelection` above from restarting the screen.
                if (!(currentNotepad != null && currentNotepad.name.equals(notepadName)) && !(currentNotepad == null && (StringUtils.isEmpty(notepadName) || notepadName.equals(App.getContext().getString(R.string.all_notepads_text))))) {
                    setCurrentNotepad(notepadName);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // With nothing selected, falls back to all notepads, but only if a specific
                // notepad is currently shown, to avoid a needless restart.
                if (getCurrentNotepad() != null) {
                    setCurrentNotepad(null);
                }
            }
        });
        return notepadsSpinner;
    }

    /**
     * Adds sync and search to the top bar and clear to the bottom bar. The edit and delete buttons
     * are added only for a named notepad other than "Основной". The spinner is then laid out to
     * the right of whichever button ends up last.
     */
    @Override
    protected void onActionBarCreated(ActionbarLayout actionbar, BottomActionBarLayout bottomActionbar) {
        super.onActionBarCreated(actionbar, bottomActionbar);
        actionbar.addItem(R.drawable.ic_actionbar_sync, R.id.actionbar_item_sync);
        actionbar.addItem(R.drawable.ic_actionbar_search, R.id.actionbar_item_search);
        bottomActionbar.addItem(R.drawable.ic_actionbar_clear, R.id.actionbar_item_clear);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        );
        UserNotepad currentNotepad = getCurrentNotepad();
        if (currentNotepad == null || "Основной".equals(currentNotepad.name)) {
            // если блокнот не выбран или выбран основной - кнопок переименования и удаления блокнота не будет
            params.addRule(RelativeLayout.RIGHT_OF, R.id.actionbar_item_clear);
        } else {
            bottomActionbar.addItem(R.drawable.ic_edit, R.id.actionbar_item_edit);
            bottomActionbar.addItem(R.drawable.ic_actionbar_remove_item, R.id.actionbar_item_remove_notepad);
            params.addRule(RelativeLayout.RIGHT_OF, R.id.actionbar_item_remove_notepad);
        }
        // добавляем спиннер
        Spinner spinner = initNotepadsSpinner();
        // The rule set above anchors the spinner after the clear button or after the delete
        // button, so it never overlaps them.
        spinner.setLayoutParams(params);
        bottomActionbar.addView(spinner);
    }

    @Override
    public void onActionItemClick(View v) {
        int id = v.getId();
        // Sync starts `SyncNotepadsTask` directly, while the sync item in the options menu first
        // runs `CheckUserLoggedTask`.
        if (id == R.id.actionbar_item_sync) {
            // синхронизируем блокнот
            if (Build.VERSION.SDK_INT >= 11) {
                tasks.add(new SyncNotepadsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
            } else {
                tasks.add(new SyncNotepadsTask().execute());
            }
        } else if (id == R.id.actionbar_item_clear) {
            // очищаем блокнот
            clearList();
        } else if (id == R.id.actionbar_item_search) {
            // запускаем активити настройки поиска
            App.getContext().startActivity(
                    new Intent(
                            App.getContext(),
                            NotepadFiltersActivity.class)
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .putExtra(App.getContext().getString(R.string.filters_extra_name), filters)
            );
        } else if (id == R.id.actionbar_item_remove_notepad) {
            // удаляем блокнот
            removeNotepad();
        } else if (id == R.id.actionbar_item_edit) {
            // переименовываем блокнот
            renameNotepad(getCurrentNotepad());
        } else {
            super.onActionItemClick(v);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.notepad, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A null item is reported as handled without further action.
        if (item == null) {
            return true;
        }
        // The menu sync only checks the login state here; on success `CheckUserLoggedTask` reloads
        // the page through `initPage`.
        if (item.getItemId() == R.id.option_menu_sync) {
            if (Build.VERSION.SDK_INT >= 11) {
                tasks.add(new CheckUserLoggedTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
            } else {
                tasks.add(new CheckUserLoggedTask().execute());
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * After the base page setup, a sync starts on every page load when the auto-sync minimum
     * period preference parses to 0. The preference is stored as a string, falling back to a
     * default string resource.
     */
    @Override
    public void initPage() {
        super.initPage();
        // автоматическая синхронизация
        if (Long.parseLong(PreferenceManager.getDefaultSharedPreferences(App.getContext()).getString(App.getContext().getString(R.string.setting_auto_sync_min_period), App.getContext().getString(R.string.setting_default_value_for_auto_sync_min_period))) == 0) {
            if (Build.VERSION.SDK_INT >= 11) {
                tasks.add(new SyncNotepadsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
            } else {
                tasks.add(new SyncNotepadsTask().execute());
            }
        }
        // Registers the ads list for a long-press context menu.
        registerForContextMenu(adsLayout);
    }

    /**
     * Builds the ads query from `filters`: a sort order, optional paging, and a where clause that
     * always requires `notepaded` to be true. Each handled filter adds one clause, and they are
     * joined with a single AND at the end. An offset of -1 or less and a limit of 0 or less leave
     * paging off, which `getAdsCount` uses to count every match.
     */
    private Where<Ad, String> getAdsQuery(long offset, long limit) throws SQLException {
        Where<Ad, String> where;
        NotepadFilter sortFilter = NotepadUtils.getFilterByName(filters, "Сортировать");
        QueryBuilder<Ad, String> queryBuilder = App.getAdsDao().queryBuilder();
        // A missing sort filter, an empty value or the add-to-notepad-date value all fall to the
        // default order in the else branch. An unrecognised value leaves the query unsorted.
        if (sortFilter != null && !StringUtils.isEmpty(sortFilter.getColumnValue()) && !"по дате добавления в блокнот".equals(sortFilter.getColumnValue())) {
            if ("по алфавиту".equals(sortFilter.getColumnValue())) {
                queryBuilder.orderBy("title", true).orderBy("text", true);
            } else if ("по дате просмотра объявления".equals(sortFilter.getColumnValue())) {
                queryBuilder.orderBy("date", false);
            } else if ("по дате объявления".equals(sortFilter.getColumnValue())) {
                queryBuilder.orderBy("lastPublishMsec", false);
            } else if ("по дате изменения в блокноте".equals(sortFilter.getColumnValue())) {
                queryBuilder.orderBy("changeInNotepadDate", false);
            } else if ("цена, по возрастанию".equals(sortFilter.getColumnValue())) {
                // Price is stored as text, so the words 'от' and 'до' and all spaces are stripped
                // before casting. For example, "от 1 500" becomes "1500" and sorts as 1500.
                queryBuilder.orderByRaw(
                        "CAST(replace(replace(replace(price, 'от', ''), 'до', ''), ' ', '') AS DECIMAL) asc"
                );
            } else if ("цена, по убыванию".equals(sortFilter.getColumnValue())) {
                queryBuilder.orderByRaw(
                        "CAST(replace(replace(replace(price, 'от', ''), 'до', ''), ' ', '') AS DECIMAL) desc"
                );
            }
        } else {
            // The default order is newest added first, with ties broken by newest change in the
            // notepad.
            queryBuilder.orderBy("addToNotepadDate", false).orderBy("changeInNotepadDate", false);
        }
        if (offset > -1) {
            queryBuilder.offset(offset);
        }
        if (limit > 0) {
            queryBuilder.limit(limit);
        }
        where = queryBuilder.where().eq("notepaded", true);
        // Counts the clauses pushed onto the ORMLite where stack, starting at 1 for the
        // `notepaded` test, so `and(arguments)` can combine exactly that many. For example, a
        // notepad filter plus a comment filter gives 3, joined as notepaded AND notepad AND
        // comment.
        int arguments = 1;
        if (filters != null) {
            for (NotepadFilter filter : filters) {
                if (filter != null && filter.getColumnValue() != null) {
                    // "С комментарием" matches ads that either have a life state or have a
                    // non-empty value in the filter's column. The `or` call folds these into one
                    // clause, which counts as one argument.
                    if ("С комментарием".equals(filter.name)) {
                        where.or(where.isNotNull("life_state"), where.and(where.isNotNull(filter.columnName), where.ne(filter.columnName, "")));
                    } else if ("Блокнот".equals(filter.name) && !StringUtils.isEmpty(filter.getColumnValue())) {
                        // An empty "Блокнот" value means all notepads and falls to the `continue`
                        // branch below, adding no clause. "Основной" matches rows with no notepad
                        // set, and any other name is matched against the notepad loaded by that
                        // name.
                        if ("Основной".equals(filter.getColumnValue())) {
                            // для основного блокнота - блокнот установлен не из списка
                            where.isNull(filter.columnName);
                        } else {
                            // ищем блокнот по названию
                            where.eq(filter.columnName, NotepadUtils.loadUserNotepadByName(filter.getColumnValue()));
                        }
                    } else if ("Комментарий".equals(filter.name)) {
                        // фильтр по комментарию - добавляем
                        where.eq(filter.columnName, NotepadUtils.loadLifeStateByName(filter.getColumnValue()));
                    } else {
                        // др фильтры не обрабатываются
                        continue;
                    }
                    // Reached only for the three handled filter kinds, because every other filter
                    // skips this line through `continue`.
                    arguments++;
                }
            }
            where.and(arguments);
        }
        return where;
    }

    @Override
    protected List<Ad> getAdsFromDatabase(long offset, long limit) {
        try {
            // Any failure while building or running the query is reported and shown as an empty
            // page, not thrown to the list code.
            return getAdsQuery(offset, limit).query();
        } catch (Throwable t) {
            Report.sendExceptionReport(t);
            return Collections.emptyList();
        }
    }

    @Override
    protected long getAdsCount() throws SQLException {
        try {
            // Counts with paging off, so the page count covers all matching ads. Failures are
            // reported and give 0.
            return getAdsQuery(-1, -1).countOf();
        } catch (Throwable t) {
            Report.sendExceptionReport(t);
            return 0;
        }
    }

    @Override
    public String toString() {
        return "NotepadFragment{" +
                "showingNotepad=" + showingNotepad +
                ", showingState=" + showingState +
                ", filters=" + filters +
                '}';
    }

    /**
     * Ресивер проверки объявления
     */
    private class AdCheckedReceiver extends BaseSavedAdsListFragment.AdCheckedReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts can arrive after the fragment is detached, and in that case they are
            // ignored.
            if (isDetached()) {
                return;
            }
            super.onReceive(context, intent);

            // Any check or uncheck broadcast reveals the bulk-action buttons.
            if (manageAdsLayout != null) {
                manageAdsLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Таск удаления выбранных объявлений из блокнота
     */
    private class RemoveItemsTask extends BaseSavedAdsListFragment.RemoveItemsTask {
        @Override
        protected void onPreExecute() {
            // The progress dialog is shown only when the fragment can still run UI callbacks and
            // the dialog is not already visible.
            if (!TasksUtils.testPreAndPostCantRun(NotepadFragment.this) && progressDialog != null && !progressDialog.isShowing()) {
                progressDialog.show();
            }
        }

        @Override
        protected Void doInBackground(Integer... positions) {
            // Each position indexes the in-memory `ads` list. Positions at or past its size are
            // skipped, as are entries whose kind is not `AdKind.AD`, so only real ads reach the
            // removal call.
            if (positions != null && positions.length > 0) {
                ArrayList<Ad> ids = new ArrayList<Ad>(positions.length);
                for (Integer positionInt : positions) {
                    int position = positionInt;
                    if (position < ads.size()) {
                        AdAbstract a = ads.get(position);
                        if (a.kind == AdKind.AD) {
                            ids.add((Ad) a);
                        }
                    }
                }
                // The removal is called even when no position survives, in which case it gets an
                // empty list.
                NotepadUtils.removeAdsFromNotepad(ids, true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (TasksUtils.testPreAndPostCantRun(NotepadFragment.this)) {
                return;
            }
            uncheckAllAds();
            // Removal can shrink the page count, so the list goes back to page 1 before the count
            // is recalculated and the page reloaded.
            page = 1;
            calculatePageCount();
            initPage();
        }
    }

    /**
     * Таск синхронизации объявлений
     */
    private class SyncNotepadsTask extends AsyncTask<Void, String, Boolean> {
        /**
         * Holds the login check result from the background step, so `onPostExecute` can tell a
         * refused connection from other failures.
         */
        private ServerResponse response;

        @Override
        protected void onPreExecute() {
            // When the fragment cannot run UI work, the progress dialog setup is skipped entirely.
            if (TasksUtils.testPreAndPostCantRun(NotepadFragment.this)) {
                return;
            }
            // The dialog cannot be dismissed by the user during the sync. After success,
            // `onPostExecute` restores a generic message and a back-key handler.
            progressDialog.setCancelable(false);
            progressDialog.setMessage(App.getContext().getString(R.string.notepad_sync_message_text));
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }

        @Override
        protected void onProgressUpdate(String... messages) {
            // Only the first published message is shown, and an empty publish leaves the current
            // text unchanged.
            if (messages != null && messages.length > 0) {
                progressDialog.setMessage(messages[0]);
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // With no activity left, nothing is synced and the task reports success.
            if (weakMainActivity == null || weakMainActivity.get() == null) {
                return true;
            }
            // проверяем залогирован или нет
            response = RequestsToServer.checkUserLogged();
            // Any error response ends the sync with failure. Only when the user is not logged in
            // is the login screen started, with request code 1.
            if (response.isErrorResponse()) {
                if (response.isNotLogged() && weakMainActivity.get() != null) {
                    // запускаем диалог с логином
                    weakMainActivity.get().startActivityForResult(
                            new Intent(App.getContext(), LoginActivity.class),
                            1
                    );
                }
                return false;
            }
            // The loading message is published before the notepad update so the user sees the
            // stage change while the slow part runs.
            publishProgress(App.getContext().getString(R.string.loading_ads));
            return refreshAdsList();
        }

        /**
         * Метод обработки результатов загрузки объявлений
         */
        @Override
        protected void onPostExecute(Boolean success) {
            if (TasksUtils.testPreAndPostCantRun(NotepadFragment.this)) {
                return;
            }
            // The first page is reloaded and the page count recalculated on both outcomes, and the
            // adapter is notified in each branch, so the list reflects whatever the sync wrote
            // before it ended.
            NotepadFragment.this.reloadFirstPage(null);
            if (success) {
                if (adListAdapter != null) {
                    adListAdapter.notifyDataSetChanged();
                }
            }
            calculatePageCount();
            if (!success) {
                if (adListAdapter != null) {
                    adListAdapter.notifyDataSetChanged();
                }
                progressDialog.cancel();
                // Only a refused connection gets a toast; other failures just close the dialog.
                if (response.code == ServerResponse.CODE_CONNECTION_REFUSED) {
                    Toast.makeText(
                            App.getContext(),
                            App.getContext().getString(
                                    R.string.connection_refused_toast_text,
                                    App.getContext().getString(R.string.sync_connection_error)
                            ),
                            Toast.LENGTH_LONG
                    ).show();
                }
                return;
            }
            // On success the first item is selected, checks are cleared, the dialog closes and its
            // message returns to the generic loading text for later use.
            selectFirstItem();
            uncheckAllAds();
            progressDialog.cancel();
            progressDialog.setMessage(App.getContext().getResources().getString(R.string.activity_load_msg));

            // From now on, pressing back while this dialog shows finishes the activity. Returning
            // false leaves the key for normal handling as well.
            progressDialog.setOnKeyListener(
                    new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                                weakMainActivity.get().finish();
                            }
                            return false;
                        }
                    }
            );
            // The spinner is rebuilt because the sync may have added or removed notepads.
            initNotepadsSpinner();
        }

        /**
         * Обновление всех объявлений
         */
        private boolean refreshAdsList() {
            // Reports success only when `NotepadUtils.updateNotepad` does.
            boolean result = NotepadUtils.updateNotepad();
            return result;
        }

        @Override
        public String toString() {
            return "SyncNotepadsTask{" +
                    "response=" + response +
                    '}';
        }
    }

    /**
     * Таск проверки пользователя на залогированность
     */
    private class CheckUserLoggedTask extends CheckUserLoggedWithProgressDialog {
        /**
         * Hands the inherited `loadingProgress` view and this fragment to the base login-check
         * task.
         */
        private CheckUserLoggedTask() {
            super(loadingProgress, NotepadFragment.this);
        }

        @Override
        protected void onPostExecute(ServerResponse response) {
            if (TasksUtils.testPreAndPostCantRun(NotepadFragment.this)) {
                return;
            }
            progressBar.setVisibility(View.GONE);
            // Not logged in opens the login screen with request code 1. A refused connection shows
            // a short toast. Both stop here without reloading.
            if (ServerResponse.CODE_NOT_LOGGED == response.code) {
                weakMainActivity.get().startActivityForResult(
                        new Intent(weakMainActivity.get(), LoginActivity.class),
                        1
                );
                return;
            } else if (response.code == ServerResponse.CODE_CONNECTION_REFUSED) {
                Toast.makeText(
                        App.getContext(),
                        App.getContext().getString(
                                R.string.connection_refused_toast_text,
                                App.getContext().getString(R.string.sync_connection_error)
                        ),
                        Toast.LENGTH_SHORT
                ).show();
                return;
            }
            // Any other response, including success, reloads the page, which also runs the
            // auto-sync check in `initPage`.
            initPage();
        }
    }
}
