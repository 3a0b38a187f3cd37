/*
 * An abstract base activity that lays out a side menu and a content area, choosing the layout from
 * screen size and orientation. On large landscape screens the menu stays pinned and the content is
 * offset by the menu width, optionally split into two content columns. Elsewhere the menu is
 * hidden and slides in by a translate animation, with a screenshot of the content shown beside it.
 * Subclasses call the three-argument onCreate with their content fragment. The public flags
 * menuOpen, contentLeftOpen, contentRightOpen and threeColumnsPage record which panel is visible;
 * the toggle and slide methods update them and read them to pick the next animation, and the
 * error-page methods read them to pick action bar icons.
 */
package ru.melsatix.android.controller.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Parcelable;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.yandex.metrica.YandexMetrica;

import java.util.ArrayList;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.controller.activities.ads.create.CreateNewAdActivity;
import ru.melsatix.android.controller.activities.ads.show.AdPageActivity;
import ru.melsatix.android.controller.activities.ads.show.AdsDeskActivity;
import ru.melsatix.android.controller.activities.ads.show.AdsFiltersActivity;
import ru.melsatix.android.controller.activities.rubricator.SubrubricsListActivity;
import ru.melsatix.android.controller.fragments.MainFragment;
import ru.melsatix.android.controller.fragments.MainMenuFragment;
import ru.melsatix.android.controller.fragments.error.BaseErrorPage;
import ru.melsatix.android.controller.fragments.info.RightContentEmptyFragment;
import ru.melsatix.android.model.Report;
import ru.melsatix.android.model.Rubric;
import ru.melsatix.android.model.ads.Ad;
import ru.melsatix.android.model.utils.DatabaseUtils;
import ru.melsatix.android.model.utils.NotepadUtils;
import ru.melsatix.android.model.utils.ViewUtils;
import ru.melsatix.android.view.ResizeAnimation;
import ru.melsatix.android.view.content.BaseContentView;

/**
 * Базовая активити с боковым меню и областью контента
 */
public abstract class MainActivity extends FragmentActivity {

    /**
     * Fragment tags. After recreation, onCreate finds contentFragment again by
     * CONTENT_FRAGMENT_NAME, and on pages that are not three-column it finds and removes a
     * leftover right-column fragment by RIGHT_CONTENT_FRAGMENT_NAME.
     */
    public static final String CONTENT_FRAGMENT_NAME = "content";
    private static final String MENU_FRAGMENT_NAME = "menu";
    private static final String ERROR_FRAGMENT_NAME = "error-fragment";
    public static final String RIGHT_CONTENT_FRAGMENT_NAME = "content-right-slide";

    /**
     * Container ids inside layout_main_activity; the content and menu fragments are placed into
     * these by replace().
     */
    public static final int CONTENT_LAYOUT_ID = R.id.content;
    public static final int RIGHT_CONTENT_LAYOUT_ID = R.id.content_right;
    private static final int MENU_LAYOUT_ID = R.id.menu;

    /**
     * Request codes for startActivityForResult; onActivityResult branches on the value alone, so
     * each code must be distinct.
     */
    public static final int REQUEST_CODE_SELECT_RUBRIC = 2;
    public static final int REQUEST_CODE_VOICE_RECOGNITION = 3;
    public static final int REQUEST_CODE_SELECT_FILE = 4;
    public static final int REQUEST_CODE_CAMERA_PIC = 5;
    public static final int REQUEST_CODE_SHARED_IMAGE = 6;
    public static final int REQUEST_CODE_LOGIN_PAGE_FOR_ADD_TO_NOTEPAD = 7;
    public static final int REQUEST_CODE_LOGIN_PAGE_FOR_HIDE_AD = 8;
    public static final int REQUEST_CODE_LOGIN_PAGE_FOR_CREATE_AD = 9;
    public static final int REQUEST_CODE_SAVE_AD = 88;
    public static final int REQUEST_CODE_ONLINEVIDEO = 77;
    public static final int REQUEST_CODE_LOGIN_PAGE = 1;
    /**
     * onActivityResult returns early on any result other than RESULT_OK, so a result of
     * RESULT_ERROR is ignored there.
     */
    public static final int RESULT_ERROR = 99;
    /**
     * Set to true on this activity's own intent when a chosen rubric has children and the
     * subrubric list is opened for a further choice.
     */
    public static final String EXTRA_NAME_FROM_ACTIVITY_RESULT = "fromActivityResult";

    /**
     * Panel-state flags. menuOpen starts true, onCreate sets it false on the small-screen path,
     * and onResume closes the menu whenever it is still true.
     */
    public boolean threeColumnsPage; // признак трехколоночной страницы
    public boolean menuOpen = true; // признак того что сейчас открыто меню
    public boolean contentLeftOpen = false; // признак того что открыта леваая часть контента
    public boolean contentRightOpen = false; // признак того что открыта правая часть контента
    /**
     * slideFragments returns at once while this is false. Nothing in this class sets it, but it is
     * public and the activity is passed to each ResizeAnimation.
     */
    public boolean animationCanRun = true; // проверка на вхождение в анимацию двух сайдов контента
    private static final int ANIMATION_DURATION = 400;
    private ProgressDialog progressDialog;
    /**
     * Holds a screenshot of the content shown beside the open menu on small screens, and touching
     * it closes the menu. It is assigned only on the small-screen path, so it stays null on large
     * landscape screens; unbindDrawables accepts null.
     */
    private ImageView contentPartView; // изображение меню при сдвиге
    protected MainFragment contentFragment; // фрагмент с основным содержимым
    public BaseContentView contentView; // левая часть экрана с контентом
    /**
     * Assigned only in initThreeColumnsContentView, so it is null unless the three-column layout
     * was built.
     */
    public BaseContentView contentRightView; // правая часть контента на трехколоночной вью
    private FrameLayout contentSideView; // фрейм с контентом
    LinearLayout menuView; // фрейм с меню
    /**
     * Built by initMainMenuAnimation only on the small-screen path. toggleMenu returns before
     * using them on large landscape screens, so they are set whenever they are started.
     */
    private Animation showMenuAnimation;
    private Animation closeMenuAnimation;

    protected MainActivity() {
    }

    /**
     * Subclasses call this instead of the framework onCreate, passing the initial content fragment
     * (which may be null) and whether the page wants three columns. requestWindowFeature must run
     * before setContentView, because window features cannot be requested once content is added.
     */
    protected void onCreate(Bundle savedInstanceState, MainFragment contentFragment, boolean threeColumnsPage) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_main_activity);
        // Creates the shared dialog up front, so onStop's cancel and later callers use the same
        // instance.
        getProgressDialog();

        menuView = (LinearLayout) findViewById(MENU_LAYOUT_ID);
        ViewUtils.fixBackgroundRepeat(menuView);
        contentView = (BaseContentView) findViewById(CONTENT_LAYOUT_ID);
        contentSideView = (FrameLayout) findViewById(R.id.content_layout);

        if (ActivityShowHelper.isXlargeOrLargeLandscape() && (contentSideView != null)) {
            // для экранов большого размера в горизонтальной ориентации
            final int menuWidth = ActivityShowHelper.getMenuWidth();

            // The height of -1 is MATCH_PARENT, so the menu spans the full height at the computed
            // width.
            FrameLayout.LayoutParams menuFrameLayoutParams = new FrameLayout.LayoutParams(menuWidth, -1);
            menuView.setLayoutParams(menuFrameLayoutParams);
            menuOpen = true;
            // Three columns are built only when the page asks for them and the device is also in
            // landscape. Otherwise the content is simply shifted right by the menu width. The
            // threeColumnsPage field becomes true only inside initThreeColumnsContentView, so a
            // three-column request in portrait leaves it false.
            if (threeColumnsPage && ActivityShowHelper.isLandscape()) {
                initThreeColumnsContentView();
            } else {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) contentSideView.getLayoutParams();
                layoutParams.leftMargin = menuWidth;
                contentSideView.requestLayout();
            }
        } else {
            // для экранов меньшего размера и/или в вертикальной ориентации
            menuView.setLayoutParams(new FrameLayout.LayoutParams(ActivityShowHelper.getMenuWidth(), -1));
            // The menu starts hidden here; this also keeps onResume from toggling it.
            menuOpen = false;
            contentPartView = (ImageView) findViewById(R.id.content_part);
            // The listener returns true for every event, so touches on the screenshot strip never
            // reach views underneath. Only ACTION_DOWN acts: since menuOpen is true while the
            // strip is visible, toggleMenu starts the closing animation.
            contentPartView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        toggleMenu(true);
                    }
                    return true;
                }
            });

            // The strip is getContentPartWidth wide and pinned to the right edge, with a left
            // margin of the menu width.
            FrameLayout.LayoutParams contentFrameLayoutParams = new FrameLayout.LayoutParams(ActivityShowHelper.getContentPartWidth(), FrameLayout.LayoutParams.WRAP_CONTENT);
            contentFrameLayoutParams.setMargins(ActivityShowHelper.getMenuWidth(), 0, 0, 0);
            // Gravity.END exists only from API 14, so older versions use RIGHT, which gives the
            // same result in left-to-right layouts.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                contentFrameLayoutParams.gravity = Gravity.RIGHT;
            } else {
                contentFrameLayoutParams.gravity = Gravity.END;
            }

            contentPartView.setLayoutParams(contentFrameLayoutParams);
            initMainMenuAnimation();
            // With no content fragment there is nothing to slide back to, so only the menu is
            // shown. menuOpen stays false.
            if (contentFragment == null) {
                contentView.setVisibility(View.GONE);
                menuView.setVisibility(View.VISIBLE);
                contentPartView.setVisibility(View.GONE);
            }
        }

        Fragment menuFragment = new MainMenuFragment();

        // On a restore the FragmentManager re-adds saved fragments itself, so adding them again
        // would duplicate them. In that case the content fragment is only looked up again by its
        // tag.
        if (savedInstanceState == null) {
            this.contentFragment = contentFragment;

            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction().replace(MENU_LAYOUT_ID, menuFragment, MENU_FRAGMENT_NAME);

            // Home icon selection: phones and portrait screens get the home icon, and large
            // landscape pages that are not three-column get a slide-left arrow. Three-column pages
            // get a slide-right arrow only when contentLeftOpen was set by
            // initThreeColumnsContentView; otherwise the fragment's own icon is kept.
            if (contentFragment != null) {
                // задаем иконку для actionbar в зависимости от ширины экрана и открыт ли слив с менюшкой
                if (!ActivityShowHelper.isXlargeOrLargeLandscape()) {
                    contentFragment.setHomeImageResource(R.drawable.ic_actionbar_home);
                    contentFragment.setHomeIdResource(R.id.actionbar_item_home_left);
                } else if (!threeColumnsPage) {
                    contentFragment.setHomeImageResource(R.drawable.ic_actionbar_slide_left);
                    contentFragment.setHomeIdResource(R.id.actionbar_item_home_left);
                } else if (contentLeftOpen) {
                    contentFragment.setHomeImageResource(R.drawable.ic_actionbar_slide_right);
                    contentFragment.setHomeIdResource(R.id.actionbar_item_home_left);
                }
                fragmentTransaction.replace(CONTENT_LAYOUT_ID, contentFragment, CONTENT_FRAGMENT_NAME);
            }

            // убираем второй фрагмент контента, если страница не трехколоночная
            Fragment contentRightFragment = fragmentManager.findFragmentByTag(RIGHT_CONTENT_FRAGMENT_NAME);
            // A right-column fragment can remain from an earlier state of the activity. It is
            // removed so it does not show on a page laid out with fewer columns.
            if ((contentRightFragment != null) && !threeColumnsPage) {
                fragmentTransaction.remove(contentRightFragment);
            }
            fragmentTransaction.commit();
        } else {
            this.contentFragment = (MainFragment) getSupportFragmentManager().findFragmentByTag(CONTENT_FRAGMENT_NAME);
        }
    }


    /**
     * Adding the transaction to the back stack lets Back restore the previous fragment.
     * commitAllowingStateLoss lets the swap run even after the state is saved, at the cost that
     * the change may be missing after a restore. The fade transition is applied only from API 11.
     */
    protected void replaceContentFragment(int fragmentLayout, MainFragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(fragmentLayout, fragment);
        fragmentTransaction.addToBackStack(null);
        if (Build.VERSION.SDK_INT >= 11) fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    protected void onStart() {
        final String name = this.getClass().getName();
        Report.sendAnalyticsEvent("select_content", "Activity", "start", "start MainActivity");
        Log.d("CMLT MainActivity", "Start Activity: " + name);
        super.onStart();
    }

    /**
     * Returning to the activity always shows the content: an open menu is closed without
     * animation. On large landscape screens toggleMenu returns at once, so the pinned menu stays.
     * overridePendingTransition(0, 0) suppresses the window transition animation.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // The analytics session is resumed here and paused in onPause, on API 14 and above
            // only.
            YandexMetrica.resumeSession(this);
        }
        if (menuOpen) toggleMenu(false);
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            YandexMetrica.pauseSession(this);
        }
        overridePendingTransition(0, 0);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels the loading dialog so it is not left attached to a stopped window.
        if (progressDialog != null) progressDialog.cancel();
        // Releases the screenshot bitmap while the activity is not visible; the next menu opening
        // takes a fresh one.
        unbindDrawables(contentPartView);
        Report.sendAnalyticsEvent("select_content", "Activity", "stop", "stop MainActivity");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Debug.stopMethodTracing();
        // Detaches drawables from each view tree so they no longer hold the views. System.gc is
        // only a hint to the runtime.
        unbindDrawables(contentView);
        unbindDrawables(contentPartView);
        unbindDrawables(contentRightView);
        unbindDrawables(contentSideView);
        System.gc();
    }

    /**
     * Works recursively. It clears the background drawable's callback so the drawable no longer
     * references the view. An ImageView is a leaf and returns early. Other view groups recurse
     * into every child and then remove the children. AdapterView is skipped because its
     * removeAllViews throws. Each step has its own try, so a failure skips only that step.
     */
    private static void unbindDrawables(View view) {
        if (view == null) return;

        try {
            if (view.getBackground() != null) {
                view.getBackground().setCallback(null);
                // View.setBackground requires API 16; on older versions only the callback is
                // cleared.
                if (Build.VERSION.SDK_INT >= 16) view.setBackground(null);
            }
        } catch (Throwable ignored) {
        }
        try {
            if (view instanceof ImageView) {
                view.destroyDrawingCache();
                ((ImageView) view).setImageBitmap(null);
                ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap().recycle();
                return;
            }
        } catch (Throwable ignored) {
        }
        try {
            if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
                int childCount = ((ViewGroup) view).getChildCount();
                for (int index = 0; index < childCount; index++) {
                    unbindDrawables(((ViewGroup) view).getChildAt(index));
                }
                ((ViewGroup) view).removeAllViews();
                view.destroyDrawingCache();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Opens the filters screen in place of the system search. On the ad list and ad page, the
     * stored filters in the "shared_filters" preferences are cleared first. The filters list and
     * rubric from the current intent are passed along. FLAG_ACTIVITY_NEW_TASK is required because
     * the start goes through the application context, not this activity. Returning false means no
     * system search UI is shown.
     */
    @Override
    public boolean onSearchRequested() {
        // на страницах объявлений очищаем сохраненные фильтры
        if ((this instanceof AdsDeskActivity) || (this instanceof AdPageActivity)) {
            App.getContext().getSharedPreferences("shared_filters", Context.MODE_PRIVATE).edit().clear().commit();
        }

        Intent intent = new Intent(App.getContext(), AdsFiltersActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putParcelableArrayListExtra(
                        App.getContext().getString(R.string.filters_extra_name),
                        getIntent().getParcelableArrayListExtra(
                                App.getContext().getString(R.string.filters_extra_name)));

        try {
            // передаем рубрику из фильтров (может прийти в формате рубрики или Bundle)
            Parcelable rubric = getIntent().getParcelableExtra(App.getContext().getString(R.string.rubric_extra_name));
            if (rubric != null) {
                if (rubric instanceof Bundle) {
                    intent.putExtra(App.getContext().getString(R.string.rubric_extra_name), (Bundle) rubric);
                } else if (rubric instanceof Rubric) {
                    // для остальных случаев Rubric
                    intent.putExtra(App.getContext().getString(R.string.rubric_extra_name), rubric);
                }
            }

        } catch (Exception ignored) {
        }

        App.getContext().startActivity(intent);
        return false;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Results other than OK are ignored, except a cancelled plain login or a cancelled login
        // for creating an ad, which finish this activity. For example, a cancelled
        // REQUEST_CODE_LOGIN_PAGE_FOR_HIDE_AD just returns and the activity stays.
        if (resultCode != RESULT_OK) {
            if ((requestCode == REQUEST_CODE_LOGIN_PAGE || requestCode == REQUEST_CODE_LOGIN_PAGE_FOR_CREATE_AD) && (resultCode == RESULT_CANCELED)) {
                finish();
            }
            return;
        }

        // Every branch below, including the create-ad one, runs only if a result intent came back.
        if (intent == null) return;
        try {
            Ad ad;
            // After a login for creating an ad, the creation screen is started and this activity
            // is finished, so Back does not return to it.
            if (requestCode == REQUEST_CODE_LOGIN_PAGE_FOR_CREATE_AD) {
                // переходим к созданию нового объявления
                Intent goToCreateNewAd = new Intent().setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                App.getContext().startActivity(goToCreateNewAd.setClass(App.getContext(), CreateNewAdActivity.class));
                finish();
                return;
            } else if (requestCode == REQUEST_CODE_LOGIN_PAGE_FOR_ADD_TO_NOTEPAD) {
                // после авторизации добавляем объявление в блокнот
                ad = (Ad) intent.getSerializableExtra(App.getContext().getString(R.string.data_extra_name));
                DatabaseUtils.addNewAdToDatabase(ad);
                NotepadUtils.addAdToNotepad(ad, this, null);
                refresh();
                return;
            } else if (requestCode == REQUEST_CODE_LOGIN_PAGE_FOR_HIDE_AD) {
                // после авторизации скрываем объявление
                ad = (Ad) intent.getSerializableExtra(App.getContext().getString(R.string.data_extra_name));
                // The hidden flag is set before saving, so the stored copy is already marked
                // hidden.
                ad.hidden = true;
                DatabaseUtils.addNewAdToDatabase(ad);
                NotepadUtils.hideAd(ad, true, null, null);
                refresh();
                return;
            } else if ((requestCode == REQUEST_CODE_SELECT_RUBRIC) && ((Rubric) intent.getParcelableExtra(App.getContext().getString(R.string.rubric_extra_name))).hasChildren) {
                // если выбрали рубрику, у которой есть подрубрики - переходим дальше на список рубрик
                startActivityForResult(intent.setClass(this, SubrubricsListActivity.class).putExtra(App.getContext().getString(R.string.extra_name_for_result), true), REQUEST_CODE_SELECT_RUBRIC);
                // отмечаем в интенте, что пришли из результата активити
                getIntent().putExtra(EXTRA_NAME_FROM_ACTIVITY_RESULT, true);
                return;
            } else if (requestCode == REQUEST_CODE_VOICE_RECOGNITION) {
                // Only the first recognition match is used. It goes into the search field if one
                // is on screen and is saved as "query" in the "shared_filters" preferences; commit
                // writes synchronously.
                ArrayList<String> matches = intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                if (matches != null && !matches.isEmpty()) {
                    EditText searchView = (EditText) findViewById(R.id.searchbar_edit);
                    if (searchView != null) searchView.setText(matches.get(0));
                    SharedPreferences.Editor editor = App.getContext().getSharedPreferences("shared_filters", Context.MODE_PRIVATE).edit();
                    editor.putString("query", matches.get(0));
                    editor.commit();
                }
            }
            // сохраняем полученные экстры в текущий интент
            if (intent.getExtras() != null) getIntent().putExtras(intent.getExtras());
            if (intent.getData() != null) getIntent().setData(intent.getData());

        } catch (ClassCastException ignored) {
        } catch (NullPointerException ignored) {
        } catch (IllegalStateException e) {
        }
    }

    @Override
    public void onBackPressed() {
        // на телефонах скрываем меню по нажатию на back
        if (menuOpen && !ActivityShowHelper.isXlargeOrLargeLandscape()) {
            toggleMenu(true);
        } else {
            try {
                super.onBackPressed();
            } catch (IllegalStateException e) {
                Report.sendExceptionReport(e);
            }
        }
    }

    /**
     * Creates a single spinner dialog on first call and returns the same instance afterwards. The
     * Back key finishes the activity as well as the dialog; the listener returns false, so the
     * dialog's own key handling still runs.
     */
    public ProgressDialog getProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(App.getContext().getResources().getString(R.string.activity_load_msg));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                        finish();
                    }
                    return false;
                }
            });
        }
        return progressDialog;
    }


    /**
     * Both animations move contentView horizontally by the screen width minus the content-part
     * width. For example, with a width of 720 and a part of 120, show goes from 0 to 600 and close
     * goes from 600 to 0. menuOpen changes only in the end callbacks, so a tap during an animation
     * still sees the old state.
     */
    void initMainMenuAnimation() {
        // анимация смещения экрана
        showMenuAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, ActivityShowHelper.getMetrics().widthPixels - ActivityShowHelper.getContentPartWidth(),
                Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, 0);

        showMenuAnimation.setDuration(ANIMATION_DURATION);
        showMenuAnimation.setFillAfter(false);
        showMenuAnimation.setFillBefore(false);

        showMenuAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // At the start of opening, the content gets a left margin equal to the shift, the
                // content is hidden, the menu is shown, and the screenshot strip is filled by
                // setContentPartImage.
                ViewGroup.MarginLayoutParams marginLayoutParams = new ViewGroup.MarginLayoutParams(contentView.getLayoutParams());
                marginLayoutParams.setMargins(ActivityShowHelper.getMetrics().widthPixels - ActivityShowHelper.getContentPartWidth(), 0, 0, 0);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(marginLayoutParams);
                contentView.setLayoutParams(lp);
                contentView.setVisibility(View.GONE);
                menuView.setVisibility(View.VISIBLE);
                setContentPartImage();
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // At the end of opening, the margin is reset to 0 and the menu is marked open.
                menuOpen = true;
                ViewGroup.MarginLayoutParams marginLayoutParams = new ViewGroup.MarginLayoutParams(contentView.getLayoutParams());
                marginLayoutParams.setMargins(0, 0, 0, 0);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(marginLayoutParams);
                contentView.setLayoutParams(lp);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        closeMenuAnimation = new TranslateAnimation(Animation.ABSOLUTE, ActivityShowHelper.getMetrics().widthPixels - ActivityShowHelper.getContentPartWidth(),
                Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, 0);

        closeMenuAnimation.setDuration(ANIMATION_DURATION);
        // Fill before and after keep the closing offset applied at both ends of the animation,
        // unlike the opening animation.
        closeMenuAnimation.setFillAfter(true);
        closeMenuAnimation.setFillBefore(true);

        closeMenuAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                contentView.setVisibility(View.VISIBLE);

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // At the end of closing, the menu is hidden, the flag is cleared, and the
                // screenshot bitmap is released.
                menuView.setVisibility(View.GONE);
                menuOpen = false;
                unbindDrawables(contentPartView);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * для больших и экстра больших экранов используем три колонки
     */
    private void initThreeColumnsContentView() {
        // файн тюнинг левых сайдов
        final int contentLeftWidth = ActivityShowHelper.getContentLeftWidth();
        // The left column is fixed at getContentLeftWidth. The whole content side is offset by
        // getContentPartWidth instead of the menu width.
        FrameLayout.LayoutParams contentRightSideViewLayoutParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
        contentRightSideViewLayoutParams.width = contentLeftWidth;
        contentView.requestLayout();
        FrameLayout.LayoutParams contentSideViewLayoutParams = (FrameLayout.LayoutParams) contentSideView.getLayoutParams();
        contentSideViewLayoutParams.leftMargin = ActivityShowHelper.getContentPartWidth();

        // файн тюнинг правого сайда
        contentRightView = (BaseContentView) findViewById(R.id.content_right_side);
        FrameLayout.LayoutParams contentRightViewLayoutParams = (FrameLayout.LayoutParams) contentRightView.getLayoutParams();
        contentRightViewLayoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
        // The right column starts where the left column ends, minus the gradient width, so the two
        // overlap by that gradient. For example, with a left width of 500 and a gradient of 20,
        // the right column starts at 480.
        contentRightViewLayoutParams.leftMargin = contentLeftWidth - ActivityShowHelper.getGradientBetweenColumnsWidth();

        contentRightView.setVisibility(View.VISIBLE);
        contentRightView.requestLayout();
        // The initial three-column state has the left column open, with both the menu and the
        // right column closed.
        threeColumnsPage = true;
        menuOpen = false;
        contentLeftOpen = true;
        contentRightOpen = false;
    }

    /**
     * Does nothing on large landscape screens, where the menu is pinned. With animation, the
     * direction is chosen from menuOpen and the listeners update the flags when it ends. Without
     * animation, visibility is swapped and the flag flips immediately.
     */
    public void toggleMenu(boolean needAnimate) {
        if (ActivityShowHelper.isXlargeOrLargeLandscape()) return;
        // закрываем клавиатуру, чтобы она не оставалась висеть на экране
        hideSoftKeyboard();

        if (needAnimate) {
            contentView.startAnimation(menuOpen ? closeMenuAnimation : showMenuAnimation);
        } else if (menuOpen) {
            contentView.setVisibility(View.VISIBLE);
            menuView.setVisibility(View.GONE);
            menuOpen = false;
        } else {
            contentView.setVisibility(View.GONE);
            menuView.setVisibility(View.VISIBLE);
            menuOpen = true;
        }
    }

    /**
     * Captures the content at the content-part width and full screen height. If setting the bitmap
     * runs out of memory, the error is reported and the strip keeps its previous image.
     */
    private void setContentPartImage() {
        final int contentPartWidth = ActivityShowHelper.getContentPartWidth();
        final int contentHeight = ActivityShowHelper.getMetrics().heightPixels;
        Bitmap b = ViewUtils.getViewScreenshot(contentView, contentPartWidth, contentHeight);
        if (b != null) {
            try {
                contentPartView.setImageBitmap(b);
            } catch (OutOfMemoryError e) {
                Report.sendExceptionReport(e);
            }
        }
    }

    public void hideSoftKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The window token of contentView identifies this activity's window to the input method
        // manager.
        inputMethodManager.hideSoftInputFromWindow(contentView.getWindowToken(), 0);
    }


    /**
     * Перезапускает активити
     */
    public void refresh() {
        // The intent is built from this.getClass(), so a subclass restarts itself.
        // FLAG_ACTIVITY_NEW_TASK is needed because the start goes through the application context.
        // The current intent's extras are not carried over.
        Intent intent = new Intent(App.getContext(), this.getClass()).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        finish();
        App.getContext().startActivity(intent);
    }


    /**
     * Handler for the action bar home arrows. Phones and portrait screens toggle the menu. Large
     * landscape pages that are not three-column slide the content left or right depending on
     * menuOpen. Three-column pages branch on which arrow was pressed and on the three flags. For
     * example, pressing the left arrow with the menu closed and the right column not open calls
     * contentLeftSlideRight, which opens the menu.
     */
    public void slideFragments(View view) {
        if (!animationCanRun) return;

        if (view == null) {
            return;
        }

        int threeColumnsSlideButtonId = view.getId();

        if (!ActivityShowHelper.isXlargeOrLargeLandscape()) {
            // для телефонов - тогглим меню
            toggleMenu(true);
        } else if (!threeColumnsPage) { // если одноколоночная страница
            if (menuOpen)
                contentSlideLeft(view);
            else
                contentSlideRight(view);

        } else { // если трехколоночная страница
            if (threeColumnsSlideButtonId == R.id.actionbar_item_home_left) {
                // в три колонки кликнули на левый причал
                if (menuOpen)
                    contentLeftSlideLeft(view);
                else if (contentRightOpen)
                    contentSlideRight(view);
                else contentLeftSlideRight(view);

            } else if (threeColumnsSlideButtonId == R.id.actionbar_item_home_right) { // в три колонки кликнули на правый причал
                if (contentRightOpen)
                    contentRightSlideRight(view);
                else if (contentLeftOpen)
                    contentRightSlideLeft(view);
                else contentSlideLeft(view);
            }
        }
    }

    /**
     * Closes the menu by resizing the content side; contentSlideRight passes the same measures and
     * icons in swapped order. On three-column pages this leaves the right column marked open;
     * otherwise the left. Every home arrow is then set to slide right.
     */
    void contentSlideLeft(final View view) {
        ResizeAnimation a = new ResizeAnimation(contentSideView,
                ActivityShowHelper.getContentWidth(),
                ActivityShowHelper.getMetrics().widthPixels - ActivityShowHelper.getContentPartWidth(),
                ActivityShowHelper.getMenuWidth(),
                ActivityShowHelper.getContentPartWidth(),
                (ImageView) view,
                R.drawable.ic_actionbar_slide_left,
                R.drawable.ic_actionbar_slide_right,
                null, // правую часть контента не сдвигаем
                this);
        contentSideView.startAnimation(a);
        menuOpen = false;
        if (threeColumnsPage) {
            contentLeftOpen = false;
            contentRightOpen = true;
        } else {
            contentLeftOpen = true;
            contentRightOpen = false;
        }
        setContentArrowsImage(R.drawable.ic_actionbar_slide_right);
    }


    /**
     * Opens the menu again, clears both column flags, and sets every home arrow to slide left.
     */
    void contentSlideRight(final View view) {
        ResizeAnimation a = new ResizeAnimation(contentSideView,
                ActivityShowHelper.getMetrics().widthPixels - ActivityShowHelper.getContentPartWidth(),
                ActivityShowHelper.getContentWidth(),
                ActivityShowHelper.getContentPartWidth(),
                ActivityShowHelper.getMenuWidth(),
                (ImageView) view,
                R.drawable.ic_actionbar_slide_right,
                R.drawable.ic_actionbar_slide_left,
                null, // правую часть контента не сдвигаем
                this);
        contentSideView.startAnimation(a);
        menuOpen = true;
        contentRightOpen = false;
        contentLeftOpen = false;
        setContentArrowsImage(R.drawable.ic_actionbar_slide_left);
    }


    /**
     * Uses the same measures as contentSlideLeft but also passes contentRightView, so the right
     * column moves with the content. It marks the left column open and leaves the arrow icons to
     * the animation.
     */
    void contentLeftSlideLeft(final View view) {
        // если трехколоночный контент
        ResizeAnimation a = new ResizeAnimation(contentSideView,
                ActivityShowHelper.getContentWidth(),
                ActivityShowHelper.getMetrics().widthPixels - ActivityShowHelper.getContentPartWidth(),
                ActivityShowHelper.getMenuWidth(),
                ActivityShowHelper.getContentPartWidth(),
                (ImageView) view,
                R.drawable.ic_actionbar_slide_left,
                R.drawable.ic_actionbar_slide_right,
                contentRightView, // сдвигаем и правую часть контента
                this);
        contentSideView.startAnimation(a);
        menuOpen = false;
        contentLeftOpen = true;
        contentRightOpen = false;
    }


    /**
     * The reverse of contentLeftSlideLeft: it opens the menu with the right column moving along
     * and clears both column flags.
     */
    void contentLeftSlideRight(final View view) {
        // если трехколоночный контент
        ResizeAnimation a = new ResizeAnimation(contentSideView,
                ActivityShowHelper.getMetrics().widthPixels - ActivityShowHelper.getContentPartWidth(),
                ActivityShowHelper.getContentWidth(),
                ActivityShowHelper.getContentPartWidth(),
                ActivityShowHelper.getMenuWidth(),
                (ImageView) view,
                R.drawable.ic_actionbar_slide_right,
                R.drawable.ic_actionbar_slide_left,
                contentRightView, // сдвигаем и правую часть контента
                this);
        contentSideView.startAnimation(a);
        menuOpen = true;
        contentRightOpen = false;
        contentLeftOpen = false;
    }


    /**
     * Animates only the right column. For example, with a width of 1280, a left width of 500, a
     * part of 120 and a gradient of 20, the first measure is 1280 - 500 - 120 + 20 = 680. The
     * margin value of 480 (500 - 20) matches the right column's starting offset from
     * initThreeColumnsContentView, and the other value is the part width of 120.
     */
    void contentRightSlideLeft(final View view) {
        // если трехколоночный контент
        ResizeAnimation a = new ResizeAnimation(contentRightView,
                ActivityShowHelper.getMetrics().widthPixels
                        - ActivityShowHelper.getContentLeftWidth() - ActivityShowHelper.getContentPartWidth() + ActivityShowHelper.getGradientBetweenColumnsWidth(),
                FrameLayout.LayoutParams.MATCH_PARENT,
                ActivityShowHelper.getContentLeftWidth() - ActivityShowHelper.getGradientBetweenColumnsWidth(),
                ActivityShowHelper.getContentPartWidth(),
                (ImageView) view,
                R.drawable.ic_actionbar_slide_left,
                R.drawable.ic_actionbar_slide_right,
                null, // вью под ним не надо сдвигать
                this);
        contentRightView.startAnimation(a);
        contentRightOpen = true;
        contentLeftOpen = false;
        menuOpen = false;
    }


    /**
     * The reverse of contentRightSlideLeft. With the same numbers, the first measure is 1280 - 2 *
     * 120 = 1040, and the margin values run from 120 back to 480. It leaves the left column marked
     * open.
     */
    void contentRightSlideRight(final View view) {
        // если трехколоночный контент
        ResizeAnimation a = new ResizeAnimation(contentRightView,
                ActivityShowHelper.getMetrics().widthPixels - ActivityShowHelper.getContentPartWidth() * 2,
                FrameLayout.LayoutParams.MATCH_PARENT,
                ActivityShowHelper.getContentPartWidth(),
                ActivityShowHelper.getContentLeftWidth() - ActivityShowHelper.getGradientBetweenColumnsWidth(),
                (ImageView) view,
                R.drawable.ic_actionbar_slide_right,
                R.drawable.ic_actionbar_slide_left,
                null, // вью под ним не надо сдвигать
                this);
        contentRightView.startAnimation(a);
        contentRightOpen = false;
        contentLeftOpen = true;
        menuOpen = false;
    }


    /**
     * Applies one icon to both the left and right home arrows. An arrow that is not on screen is
     * skipped by setContentArrowImage.
     */
    private void setContentArrowsImage(int resuorceID) {
        setContentArrowImage(R.id.actionbar_item_home_left, resuorceID);
        setContentArrowImage(R.id.actionbar_item_home_right, resuorceID);
    }


    private void setContentArrowImage(int id, int resuorceID) {
        ImageView imageView = (ImageView) findViewById(id);
        if (imageView != null) imageView.setImageResource(resuorceID);
    }


    /**
     * Показывает странице об ошибке
     *
     * @param errorPageFragment - экземпляр фрагмента об ошибке
     */
    public void showErrorPage(BaseErrorPage errorPageFragment) {
        // Replaces the main content with the error fragment under the error tag, choosing its home
        // icon from the flags. On three-column pages it shows slide right only when the left
        // column is open on a large landscape screen, and otherwise the home icon. Other pages get
        // slide left on large landscape screens and the home icon elsewhere. A commit that throws
        // IllegalStateException is reported and dropped.
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        errorPageFragment.setHomeIdResource(R.id.actionbar_item_home_left);
        if (threeColumnsPage) {
            if (contentLeftOpen)
                errorPageFragment.setHomeImageResource(ActivityShowHelper.isXlargeOrLargeLandscape() ? R.drawable.ic_actionbar_slide_right : R.drawable.ic_actionbar_home);
            else errorPageFragment.setHomeImageResource(R.drawable.ic_actionbar_home);
        } else {
            errorPageFragment.setHomeImageResource(ActivityShowHelper.isXlargeOrLargeLandscape() ? R.drawable.ic_actionbar_slide_left : R.drawable.ic_actionbar_home);
        }

        fragmentTransaction.replace(CONTENT_LAYOUT_ID, errorPageFragment, ERROR_FRAGMENT_NAME);

        // очищаем правую часть контента, если трехколоночная страница
        if (ActivityShowHelper.isXlargeOrLargeLandscape() && threeColumnsPage && ActivityShowHelper.isLandscape()) {
            RightContentEmptyFragment emptyFragment = new RightContentEmptyFragment();
            emptyFragment.setHomeIdResource(R.id.actionbar_item_home_right);
            emptyFragment.setHomeImageResource(contentLeftOpen || menuOpen ? R.drawable.ic_actionbar_slide_left : R.drawable.ic_actionbar_slide_right);
            fragmentTransaction.replace(RIGHT_CONTENT_LAYOUT_ID, emptyFragment, RIGHT_CONTENT_FRAGMENT_NAME);
        }

        try {
            fragmentTransaction.commit();
        } catch (IllegalStateException e) {
            Report.sendExceptionReport(e);
        }
    }

    /**
     * Показывает странице об ошибке в правой части экрана
     *
     * @param errorPageFragment - экземпляр фрагмента об ошибке
     */
    public void showRightContentErrorPage(BaseErrorPage errorPageFragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        errorPageFragment.setHomeIdResource(R.id.actionbar_item_home_right);

        // правая часть экрана появляется только на трехколонке в горизонтальной ориентации на больших и огромных экранах
        if (threeColumnsPage && ActivityShowHelper.isLandscape() && (ActivityShowHelper.isXLarge() || ActivityShowHelper.isLarge())) {
            errorPageFragment.setHomeImageResource(contentRightOpen ? R.drawable.ic_actionbar_slide_right : R.drawable.ic_actionbar_slide_left);

            fragmentTransaction.replace(RIGHT_CONTENT_LAYOUT_ID, errorPageFragment, ERROR_FRAGMENT_NAME);
            try {
                fragmentTransaction.commit();
            } catch (IllegalStateException e) {
                Report.sendExceptionReport(e);
            }
        } else { // если не на трехколонке, то показываем сразу всю страницу под ошибку
            showErrorPage(errorPageFragment);
        }
    }

    @Override
    public String toString() {
        // Lists the panel-state flags, which helps when tracing slide decisions in logs.
        return "MainActivity{" +
                "threeColumnsPage=" + threeColumnsPage +
                ", contentRightOpen=" + contentRightOpen +
                ", contentLeftOpen=" + contentLeftOpen +
                ", menuOpen=" + menuOpen +
                ", animationCanRun=" + animationCanRun +
                '}';
    }
}
