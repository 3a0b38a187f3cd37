/*
 * Base for the app's screens, linking each fragment to its MainActivity host, its action bars and
 * its background work. onCreate keeps the activity weakly, along with its title and progress
 * dialog, and restores the home button resources; the final onCreateView gets the subclass's root
 * view, wires the top and bottom action bars, picks a loading indicator and only then calls
 * initFragment. Action bar clicks and menu items either start the filter, info or settings screens
 * or ask the activity to slide or refresh. Receivers collected in receivers are unregistered in
 * onStop, tasks are closed on detach and root-view drawables are released on destroy.
 */
package ru.melsatix.android.controller.fragments;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.controller.activities.AppInfoActivity;
import ru.melsatix.android.controller.activities.MainActivity;
import ru.melsatix.android.controller.activities.SettingsActivity;
import ru.melsatix.android.controller.activities.ads.saved.NotepadActivity;
import ru.melsatix.android.controller.activities.ads.saved.NotepadFiltersActivity;
import ru.melsatix.android.controller.activities.ads.show.AdPageActivity;
import ru.melsatix.android.controller.activities.ads.show.AdsDeskActivity;
import ru.melsatix.android.controller.activities.ads.show.AdsFiltersActivity;
import ru.melsatix.android.controller.fragments.ads.create.BaseCreateAdFragment;
import ru.melsatix.android.model.Report;
import ru.melsatix.android.model.Rubric;
import ru.melsatix.android.model.utils.TasksUtils;
import ru.melsatix.android.view.actionbar.ActionbarLayout;
import ru.melsatix.android.view.actionbar.BottomActionBarLayout;

public abstract class MainFragment extends Fragment {

    /**
     * One shared static instance; every view that uses it gets the same params object.
     */
    public static final LinearLayout.LayoutParams W_MATCH_H_MATCH = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

    /**
     * Held weakly so the fragment does not keep the activity alive; callers that check get() for
     * null skip their work once it is gone.
     */
    public WeakReference<MainActivity> weakMainActivity;

    protected String title = "";
    /**
     * Made synchronized in onCreate, and closed as a group by TasksUtils.closeTasksList in
     * onDetach.
     */
    protected Set<AsyncTask> tasks;
    protected View mainView;
    protected Handler handler = new Handler();
    /**
     * Every receiver registered in onStart, by this class or by subclasses, is listed here so
     * onStop can unregister it.
     */
    protected ArrayList<BroadcastReceiver> receivers;
    protected ProgressBar loadingProgress;
    protected ProgressDialog progressDialog;
    protected ActionbarLayout actionbarLayout;

    /**
     * -1 means unset; a home item is added only when both this and homeIdResource are set.
     */
    private int homeImageResource = -1;
    private int homeIdResource = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The cast requires the host to be a MainActivity, and throws ClassCastException
        // otherwise.
        weakMainActivity = new WeakReference<>(((MainActivity) getActivity()));
        title = getActivity().getTitle().toString();
        receivers = new ArrayList<>();
        tasks = Collections.synchronizedSet(new HashSet<AsyncTask>());
        if (weakMainActivity.get() != null) {
            progressDialog = weakMainActivity.get().getProgressDialog();
            progressDialog.setCanceledOnTouchOutside(false);
        }
        // Restores the home item resources so a re-created action bar shows the same home button.
        if (savedInstanceState != null) {
            homeIdResource = savedInstanceState.getInt("home-id");
            homeImageResource = savedInstanceState.getInt("home-image");
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mainView = getMainView(inflater, container);

        // With no activity, the action bars are not wired and initFragment is not called, so
        // subclass fields stay unset.
        if (weakMainActivity.get() == null) return mainView;

        BottomActionBarLayout bottomActionBar = mainView.findViewById(R.id.bottom_actionbar);
        actionbarLayout = mainView.findViewById(R.id.actionbar);
        if (bottomActionBar != null) {
            bottomActionBar.setFragment(this);
        }
        if (actionbarLayout != null) {
            actionbarLayout.setFragment(this);
            onActionBarCreated(actionbarLayout, bottomActionBar);
            // Starts with the activity title; BaseTabsFragment replaces it with the selected tab's
            // title because initFragment runs afterwards.
            setFragmentTitle(weakMainActivity.get().getTitle().toString());
        }

        // Only fills in a default when setLoadingProgress has not already supplied one; without an
        // action bar a detached ProgressBar keeps loadingProgress non-null.
        if (loadingProgress == null) {
            loadingProgress = actionbarLayout == null ? new ProgressBar(getContext()) : actionbarLayout.findViewById(R.id.actionbar_loading_progress);
        }
        initFragment(inflater, savedInstanceState);

        return mainView;
    }

    protected abstract View getMainView(LayoutInflater inflater, ViewGroup container);

    protected void onActionBarCreated(ActionbarLayout actionbarLayout, BottomActionBarLayout bottomLayout) {
        if (homeImageResource != -1 && homeIdResource != -1) {
            actionbarLayout.addHomeItem(homeImageResource, homeIdResource);
        }
    }

    protected abstract void initFragment(LayoutInflater inflater, Bundle savedInstanceState);

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A null item is reported as handled.
        if (item == null) return true;
        Intent startIntent;
        int itemId = item.getItemId();
        if (itemId == R.id.option_menu_search) {
            Rubric rubric = weakMainActivity.get().getIntent().getParcelableExtra(App.getContext().getString(R.string.rubric_extra_name));
            if (rubric != null) rubric.setHasChildren(false);
            if (weakMainActivity.get() instanceof AdsDeskActivity || weakMainActivity.get() instanceof AdPageActivity) {
                // In this path, saved filters are cleared only when the host is the ads desk or an
                // ad page; commit() writes synchronously, so the clear finishes before the filter
                // screen starts.
                getContext().getSharedPreferences("shared_filters", Context.MODE_PRIVATE).edit().clear().commit();
            }
            // FLAG_ACTIVITY_NEW_TASK is needed because the start goes through the application
            // context and not an activity.
            startIntent = new Intent(App.getContext(), AdsFiltersActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putParcelableArrayListExtra(getContext().getString(R.string.filters_extra_name),
                            weakMainActivity.get().getIntent().getParcelableArrayListExtra(App.getContext().getString(R.string.filters_extra_name)))
                    .putExtra(App.getContext().getString(R.string.rubric_extra_name), (Parcelable) rubric);
            App.getContext().startActivity(startIntent);
            return true;
        } else if (itemId == R.id.option_menu_about) {
            startIntent = new Intent(App.getContext(), AppInfoActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            App.getContext().startActivity(startIntent);
            return true;
        } else if (itemId == R.id.option_menu_settings) {
            startIntent = new Intent(App.getContext(), SettingsActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            App.getContext().startActivity(startIntent);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Relies on actionbarLayout, which onCreateView sets only when the layout has an actionbar
     * view.
     */
    protected void setFragmentTitle(String title) {
        actionbarLayout.setTitle(title);
    }

    /**
     * The title and the home buttons both ask the activity to slide its fragments, and log an
     * analytics event naming which one opened the menu.
     */
    public void onActionItemClick(View actionBarItem) {
        if (actionBarItem == null) return;
        Intent startIntent;
        int id = actionBarItem.getId();
        if (id == R.id.actionbar_title) {
            if (weakMainActivity.get() != null) {
                weakMainActivity.get().slideFragments(actionbarLayout.getHomeButton());
            }
            Report.sendAnalyticsEvent("MainMenu", "Open", "Title");
        } else if (id == R.id.actionbar_item_home_left || id == R.id.actionbar_item_home_right) {
            if (weakMainActivity.get() != null) {
                weakMainActivity.get().slideFragments(actionBarItem);
            }
            Report.sendAnalyticsEvent("MainMenu", "Open", "HomeButton");
        } else if (id == R.id.actionbar_item_search) {
            Rubric rubric = weakMainActivity.get().getIntent().getParcelableExtra(App.getContext().getString(R.string.rubric_extra_name));
            if (rubric != null) rubric.setHasChildren(false);
            // Here the clear happens only when the host is neither the ads desk nor an ad page,
            // the reverse of the options menu path.
            if (!(weakMainActivity.get() instanceof AdsDeskActivity) && !(weakMainActivity.get() instanceof AdPageActivity)) {
                getContext().getSharedPreferences("shared_filters", Context.MODE_PRIVATE).edit().clear().commit();
            }
            // A notepad host opens the notepad filter screen, and any other host opens the ads
            // filter screen.
            startIntent = new Intent(App.getContext(), weakMainActivity.get() instanceof NotepadActivity ? NotepadFiltersActivity.class : AdsFiltersActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putParcelableArrayListExtra(getContext().getString(R.string.filters_extra_name),
                            weakMainActivity.get().getIntent().getParcelableArrayListExtra(App.getContext().getString(R.string.filters_extra_name)))
                    .putExtra(App.getContext().getString(R.string.rubric_extra_name), (Parcelable) rubric);
            App.getContext().startActivity(startIntent);
        } else if (id == R.id.actionbar_item_refresh) {
            if (weakMainActivity.get() != null) {
                weakMainActivity.get().refresh();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The listener is a final field, so each start registers the same instance and then lists
        // it for onStop.
        App.getContext().registerReceiver(addFilterListener, new IntentFilter(App.getContext().getString(R.string.intent_filter_add_new_filter)));
        receivers.add(addFilterListener);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("home-id", homeIdResource);
        outState.putInt("home-image", homeImageResource);
    }

    /**
     * Фильтрация - добавление нового фильтра
     */
    private final BroadcastReceiver addFilterListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Skips the update once the fragment is detached from its activity.
            if (isDetached()) return;
            setClearFiltersButtonVisibility(View.VISIBLE);
        }
    };

    @Override
    public void onStop() {
        super.onStop();
        // For BaseCreateAdFragment, receivers are neither unregistered nor cleared here.
        if (this instanceof BaseCreateAdFragment) return;
        if (receivers == null || receivers.isEmpty()) return;
        for (BroadcastReceiver receiver : receivers) {
            // Tries the application context first and falls back to the fragment's context; both
            // failures are swallowed so one receiver cannot stop the loop.
            try {
                App.getContext().unregisterReceiver(receiver);
            } catch (Exception ignored) {
                try {
                    getContext().unregisterReceiver(receiver);
                } catch (Exception ignored2) {
                }
            }
        }
        // Emptied so the next onStart starts a fresh list and does not unregister a receiver
        // twice.
        receivers.clear();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        TasksUtils.closeTasksList(tasks);
    }

    protected void setClearFiltersButtonVisibility(int visibility) {
        if (weakMainActivity.get() == null) return;
        ImageButton btnClearFilters = weakMainActivity.get().findViewById(R.id.actionbar_item_clear_search);
        if (btnClearFilters == null) return;
        btnClearFilters.setVisibility(visibility);
    }

    public void setHomeImageResource(int homeImageResource) {
        this.homeImageResource = homeImageResource;
    }

    public void setHomeIdResource(int homeIdResource) {
        this.homeIdResource = homeIdResource;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the two root views are handled, since unbindDrawables does not walk their children.
        unbindDrawables(mainView);
        unbindDrawables(actionbarLayout);
        System.gc();
    }

    /**
     * Each step has its own try, so a failure while clearing the background does not skip the
     * image step, and any Throwable is dropped.
     */
    private static void unbindDrawables(View view) {
        if (view == null) return;
        try {
            if (view.getBackground() != null) {
                view.getBackground().setCallback(null);
                // View.setBackground exists only from API 16, so older versions keep the
                // background and lose only its callback.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    view.setBackground(null);
                }
            }
        } catch (Throwable ignored) {
        }
        try {
            if (view instanceof ImageView) {
                view.destroyDrawingCache();
                ((ImageView) view).setImageBitmap(null);
                ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap().recycle();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Must be called before onCreateView to replace the default indicator that it would choose.
     */
    public void setLoadingProgress(ProgressBar loadingProgress) {
        this.loadingProgress = loadingProgress;
    }

    @Override
    public String toString() {
        return "MainFragment{" +
                "homeImageResource=" + homeImageResource +
                ", homeIdResource=" + homeIdResource +
                '}';
    }

}
