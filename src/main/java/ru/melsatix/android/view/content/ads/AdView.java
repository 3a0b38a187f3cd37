/*
 * Renders one ad as a row of a list and turns touches on the row into actions. A tap opens the ad
 * in one of three ways: as an external link, in the right-hand pane on large landscape screens, or
 * as a separate page. A leftward swipe hides or unhides the ad, and a checkbox change is broadcast
 * with the row's position. Rows are reused, so initView first clears every child through reset,
 * stores the ad and its context, then builds either the collapsed hidden layout or the full
 * layout. In the full layout the image and rotating markers are set on the calling thread, while
 * text is built and measured on a background thread and view updates are posted back through the
 * shared Handler. Notepad, hide and show actions report back through listeners that call initView
 * again with the returned ad, and the nested ViewAdHelper derives and caches pixel sizes from the
 * content width.
 */
package ru.melsatix.android.view.content.ads;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Parcelable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.controller.activities.ActivityShowHelper;
import ru.melsatix.android.controller.activities.MainActivity;
import ru.melsatix.android.controller.activities.ads.show.AdPageActivity;
import ru.melsatix.android.controller.adapters.list.AdListAdapter;
import ru.melsatix.android.controller.fragments.ads.show.AdFragment;
import ru.melsatix.android.model.Report;
import ru.melsatix.android.model.Settings;
import ru.melsatix.android.model.ads.Ad;
import ru.melsatix.android.model.ads.AdImage;
import ru.melsatix.android.model.utils.BaseListener;
import ru.melsatix.android.model.utils.ImageUtils;
import ru.melsatix.android.model.utils.NotepadUtils;
import ru.melsatix.android.model.utils.StringUtils;
import ru.melsatix.android.view.ViewShowHelper;
import ru.melsatix.android.view.content.LinearLayoutWithTasks;
import ru.melsatix.android.view.tags.PreviewTextTag;

/**
 * Keeps the ad, page type, list position, checked state and adapter from the last initView, so
 * refresh, the listeners and the checkbox callback can rebuild the row in the same context; the
 * view is also its own touch listener.
 */
public class AdView extends LinearLayoutWithTasks implements View.OnTouchListener, Selectable {

    /**
     * NOTEPAD suppresses the notepad toggle button, USER_ADS skips the notepad controls entirely
     * and enables the message line, and OTHER is the only type that can show the viewed label.
     */
    public enum PageType {NOTEPAD, USER_ADS, OTHER}

    /**
     * Marks the one highlighted row; click finds it in the activity's content view to restore that
     * row's background before highlighting this one.
     */
    public static final String TAG_SELECTED = "selected";
    /**
     * When false, showViewed never shows the viewed label, whatever the page type.
     */
    private final boolean isShowViewed;
    /**
     * Held weakly so the row does not keep the activity alive; most paths check get() for null
     * before using it.
     */
    private final WeakReference<MainActivity> weakActivity;
    public PageType pageType;
    private Ad ad;
    private boolean checked;
    private boolean showCheckbox;
    private int position;
    private AdListAdapter adapter;
    /**
     * Cycles the marker image when an ad has several marker URLs; it is cancelled in initView and
     * destroy so a reused row stops changing the previous ad's marker.
     */
    private Timer timer = null;
    /**
     * Touch-down point; touchStartX is set to -1 once a swipe fires, so further moves in the same
     * gesture cannot toggle the ad a second time.
     */
    private float touchStartX, touchStartY;
    /**
     * Set when a swipe was handled in the current gesture, so the following ACTION_UP is not also
     * treated as a tap.
     */
    private boolean afterMovingUp;
    /**
     * Bound to the thread that builds the view, which is the UI thread; the background text thread
     * and several listeners post their view changes through it.
     */
    private final Handler handler = new Handler();

    /**
     * The layout is inflated into this view once, and every later update finds children by id
     * inside it.
     */
    public AdView(final MainActivity activity, final Set<AsyncTask> asyncTasks, final boolean isShowViewed) {
        super(asyncTasks);
        this.isShowViewed = isShowViewed;
        inflate(App.getContext(), R.layout.view_ad_in_list, this);
        setOrientation(HORIZONTAL);
        weakActivity = new WeakReference<>(activity);
    }

    /**
     * Branches in priority order: a redirect link opens a browser and returns without
     * highlighting; on large landscape screens the ad opens in the right pane; otherwise, if the
     * row is not checked, the ad page opens after a 200 ms delay. Every path except the redirect
     * ends by tagging this row as selected and giving it the pressed background.
     */
    public void click() {
        final String redirect_link;
        if ((redirect_link = ad.getRedirectLink()) != null) {
            try {
                // A failure to start the browser is swallowed; the return skips the highlight
                // below.
                final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(redirect_link));
                weakActivity.get().startActivity(browserIntent);
            } catch (final Exception ignored) {
            }
            return;
        } else if (ActivityShowHelper.isXlargeOrLargeLandscape() && ActivityShowHelper.isLandscape()) {
            // Keeps a single selected row: the old one gets its own background back and loses the
            // tag, provided it is Selectable.
            final View oldSelected = weakActivity.get().contentView.findViewWithTag(TAG_SELECTED);

            if (oldSelected != null) {
                if (oldSelected instanceof Selectable) {
                    ((Selectable) oldSelected).fillBackground();
                    oldSelected.setTag("");
                }
            }

            final Intent intent = weakActivity.get().getIntent();
            // Writes the ad id into the activity's own intent; initView reads it back on large
            // screens to restore this row's highlight after the row is recycled.
            intent.putExtra(App.getContext().getString(R.string.id_extra_name), ad.firstId);

            try {
                final FragmentManager fragmentManager = weakActivity.get().getSupportFragmentManager();
                // Any open map fragment is removed in the same transaction that replaces the
                // right-hand content.
                final Fragment adMapFragment = fragmentManager.findFragmentById(R.id.ad_page_map);
                final FragmentTransaction transaction = fragmentManager.beginTransaction();
                if (adMapFragment != null) {
                    transaction.remove(adMapFragment);
                }
                // commitAllowingStateLoss lets the replacement run even after the activity has
                // saved its state; an IllegalStateException from the transaction is reported
                // instead of ending the tap.
                transaction.replace(R.id.content_right, AdFragment.initBaseRightAdFragment(weakActivity.get()), "content-right-slide").commitAllowingStateLoss();

                // The ad is only marked viewed once the transaction has been built and committed,
                // so a thrown exception leaves the label unchanged.
                if (!ad.viewed) {
                    ad.viewed = true;
                    showViewed();
                }
            } catch (final IllegalStateException e) {
                Report.sendExceptionReport(e);
            }
        } else if (!checked) {
            // A fresh one-shot Timer waits 200 ms, which gives the pressed background set at the
            // end of click time to appear; its task returns to the UI thread through runOnUiThread
            // before touching views.
            final Timer clickTimer = new Timer();
            clickTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    clickTimer.cancel();
                    final MainActivity activity = weakActivity.get();
                    if (activity == null) return;
                    activity.runOnUiThread(() -> {
                        if (!ad.viewed) {
                            ad.viewed = true;
                            showViewed();
                        }
                        // Replaces the pressed colour with the ad's normal background before the
                        // separate page opens.
                        fillBackground();
                        // FLAG_ACTIVITY_NEW_TASK is required because the page is started from the
                        // application context rather than from an activity.
                        final Intent intent = new Intent(App.getContext(), AdPageActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            // Copies the main screen's filter list; a NullPointerException here is
                            // ignored and the page still opens with only the id.
                            intent.putExtra(App.getContext().getString(R.string.id_extra_name), ad.firstId)
                                    .putExtra(
                                            App.getContext().getString(R.string.filters_extra_name),
                                            weakActivity.get().getIntent().getParcelableArrayListExtra(App.getContext().getString(R.string.filters_extra_name))
                                    );
                        } catch (NullPointerException ignored) {
                        }
                        // With a live activity and a non-empty filter list, the same extra is
                        // written again with the list read here.
                        if (weakActivity.get() != null) {
                            final Intent mainIntent = weakActivity.get().getIntent();
                            if (mainIntent != null) {
                                final ArrayList<Parcelable> filters = mainIntent.getParcelableArrayListExtra(App.getContext().getString(R.string.filters_extra_name));
                                if (filters != null && !filters.isEmpty()) {
                                    intent.putExtra(App.getContext().getString(R.string.filters_extra_name), filters);
                                }
                            }
                        }
                        App.getContext().startActivity(intent);
                    });
                }
            }, 200);
        }
        // Also reached for a checked row on a small screen, where only the highlight changes and
        // nothing opens.
        setTag(TAG_SELECTED);
        setBackgroundColor(App.getContext().getResources().getColor(R.color.button_pressed_background));
    }

    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Returning true on ACTION_DOWN is what makes this listener receive the MOVE and
                // UP events of the same gesture.
                touchStartX = event.getX();
                touchStartY = event.getY();
                afterMovingUp = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                // A swipe needs more than 50 px of leftward travel, under 50 px vertical drift, no
                // earlier swipe in this gesture, a closed menu unless on large landscape, and on
                // large landscape three-column pages an open left column. Example: down at x=300,
                // y=100 and a move to x=240, y=110 gives 60 > 50 and 10 < 50, so the ad is
                // toggled.
                if (weakActivity.get() != null
                        && touchStartX >= 0
                        && (!weakActivity.get().menuOpen || ActivityShowHelper.isXlargeOrLargeLandscape()) && touchStartX - event.getX() > 50
                        && Math.abs(touchStartY - event.getY()) < 50
                        && (!ActivityShowHelper.isXlargeOrLargeLandscape() || !weakActivity.get().threeColumnsPage || weakActivity.get().contentLeftOpen)
                ) {
                    // Stops the parent list from taking over the gesture as a scroll once the
                    // swipe is recognised.
                    requestDisallowInterceptTouchEvent(true);
                    // The same leftward swipe hides a shown ad and unhides a hidden one.
                    if (ad.hidden) {
                        show();
                    } else {
                        hide();
                    }
                    touchStartX = -1;
                    afterMovingUp = true;
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                // A tap is any UP event in a gesture where no swipe fired.
                if (!afterMovingUp && weakActivity.get() != null) {
                    click();
                }
                break;
        }
        // Non-swipe moves and UP are reported as not consumed by this listener.
        return false;
    }

    /**
     * Rebinds a reused row. Order matters: reset clears what the previous ad left, the old marker
     * timer is stopped, then background, selection and one of the two layouts follow. With a null
     * ad or a released activity the row is left blank after reset.
     */
    public void initView(final Ad ad, final PageType pageType, final boolean showCheckbox, final int position, final boolean checked, final AdListAdapter adapter) {
        // reset hides every child, so each init path must make visible exactly the views it uses.
        reset(this);

        this.ad = ad;
        this.pageType = pageType;
        this.showCheckbox = showCheckbox;
        this.position = position;
        this.checked = checked;
        this.adapter = adapter;

        // Stops the previous ad's marker cycling before initImage may start a new timer.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (ad != null) {
            if (weakActivity.get() != null) {
                if (showCheckbox) {
                    enableCheckBox();
                }

                this.setOnTouchListener(this);

                // The ad's own background is applied first so that the selection highlight below
                // can override it.
                fillBackground();

                if (ActivityShowHelper.isXlargeOrLargeLandscape()) {
                    final Intent intent = weakActivity.get().getIntent();
                    final String selectedId = intent.getStringExtra(App.getContext().getString(R.string.id_extra_name));
                    // The id stored by click in the activity intent restores the highlight when
                    // this row scrolls back into view; a missing extra gives null and no match.
                    if (ad.firstId.equals(selectedId)) {
                        this.setBackgroundColor(App.getContext().getResources().getColor(R.color.button_pressed_background));
                        setTag(TAG_SELECTED);
                    }
                }

                if (ad.hidden) {
                    initHiddenAd();
                } else {
                    initShowedAd();
                }
            }
        }
    }

    @Override
    public void fillBackground() {
        // A checked row keeps the pressed colour. Otherwise the ad's bgColor is used when
        // Color.parseColor accepts it, and the default drawable is used for an empty or
        // unparseable colour string.
        if (!checked) {
            if (ad != null && StringUtils.isNotEmpty(ad.bgColor)) {
                try {
                    setBackgroundColor(Color.parseColor(ad.bgColor));
                } catch (final Exception ignored) {
                    setBackgroundResource(R.drawable.image_button_background);
                }
            } else {
                setBackgroundResource(R.drawable.image_button_background);
            }
        }
    }

    /**
     * When an adapter is set, it swaps the old ad for the refreshed one in its data; the row is
     * then rebound with the same page type, checkbox, position and checked state.
     */
    public void refresh(final Ad refreshedAd) {
        if (adapter != null) {
            adapter.updateAdInList(ad, refreshedAd);
        }
        initView(refreshedAd, pageType, showCheckbox, position, checked, adapter);
    }

    /**
     * Walks the child tree depth first. The image, price and download progress views become
     * INVISIBLE so they keep their space, while all others, including nested layouts, become GONE.
     * Text is cleared except on the show and hide buttons, which keep their labels; images lose
     * their bitmaps, and drawing caches are dropped with any error ignored.
     */
    private static void reset(final ViewGroup viewGroup) {
        final int childsCount = viewGroup.getChildCount();
        for (int i = 0; i < childsCount; i++) {
            final View childView = viewGroup.getChildAt(i);
            if (childView != null) {
                if (childView instanceof ViewGroup) {
                    reset((ViewGroup) childView);
                }
                final int id = childView.getId();
                if (id == R.id.ad_image
                        || id == R.id.ad_price
                        || id == R.id.image_download_progress
                        || id == R.id.image_download_layout) {
                    childView.setVisibility(INVISIBLE);
                } else {
                    childView.setVisibility(GONE);
                }
                if (childView instanceof TextView && id != R.id.ad_view_show && id != R.id.ad_view_hide) {
                    ((TextView) childView).setText("");
                } else if (childView instanceof ImageView) {
                    ((ImageView) childView).setImageBitmap(null);
                }
                try {
                    childView.destroyDrawingCache();
                } catch (final Throwable ignored) {
                }
            }
        }
    }

    /**
     * The image is set up synchronously, then preview text is built and measured on a new thread,
     * and only the view changes are posted to the handler. Nothing in the text block, including
     * the viewed label and the notepad controls, runs when previewText is empty.
     */
    private void initShowedAd() {
        findViewById(R.id.ad_view_show_layout).setVisibility(VISIBLE);
        findViewById(R.id.ad_view_hidden_layout).setVisibility(GONE);

        initImage();

        final Ad ad = this.ad;
        (new Thread(new Runnable() {
            @Override
            public void run() {
                if (StringUtils.isNotEmpty(ad.previewText)) {
                    final PreviewTextTag plainTextTagHandler = new PreviewTextTag();
                    // The integer resource is read as a size in sp and converted to pixels with
                    // the display metrics.
                    final int price_size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, App.getContext().getResources().getInteger(R.integer.text_size_xxs), getResources().getDisplayMetrics());
                    final PreviewTextTag priceTextTagHandler = new PreviewTextTag(price_size, false);

                    // Text indent equals the image width, or 0 when images are turned off, so the
                    // text sits beside the image.
                    final int imageWidth = ViewAdHelper.getImageWidth(true);

                    final int maxLines = ViewAdHelper.getAdTextMaxLines();

                    // Tag labels built from styleAdTagsJSON come first, followed by the preview
                    // HTML parsed with the PreviewTextTag handler.
                    final SpannableStringBuilder adTextString = ShowAdHelper.getAdTagsString("", ad.styleAdTagsJSON)
                            .append(Html.fromHtml(ad.previewText, null, plainTextTagHandler));

                    final SpannableStringBuilder oldPriceString = ShowAdHelper.getOldPriceString(ad.oldPrice, ad.price);

                    final StringBuilder informationString = new StringBuilder();
                    // Price and information align to the bottom only when both are present;
                    // otherwise they are centred.
                    final int priceGravity;
                    if (StringUtils.isNotEmpty(ad.price) && StringUtils.isNotEmpty(ad.information)) {
                        priceGravity = Gravity.BOTTOM;
                    } else {
                        priceGravity = Gravity.CENTER;
                    }
                    if (StringUtils.isNotEmpty(ad.information)) {
                        informationString.append(ad.information.trim());
                    }

                    // All text views are filled only inside this block, so an ad with neither
                    // price text nor information shows no preview text and no viewed label.
                    if (oldPriceString.length() + informationString.length() > 0) {
                        // A 40 px margin is taken from the available text width before comparing.
                        final int width = ViewAdHelper.getAdTextWidth() - 40;
                        final TextView priceView = findViewById(R.id.ad_price);
                        // Widths are measured off the UI thread with each view's Paint; the
                        // information is measured as plain text after its HTML is stripped.
                        final int priceWidth = ViewAdHelper.getTextBounds(priceView, oldPriceString.toString()).width();
                        final TextView informationView = findViewById(R.id.ad_information);
                        final int informationWidth = ViewAdHelper.getTextBounds(informationView, Html.fromHtml(informationString.toString()).toString()).width();

                        handler.post(() -> {
                            if (ad != AdView.this.ad) return;
                            showViewed();

                            if (adTextString.length() > 0) {
                                final TextView adText = findViewById(R.id.ad_text);
                                adText.setText(adTextString);
                                adText.setPadding(imageWidth, 0, 0, 0);
                                adText.setMaxLines(maxLines);
                                adText.setVisibility(VISIBLE);
                            }

                            // If price and information together are too wide and there is price
                            // text, they go into separate views; otherwise information is appended
                            // to the price line after a space. Example: width 400, price 180 and
                            // information 250 gives 430 > 400, so they are split.
                            if (priceWidth + informationWidth > width && oldPriceString.length() > 0) {
                                priceView.setGravity(priceGravity);
                                priceView.setPadding(imageWidth, 0, 0, 0);
                                priceView.setText(oldPriceString);
                                priceView.setVisibility(VISIBLE);

                                if (informationString.length() > 0) {
                                    informationView.setGravity(priceGravity);
                                    informationView.setPadding(imageWidth, 0, 0, 0);
                                    informationView.setText(Html.fromHtml(informationString.toString()));
                                    informationView.setVisibility(VISIBLE);
                                }
                            } else {
                                if (oldPriceString.length() > 0) {
                                    oldPriceString.append(" ");
                                }
                                if (informationString.length() > 0) {
                                    // The wrapper tags are handled by priceTextTagHandler, which
                                    // was constructed with the price text size.
                                    final String start = "<previewText>";
                                    final String color = "<font color='#ab8f00'>";
                                    final String endColor = "</font>";
                                    final String end = "</previewText>";
                                    oldPriceString.append(Html.fromHtml(start + color + informationString + endColor + end, null, priceTextTagHandler));
                                }
                                priceView.setGravity(priceGravity);
                                priceView.setPadding(imageWidth, 0, 0, 0);
                                priceView.setText(oldPriceString);
                                priceView.setVisibility(VISIBLE);
                            }

                            // The message line is used only on the user's own ads page.
                            if (pageType == PageType.USER_ADS && StringUtils.isNotEmpty(ad.message)) {
                                final TextView messageView = findViewById(R.id.message);
                                messageView.setPadding(imageWidth, 0, 0, 0);
                                messageView.setText(Html.fromHtml(ad.message));
                                messageView.setVisibility(VISIBLE);
                            }
                        });
                    }

                    // Notepad controls are added only for ads without a redirect link; this call
                    // runs on the background thread, so it posts its own view changes.
                    if (ad.getRedirectLink() == null && ad == AdView.this.ad) {
                        initNotepadLayout();
                    }
                }
            }
        })).start();
    }

    /**
     * Shows the label only when it is enabled, on OTHER pages and for ads without a redirect link;
     * within that, ad.viewed alone decides visibility, so calling this after setting viewed
     * updates the row in place.
     */
    private void showViewed() {
        if (isShowViewed && pageType == PageType.OTHER && ad.getRedirectLink() == null) {
            final TextView adViewedView = findViewById(R.id.ad_viewed);
            if (ad.viewed) {
                // Negative top padding pulls the label 10 px upward.
                adViewedView.setPadding(0, -10, 0, 0);
                adViewedView.setText(App.getContext().getString(R.string.ad_viewed_text));
            }
            adViewedView.setVisibility(ad.viewed ? VISIBLE : GONE);
        }
    }

    /**
     * The collapsed form shows only the title and a show button; the button calls show, the same
     * as a swipe on a hidden ad.
     */
    private void initHiddenAd() {
        findViewById(R.id.ad_view_hidden_layout).setVisibility(VISIBLE);
        findViewById(R.id.ad_view_show_layout).setVisibility(GONE);

        final TextView hiddenAdTitle = findViewById(R.id.ad_view_title);
        hiddenAdTitle.setText(ad.title);
        hiddenAdTitle.setVisibility(VISIBLE);

        final View showHideButton = findViewById(R.id.ad_view_show);
        showHideButton.setVisibility(VISIBLE);
        showHideButton.setOnClickListener(v -> show());
    }

    /**
     * Called from the background thread of initShowedAd, so every view change is posted to the
     * handler. The listener built here rebinds the row with whatever ad the notepad operation
     * returns.
     */
    private void initNotepadLayout() {
        if (pageType == PageType.USER_ADS) return;

        handler.post(() -> {
            final TextView notepadHideButton = findViewById(R.id.ad_view_hide);

            notepadHideButton.setVisibility(VISIBLE);
            notepadHideButton.setOnClickListener(v -> hide());
        });

        // Accepts a single Ad or the first element of a non-empty Ad array, and skips the rebind
        // for any other result. On large landscape screens it then calls click to open the ad in
        // the right pane.
        final BaseListener toggleNotepadSuccessListener = new BaseListener() {
            @Override
            public void execute(final Object obj) {
                final Ad updatedAd;
                if (obj instanceof Ad) {
                    updatedAd = (Ad) obj;
                } else if (obj instanceof Ad[] && ((Ad[]) obj).length > 0) {
                    updatedAd = ((Ad[]) obj)[0];
                } else {
                    updatedAd = null;
                }

                if (updatedAd != null) {
                    initView(updatedAd, pageType, showCheckbox, position, checked, adapter);
                }

                if (ActivityShowHelper.isLandscape() && (ActivityShowHelper.isLarge() || ActivityShowHelper.isXLarge())) {
                    click();
                }
            }
        };

        // Comment text is shown for ads in the notepad, but on large landscape screens only when
        // there is a comment or a life state.
        if (ad.isInNotepad()) {
            final boolean hasComment = StringUtils.isNotEmpty(ad.comment);
            final boolean hasLifeState = ad.lifeState != null && StringUtils.isNotEmpty(ad.lifeState.name);

            if (!(hasComment || hasLifeState) && ActivityShowHelper.isLandscape() && (ActivityShowHelper.isLarge() || ActivityShowHelper.isXLarge()))
                return;

            // Example: life state "Sold" with comment "call later" yields "Sold. call later" with
            // "Sold" in bold; with neither, the add-comment prompt is shown in italics.
            final SpannableStringBuilder comment = new SpannableStringBuilder();
            if (hasLifeState) {
                comment.append(Html.fromHtml("<b>" + ad.lifeState.name + "</b>"));
                if (hasComment) {
                    comment.append(". ").append(ad.comment);
                }
            } else if (hasComment) {
                comment.append(ad.comment);
            } else {
                comment.append(App.getContext().getString(R.string.add_comment));
            }

            // 0 is the normal style, used whenever real comment text is shown.
            final int typefaceStyle = hasLifeState || hasComment ? 0 : Typeface.ITALIC;
            handler.post(() -> {
                final TextView notepadCommentButton = findViewById(R.id.ad_view_notepad_comment);

                notepadCommentButton.setText(comment);
                notepadCommentButton.setVisibility(VISIBLE);
                notepadCommentButton.setTypeface(Typeface.DEFAULT, typefaceStyle);
                // Left padding is added only when images are turned off; the other three sides
                // always get IN_PADDING.
                final int padding = Settings.notLoadAdImages() ? ViewShowHelper.IN_PADDING : 0;
                final int padding_3 = ViewShowHelper.IN_PADDING;
                notepadCommentButton.setPadding(padding, padding_3, padding_3, padding_3);

                // The comment dialog receives the ad and the same listener, so a saved comment
                // rebinds this row.
                notepadCommentButton.setOnClickListener(v -> NotepadUtils.showChangeCommentDialog(weakActivity.get(), new Ad[]{ad}, toggleNotepadSuccessListener));
            });
        }

        // The toggle button appears only off large landscape screens and never on the notepad
        // page. inNotepad is captured when the row is built, so both the icon and the
        // add-or-remove action follow that value rather than a later check.
        if ((!ActivityShowHelper.isLandscape() || (!ActivityShowHelper.isLarge() && !ActivityShowHelper.isXLarge())) && pageType != PageType.NOTEPAD) {
            final boolean inNotepad = ad.isInNotepad();
            final int imageButtonId = inNotepad ? R.drawable.ic_actionbar_remove_from_favorites : R.drawable.ic_actionbar_add_to_favorites;
            final View.OnClickListener imageButtonClickListener = new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (inNotepad) {
                        NotepadUtils.removeAdFromNotepad(ad, toggleNotepadSuccessListener, true);
                    } else {
                        NotepadUtils.addAdToNotepad(ad, weakActivity.get(), toggleNotepadSuccessListener);
                    }
                }
            };

            handler.post(() -> {
                final ImageView notepadToggleButton = findViewById(R.id.ad_view_toggle_notepad_button);

                notepadToggleButton.setImageResource(imageButtonId);
                notepadToggleButton.setOnClickListener(imageButtonClickListener);
                notepadToggleButton.setVisibility(VISIBLE);

                // Keep the ad text at least as tall as the toggle button
                final View adText = findViewById(R.id.ad_text);
                adText.setMinimumHeight(notepadToggleButton.getHeight());
            });
        }
    }

    /**
     * Does nothing when images are turned off. Otherwise it sizes the image frame, loads the first
     * image's preview through Universal Image Loader with a listener given the progress bar and
     * frame, and switches images taller than wide from top-left FIT_START to FIT_CENTER.
     */
    private void initImage() {
        if (Settings.notLoadAdImages()) return;

        final int imageWidth = ViewAdHelper.getImageWidth(false);
        final int imageHeight = ViewAdHelper.getImageHeight(false);

        final ProgressBar progressBar = findViewById(R.id.image_download_progress);
        final LinearLayout imageLayoutButton = findViewById(R.id.image_download_layout);
        imageLayoutButton.setLayoutParams(new RelativeLayout.LayoutParams(imageWidth, imageHeight));
        imageLayoutButton.setMinimumHeight(imageHeight);
        imageLayoutButton.setMinimumWidth(imageWidth);
        final ImageView image = findViewById(R.id.ad_image);
        image.setVisibility(VISIBLE);

        final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) image.getLayoutParams();
        params.height = imageHeight;
        params.width = imageWidth;
        image.setLayoutParams(params);

        final ArrayList<AdImage> images = ad.getImages();

        if (images != null && !images.isEmpty() && images.get(0) != null) {
            if (StringUtils.isNotEmpty(ad.imagesCountText)) {
                final TextView adImagesCount = findViewById(R.id.ad_images_count);
                adImagesCount.setText(Html.fromHtml(ad.imagesCountText));
                adImagesCount.setVisibility(VISIBLE);
                adImagesCount.setWidth(imageWidth);
            }

            image.setScaleType(ImageView.ScaleType.FIT_START);

            LinearLayout inListImageMarkLayout = null;
            ImageView inListImageMark = null;
            // A video overlay is sized like the image frame and passed to the loading listener
            // only when the first image is a video reference; otherwise both overlay arguments
            // stay null.
            if (images.get(0).isVideoExtRef()) {
                inListImageMark = findViewById(R.id.ad_in_list_image_mark);
                inListImageMarkLayout = findViewById(R.id.ad_in_list_image_mark_layout);
                inListImageMarkLayout.setLayoutParams(new RelativeLayout.LayoutParams(imageWidth, imageHeight));
                inListImageMarkLayout.setMinimumHeight(imageHeight);
                inListImageMarkLayout.setMinimumWidth(imageWidth);
                inListImageMark.setImageDrawable(ContextCompat.getDrawable(App.getContext(), R.drawable.video_small_icon));
            }

            final String previewUrl = images.get(0).previewUrl;
            final ImageView finalImage = image;
            ImageLoader.getInstance().displayImage(previewUrl, image, new ImageUtils.BaseImageLoadingListener(progressBar, imageLayoutButton, image, inListImageMarkLayout, inListImageMark, loadedImage -> {
                if (loadedImage != null && loadedImage.getHeight() > loadedImage.getWidth()) {
                    finalImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                }
            }));
        } else {
            // Without images the loader is still called, with a null URL and the base listener,
            // and the image is stretched with FIT_XY.
            final String previewUrl = null;
            ImageLoader.getInstance().displayImage(previewUrl, image, new ImageUtils.BaseImageLoadingListener(progressBar, imageLayoutButton, image));
            image.setScaleType(ImageView.ScaleType.FIT_XY);
        }

        // The markers JSON supplies a "urls" array and a "changePeriod" in milliseconds, the unit
        // Timer uses; a parse failure is reported and markers are skipped.
        if (ad != null && StringUtils.isNotEmpty(ad.styleAdMarkersJSON)) {
            JSONObject markers = null;
            try {
                markers = new JSONObject(ad.styleAdMarkersJSON);
            } catch (JSONException e) {
                Report.sendExceptionReport(e);
            }
            if (markers != null) {
                final JSONArray urlsJSON = markers.optJSONArray("urls");
                if (urlsJSON != null && urlsJSON.length() > 0) {
                    final int changePeriod = markers.optInt("changePeriod");

                    final String[] urls = new String[urlsJSON.length()];
                    for (int i = 0, len = urlsJSON.length(); i < len; i++) {
                        urls[i] = urlsJSON.optString(i);
                    }

                    // The marker is anchored to the image's bottom-right corner, and negative
                    // margins move it partly outside the image.
                    final RelativeLayout.LayoutParams markerParams = new RelativeLayout.LayoutParams(0, 0);

                    markerParams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.ad_image);
                    markerParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.ad_image);
                    markerParams.rightMargin = - ViewShowHelper.IN_PADDING;
                    if (ActivityShowHelper.isLandscape() && (ActivityShowHelper.isLarge() || ActivityShowHelper.isXLarge())) {
                        markerParams.width = markerParams.height = App.getContext().getResources().getDimensionPixelSize(R.dimen.size_xs);
                        markerParams.bottomMargin = - ViewShowHelper.OUT_PADDING;
                    } else {
                        markerParams.bottomMargin = - App.getContext().getResources().getDimensionPixelSize(R.dimen.size_xxs);
                        // Elsewhere the marker is a square fraction of the image width: 0.35 on
                        // large screens, 0.4 on phone landscape, 0.5 on phone portrait. Example: a
                        // 270 px image in phone portrait gives round(135.0) = 135 px.
                        final double imageWidthMultiplier;
                        if (ActivityShowHelper.isLarge() || ActivityShowHelper.isXLarge()) {
                            imageWidthMultiplier = 0.35;
                        } else {
                            if (ActivityShowHelper.isLandscape()) {
                                imageWidthMultiplier = 0.4;
                            } else {
                                imageWidthMultiplier = 0.5;
                            }
                        }
                        markerParams.width = markerParams.height = (int) Math.round(imageWidth * imageWidthMultiplier);
                    }

                    final ImageView marker = findViewById(R.id.ad_marker_image);
                    marker.setLayoutParams(markerParams);
                    // The first marker is shown at once; with more than one URL the timer moves
                    // through the rest, starting after one period.
                    ImageLoader.getInstance().displayImage(urls[0], marker);
                    marker.setVisibility(VISIBLE);

                    if (urls.length > 1) {
                        timer = new Timer();
                        timer.scheduleAtFixedRate(new ShowAdHelper.MarkerChanger(urls, marker, handler), changePeriod, changePeriod);
                    }
                }
            }
        }

    }

    /**
     * The listener is attached before setChecked, so restoring a state that differs from the
     * checkbox's current one fires it, which updates the background and sends the matching
     * broadcast.
     */
    private void enableCheckBox() {
        final CheckBox checkBox = findViewById(R.id.ad_view_checkbox);
        checkBox.setVisibility(VISIBLE);

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                checked = isChecked;
                final Intent intent;
                if (isChecked) {
                    setBackgroundColor(App.getContext().getResources().getColor(R.color.button_pressed_background));
                    intent = new Intent(App.getContext().getString(R.string.intent_filter_ad_checked));
                } else {
                    fillBackground();
                    intent = new Intent(App.getContext().getString(R.string.intent_filter_ad_unchecked));
                }
                // The broadcast carries the row's list position so receivers can tell which ad
                // changed.
                App.getContext().sendBroadcast(intent.putExtra(App.getContext().getString(R.string.data_extra_name), position));
            }
        });

        checkBox.setChecked(checked);
    }

    /**
     * Does nothing once the activity is gone. The returned data is cast to Ad and rebound on the
     * UI thread through the handler.
     */
    private void hide() {
        if (weakActivity.get() == null) return;

        final BaseListener hideSuccessListener = new BaseListener() {
            @Override
            public void execute(final Object data) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        initView((Ad) data, pageType, showCheckbox, position, checked, adapter);
                    }
                });
            }
        };

        NotepadUtils.hideAd(ad, true, hideSuccessListener, weakActivity);
    }

    /**
     * Unlike hide, the callback calls initView directly instead of posting through the handler.
     */
    private void show() {
        if (weakActivity.get() == null) return;

        final BaseListener showSuccessListener = new BaseListener() {
            @Override
            public void execute(final Object data) {
                initView((Ad) data, pageType, showCheckbox, position, checked, adapter);
            }
        };

        NotepadUtils.showAd(ad, true, showSuccessListener);
    }

    /**
     * Stops the marker timer, drops the page type and adapter, and clears the image and marker
     * bitmaps, ignoring any exception. With pageType null, the row needs initView before it is
     * shown again.
     */
    public void destroy() {
        try {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            pageType = null;
            adapter = null;
            final ImageView image = findViewById(R.id.ad_image);
            image.setImageBitmap(null);
            image.destroyDrawingCache();
            final ImageView marker = findViewById(R.id.ad_marker_image);
            marker.setImageBitmap(null);
            marker.destroyDrawingCache();
        } catch (final Exception ignored) {
        }
    }

    /**
     * Sizes are computed lazily from the content width and cached in static fields once positive;
     * a zero result is recomputed on the next call, and a positive one is kept for the life of the
     * process.
     */
    public static final class ViewAdHelper {

        private static int imageWidthPort, imageWidthLand;
        private static int imageHeightPort;
        private static int adWidthPort, adWidthLand;

        static int getAdTextMaxLines() {
            // Image height divided by the medium text size, rounded, minus one. Example: a 216 px
            // height and 42 px text gives round(5.14) = 5, so 4 lines.
            return Math.round((ActivityShowHelper.isLandscape() ? getImageHeightLand() : getImageHeightPort()) / App.getContext().getResources().getDimension(R.dimen.text_size_m)) - 1;
        }

        public static int getAdTextWidth() {
            // Row width minus the text indent, clamped at 0 so a narrow row never yields a
            // negative width.
            final int adTextWidth = (ActivityShowHelper.isLandscape() ? getAdWidthLand() : getAdWidthPort()) - getImageWidth(true);
            return adTextWidth < 0 ? 0 : adTextWidth;
        }

        /**
         * With true it returns 0 when images are turned off, which suits text indents; with false
         * it returns the real frame size for laying out images.
         */
        public static int getImageWidth(final boolean withoutHiddenImages) {
            if (withoutHiddenImages && Settings.notLoadAdImages()) {
                return 0;
            } else {
                return ActivityShowHelper.isLandscape() ? getImageWidthLand() : getImageWidthPort();
            }
        }

        public static int getImageHeight(final boolean withoutHiddenImages) {
            if (withoutHiddenImages && Settings.notLoadAdImages()) {
                return 0;
            } else {
                return ActivityShowHelper.isLandscape() ? getImageHeightLand() : getImageHeightPort();
            }
        }

        private static int getImageWidthPort() {
            if (imageWidthPort <= 0) {
                // Example: a 1080 px content width gives a 270 px wide, 216 px high portrait
                // image.
                imageWidthPort = ActivityShowHelper.getContentWidth() / 4;
            }

            return imageWidthPort;
        }

        private static int getImageHeightPort() {
            if (imageHeightPort <= 0) {
                imageHeightPort = ActivityShowHelper.getContentWidth() / 5;
            }

            return imageHeightPort;
        }

        private static int getImageWidthLand() {
            if (imageWidthLand <= 0) {
                // Large landscape screens measure against the left column instead of the full
                // content; the landscape image is square, since its height reuses this width.
                imageWidthLand = (ActivityShowHelper.isXlargeOrLargeLandscape() ? ActivityShowHelper.getContentLeftWidth() : ActivityShowHelper.getContentWidth()) / 4;
            }
            return imageWidthLand;
        }

        private static int getImageHeightLand() {
            return getImageWidthLand();
        }

        private static int getAdWidthPort() {
            if (adWidthPort <= 0) {
                adWidthPort = ActivityShowHelper.getContentWidth();
            }

            return adWidthPort;
        }

        private static int getAdWidthLand() {
            if (adWidthLand <= 0) {
                adWidthLand = ActivityShowHelper.isXlargeOrLargeLandscape() ? ActivityShowHelper.getContentLeftWidth() : ActivityShowHelper.getContentWidth();
            }

            return adWidthLand;
        }

        /**
         * Measures the tight bounding box of the text with the view's own Paint, so the width only
         * approximates the laid-out width.
         */
        public static Rect getTextBounds(final TextView textView, final String text) {
            final Rect bounds = new Rect();
            final Paint textPaint = textView.getPaint();
            textPaint.getTextBounds(text, 0, text.length(), bounds);
            return bounds;
        }
    }
}
