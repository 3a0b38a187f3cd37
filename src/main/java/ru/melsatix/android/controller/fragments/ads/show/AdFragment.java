/*
 * Shows one classified ad on its own page. It works out the ad id from the launching intent's URI
 * path or from an id extra, loads the ad in a background InitPageTask, and then fills the page
 * section by section from the loaded Ad and the raw server response. The task tries the server
 * first, saves a good result to the local database, and falls back to a database lookup by server
 * id. The last good response is kept in serverResponse, so loading the same id again skips the
 * network unless a refresh is requested. After the content is built, touch listeners are spread
 * over the view tree so horizontal swipes open the menu or slide panels, while the gallery keeps
 * its own scrolling and tap handling; a broadcast registered in onResume reloads the ad, and
 * removeFromMemory releases the timer, ad data and gallery views.
 */
package ru.melsatix.android.controller.fragments.ads.show;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.annimon.stream.Stream;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.controller.activities.ActivityShowHelper;
import ru.melsatix.android.controller.activities.MainActivity;
import ru.melsatix.android.controller.activities.account.LoginActivity;
import ru.melsatix.android.controller.activities.ads.saved.NotepadActivity;
import ru.melsatix.android.controller.activities.ads.show.AdImageViewActivity;
import ru.melsatix.android.controller.activities.ads.show.AdPageActivity;
import ru.melsatix.android.controller.activities.ads.show.AdsDeskActivity;
import ru.melsatix.android.controller.activities.ads.show.MapActivity;
import ru.melsatix.android.controller.activities.ads.show.SendMessageActivity;
import ru.melsatix.android.controller.activities.ads.show.SendMessageToFriend;
import ru.melsatix.android.controller.fragments.MainFragment;
import ru.melsatix.android.controller.fragments.error.AdPageNotFoundErrorFragment;
import ru.melsatix.android.controller.fragments.mail.SimpleSendMessageFormFragment;
import ru.melsatix.android.model.Report;
import ru.melsatix.android.model.User;
import ru.melsatix.android.model.ads.Ad;
import ru.melsatix.android.model.ads.AdContact;
import ru.melsatix.android.model.ads.AdImage;
import ru.melsatix.android.model.utils.AdsFilter;
import ru.melsatix.android.model.utils.BaseListener;
import ru.melsatix.android.model.utils.DatabaseUtils;
import ru.melsatix.android.model.utils.IntentUtils;
import ru.melsatix.android.model.utils.NotepadUtils;
import ru.melsatix.android.model.utils.StringUtils;
import ru.melsatix.android.model.utils.TasksUtils;
import ru.melsatix.android.model.utils.server.HttpConnectionUtils;
import ru.melsatix.android.model.utils.server.JsonParser;
import ru.melsatix.android.model.utils.server.RequestsToServer;
import ru.melsatix.android.model.utils.server.ServerResponse;
import ru.melsatix.android.view.ViewShowHelper;
import ru.melsatix.android.view.actionbar.ActionbarLayout;
import ru.melsatix.android.view.actionbar.BottomActionBarLayout;
import ru.melsatix.android.view.content.ads.AdView;
import ru.melsatix.android.view.content.ads.GalleryImageView;
import ru.melsatix.android.view.content.ads.ManageAdTool;
import ru.melsatix.android.view.content.ads.ShowAdHelper;
import ru.melsatix.android.view.content.notepad.AdCommentLayout;
import ru.melsatix.android.view.content.notepad.AdUserNotepadLayout;
import ru.melsatix.android.view.tags.PreviewTextTag;

/**
 * Fragment whose view is page_ad. It is also its own touch listener, receiving every event that
 * reaches the views walked by setOnTouchListeners once a load finishes.
 */
public class AdFragment extends MainFragment implements View.OnTouchListener {
	
	// Private constants ----------------------------------------------------
	
	/** 
	 * Имя поля объекта JSON ответа с сервера
	 * по объявлению.
	 * Значение - boolean-флаг: является ли текущий пользователь
	 * владельцем этого объявления.
	 */
	private static final String JSON_FIELD_OWN_AD = "ownAd";
	
	/** 
	 * Имя поля объекта JSON ответа с сервера
	 * по объявлению.
	 * Значение - ссылка на изображение промо-блока.
	 */
	private static final String JSON_FIELD_PROMO_BLOCK_IMAGE_URL = "promoImageURL";
	
	/** 
	 * Имя поля объекта JSON ответа с сервера
	 * по объявлению.
	 * Значение - ссылка на страницу, открываемую по нажатию на промо-блок.
	 */
	private static final String JSON_FIELD_PROMO_BLOCK_PAGE_URL = "promoPageURL";
	
	/** Разделитель для разбиения телефона. */
	private static final Pattern PATTERN_PHONE_SPLITTER = Pattern.compile("-");
	
	/**
	 * Action name used for analytics error events sent while building the share menu.
	 */
	public final static String ANALYTICS_ACTION = "AdPage";

	// Variables ------------------------------------------------------------
	
	/** Content block */
	private Ad ad;
	
	/**
	 * Id текущего объявления, показываемого постранично.
	 */
	private String adId;
	
	/**
	 * Изображения объявления.
	 */
	private GalleryImageView[] imagesViewsArray;
	
	/** Interfaces */
	private OnContactsClickListener contactsListener = null;
	
	/** Other */
	private Timer timer = null;
	
	/**
	 * Coordinates of the last ACTION_DOWN. touchStartX is set to -1 once a swipe has been acted
	 * on, which marks the gesture as used.
	 */
	private float touchStartX, touchStartY;
	/**
	 * True once the current gesture has triggered a slide or a menu toggle, so the following
	 * ACTION_UP is reported as consumed instead of acting as a tap.
	 */
	private boolean afterMovingUp;
	
	/**
	 * Last good server response for the ad held in ad. InitPageTask returns it instead of calling
	 * the server when the same id is loaded again without refresh, and onPostExecute reads the
	 * promo and ownership fields from it.
	 */
	private ServerResponse serverResponse;
	
	/**
	 * attachToRoot is false, so the parent only supplies layout params here.
	 */
	@Override
	public View getMainView(LayoutInflater inflater, ViewGroup parent) {
		return inflater.inflate(R.layout.page_ad, parent, false);
	}
	
	/**
	 * Resolves adId and starts the first load. An intent data path of the form /ad-<id> supplies
	 * the text after the first dash, e.g. /ad-12345 gives 12345; otherwise the id extra is used,
	 * and with neither a toast is shown and the activity is finished.
	 */
	@Override
	public void initFragment(LayoutInflater inflater, Bundle savedInstanceState) {
		if (weakMainActivity.get() == null) {
			return;
		}

		// Парсинг кода объявления c учетом переопределения его в различных сценариях  
		try {
			// getData() is null for intents that carry only the extra; the resulting exception is
			// swallowed by the catch below, which leaves adId to the extra fallback.
			String path = weakMainActivity.get().getIntent().getData().getPath();
			String[] pathParts = new String[0];
			// The split runs inside the condition only when every earlier check passed, so
			// pathParts stays empty for any path that does not start with /ad-. For example,
			// /ad-5-x splits into /ad, 5 and x, and 5 is taken.
			if ((StringUtils.isEmpty(path) || "/ad".equals(path) || "/ad-".equals(path) || !path.startsWith("/ad-")
					|| (pathParts = path.split("-")).length <= 1)
					&& StringUtils.isEmpty(weakMainActivity.get().getIntent().getStringExtra(App.getContext().getString(R.string.id_extra_name)))) {
				Toast.makeText(weakMainActivity.get(), R.string.url_parse_error_msg, Toast.LENGTH_LONG).show();
				weakMainActivity.get().finish();
			}
			// When pathParts is empty this index throws; the catch ignores it and adId stays null,
			// which sends control to the extra lookup below.
			adId = pathParts[1];
		} catch (Throwable e) {
		}
		
		// Fallback when the path gave no id: the extra named by id_extra_name.
		if (StringUtils.isEmpty(adId)) {
			adId = weakMainActivity.get().getIntent().getStringExtra(getContext().getString(R.string.id_extra_name));
		}
	
		// Clears the enableInterceptTouchEvent flag on whichever container hosts this page:
		// contentRightView in three-column landscape, or contentView inside AdPageActivity. Swipes
		// on this page are handled by onTouch below.
		if (weakMainActivity.get().threeColumnsPage && ActivityShowHelper.isLandscape()) {
			if (weakMainActivity.get().contentRightView != null) {
				weakMainActivity.get().contentRightView.enableInterceptTouchEvent = false;
			}
		} else if (weakMainActivity.get() instanceof AdPageActivity) {
			if (weakMainActivity.get().contentView != null) {
				weakMainActivity.get().contentView.enableInterceptTouchEvent = false;
			}
		}
		
		// On HONEYCOMB and later the task goes to THREAD_POOL_EXECUTOR, because plain execute()
		// there runs tasks one at a time on a shared serial executor. The task handle is kept in
		// tasks.
		if (!StringUtils.isEmpty(adId)) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				tasks.add(new InitPageTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, adId));
			} else {
				tasks.add(new InitPageTask(false).execute(adId));
			}
		}
	}
	
	/**
	 * Each resume registers a new ManageAdReceiver for the manage-ad action, keeps it in
	 * receivers, and then syncs the notepad button with any ad already loaded.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (weakMainActivity.get() == null) {
			return;
		}
		ManageAdReceiver receiver = new ManageAdReceiver();
		weakMainActivity.get().registerReceiver(receiver, new IntentFilter(App.getContext().getString(R.string.intent_filter_manage_ad)));
		receivers.add(receiver);
		
		// Passing false still shows the filled icon when ad.isInNotepad() is true, so this call
		// only reflects the stored state.
		setNotepadImage(false);
	}

	/**
	 * Adds the notepad toggle first. NotepadActivity gets a plain search icon item, and every
	 * other host gets the full search view.
	 */
	@Override
	protected void onActionBarCreated(ActionbarLayout actionbar, BottomActionBarLayout bottomActionbar) {
		super.onActionBarCreated(actionbar, bottomActionbar);
		if (weakMainActivity.get() == null) {
			return;
		}
		actionbar.addItem(R.drawable.ic_actionbar_add_to_favorites, R.id.actionbar_item_notepad);
		if (weakMainActivity.get() instanceof NotepadActivity) {
			actionbar.addItem(R.drawable.ic_actionbar_search, R.id.actionbar_item_search);
		} else {
			actionbar.addSearchView();
		}
	}

	/**
	 * The notepad item toggles the ad in the notepad. Clear-search removes the filters extra from
	 * the host intent and refreshes the activity, so the rebuild runs without filters. Any other
	 * id goes to the base class.
	 */
	@Override
	public void onActionItemClick(View clickedView) {
		if (weakMainActivity.get() == null) {
			return;
		}
		int viewId = clickedView.getId();
		if (viewId == R.id.actionbar_item_notepad) {
			toggleInNotepad();
		} else if (viewId == R.id.actionbar_item_clear_search) {
			weakMainActivity.get().getIntent().removeExtra(App.getContext().getString(R.string.filters_extra_name));
			weakMainActivity.get().refresh();
		} else {
			super.onActionItemClick(clickedView);
		}
	}
	
	/**
	 * Создает фрагмент для последующего помещения в правый контент.
	 */
	public static AdFragment initBaseRightAdFragment(MainActivity parentActivity) {
		// Builds an empty AdFragment for the right pane with the right-hand home id. Its arrow
		// points left when the left content or the menu is open and right otherwise; the ad id
		// still comes from the host intent in initFragment.
		AdFragment result = new AdFragment();
		
		result.setHomeIdResource(R.id.actionbar_item_home_right);
		result.setHomeImageResource(
				parentActivity.contentLeftOpen || parentActivity.menuOpen ? 
						R.drawable.ic_actionbar_slide_left : R.drawable.ic_actionbar_slide_right);
		
		return result;
	}
	
	/**
	 * Releases what this page holds: the marker timer, the ad and the DAO object cache, the id,
	 * and each gallery view's drawing cache through its own removeFromMemory. With ad null,
	 * InitPageTask's cache check cannot match, so the next load goes to the server.
	 */
	public void removeFromMemory() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		ad = null;				
		App.getAdsDao().clearObjectCache();
		adId = null;
		
		if (imagesViewsArray != null && imagesViewsArray.length != 0) {
			for (GalleryImageView giv : imagesViewsArray) {
				giv.destroyDrawingCache();
				giv.removeFromMemory();
			}
		}
	}
		
	// Implementation of OnTouchListener ------------------------------------
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Swipe navigation for the page. A move counts as horizontal when x changes by more than
		// 50 px, but a vertical change of 50 px or more returns the event unhandled. Example: down
		// at (100, 200) and a move to (170, 220) give swipeToRight with no vertical swipe.
		if (weakMainActivity.get() == null) {
			return false;
		}
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				touchStartX = event.getX();
				touchStartY = event.getY();
				afterMovingUp = false;
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				boolean swipeToLeft = touchStartX - event.getX() > 50;
				boolean swipeToRight = event.getX() - touchStartX > 50;
				boolean swipeVertical = Math.abs(touchStartY - event.getY()) >= 50;
				if (swipeVertical) {
					return false;
				}
				// On phones and portrait tablets only a right swipe is acted on, and it opens the
				// menu. touchStartX = -1 then fails the >= 0 check, so the same gesture cannot
				// toggle the menu again.
				if (!ActivityShowHelper.isXlargeOrLargeLandscape()) {					
					if (swipeToRight && touchStartX >= 0 && weakMainActivity.get() != null) {
						weakMainActivity.get().toggleMenu(true);
						touchStartX = -1;
						afterMovingUp = true;
						return true;
					}
				} else if (touchStartX >= 0) {
					// On large landscape layouts the right pane is tried first: a left swipe opens
					// it, and a right swipe while it is open closes it. The left home item is the
					// slide source, or the right one when the left is absent; otherwise the left
					// pane is slid the same way.
					if ((swipeToLeft && !weakMainActivity.get().contentRightOpen) ||
							(weakMainActivity.get().contentRightOpen && swipeToRight)) {
						View slidedView = actionbarLayout.findViewById(R.id.actionbar_item_home_left);
						if (slidedView == null) {
							slidedView = actionbarLayout.findViewById(R.id.actionbar_item_home_right);
						}
						weakMainActivity.get().slideFragments(slidedView);
						touchStartX = -1;
						afterMovingUp = true;
						return true;
					} else if ((swipeToLeft && !weakMainActivity.get().contentLeftOpen) ||
							(swipeToRight && weakMainActivity.get().contentLeftOpen)) {
						View slidedView = actionbarLayout.findViewById(R.id.actionbar_item_home_left);
						weakMainActivity.get().slideFragments(slidedView);
						touchStartX = -1;
						afterMovingUp = true;
						return true;
					}
				}
				break;
			}
			// Consumes the UP only when this gesture already moved a panel, so a finished swipe is
			// not also taken as a tap.
			case MotionEvent.ACTION_UP: 
				return afterMovingUp;
		}
		return false;
	}
	
	// Private inner classes --------------------------------------------------
	
	private class ManageAdReceiver extends BroadcastReceiver {
		
		/**
		 * Reloads the ad on any manage-ad broadcast while the fragment is attached. refreshAd
		 * bypasses the response cache.
		 */
		ManageAdReceiver() {
		}
		
		@Override
		public void onReceive(final Context context, final Intent intent) {
			if (isDetached()) {
				return;
			}
			refreshAd();
		}
	}
	
	/**
	 * Starts an InitPageTask with refresh set, which skips the cached serverResponse and reloads
	 * from the server. Does nothing until an id is known.
	 */
	public void refreshAd() {
		if (!StringUtils.isEmpty(adId)) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				tasks.add(new InitPageTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, adId));
			} else {
				tasks.add(new InitPageTask(true).execute(adId));
			}
		}
	}
	
	/**
	 * Таск для начальной загрузки фрагмента.
	 */
	private class InitPageTask extends AsyncTask<String, Void, ServerResponse> {
		/**
		 * When false, a load of the id already shown reuses serverResponse. refreshAd and the
		 * broadcast path pass true.
		 */
		boolean refreshAd = false;
		
		/** Ad loaded in doInBackground; moved into ad on the UI thread in onPostExecute. */
		Ad loadedAd;
		
		public InitPageTask(boolean refresh) {
			refreshAd = refresh;
		}

		@Override
		protected void onPreExecute() {
			// testPreAndPostCantRun is checked before any view is touched, here and in
			// onPostExecute; when it returns true the progress indicator is left alone.
			if (TasksUtils.testPreAndPostCantRun(AdFragment.this)) {
				return;
			}
			loadingProgress.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected ServerResponse doInBackground(String... params) {
			// A call without an id yields a ServerResponse with code 900 and no ad.
			if (params == null || params.length == 0) {
				return new ServerResponse(900);
			}
			// Cache hit: same first id, a stored response and no refresh. ad is left as it is, and
			// onPostExecute rebuilds the views from it.
			if (ad != null && ad.firstId.equals(adId) && serverResponse != null && !refreshAd) {
				loadedAd = ad;
				return serverResponse;
			}
			// Cleared before the request so the previous ad is not kept after a failed load.
			// It is refilled from the server or from the database below.
			loadedAd = null;
			ServerResponse result = RequestsToServer.loadAdFromServer(params[0]);
			// Only code 100 with data and an available network counts as a good response. The
			// response is then cached, the ad is parsed from it, and the ad is saved to the
			// database.
			if (HttpConnectionUtils.isNetworkAvailable() && ServerResponse.CODE_SUCCESS == result.code && result.hasData()) {
				serverResponse = result;
				SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(App.getContext()); 
				loadedAd = Ad.refreshFromJSON(result.data, false, true);
				String adHistorySavePeriodValue = sharedPreferences.getString(
						App.getContext().getString(R.string.setting_ad_history_save_period), 
						App.getContext().getString(R.string.setting_default_value_for_ad_history_save_period));
				// The history period setting is stored as a string. Any positive value stamps
				// lastOpenDate with the current time before saving; 0 leaves lastOpenDate as
				// parsed.
				long adHistorySavePeriod = Long.parseLong(adHistorySavePeriodValue);
				if (adHistorySavePeriod > 0) {
					loadedAd.lastOpenDate = Calendar.getInstance().getTimeInMillis();
				}
				DatabaseUtils.addNewAdToDatabase(loadedAd);
			}
			// Fallback when the server gave nothing usable: the first stored Ad whose server_ad_id
			// equals the requested id. A database error maps to code 201; otherwise the original
			// server result is returned, even when the ad came from the database.
			if (loadedAd == null) {
				try {
					loadedAd = App.getAdsDao().queryForFirst(
							App.getAdsDao().queryBuilder()
								.where().eq("server_ad_id", params[0]).prepare());
				} catch (SQLException e) {
					Report.sendExceptionReport(e);
					return new ServerResponse(201);
				}
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(ServerResponse result) {
			ad = loadedAd;
			// Skips all UI work when the fragment can no longer run post steps or is not visible.
			if (TasksUtils.testPreAndPostCantRun(AdFragment.this)) {
				return;
			}
			if (!isVisible()) {
				return;
			}
			// Code 201, which the database fallback returns on error, replaces the right content
			// with AdPageNotFoundErrorFragment.
			if (result.code == ServerResponse.CODE_ACTION_UNAVAILABLE && weakMainActivity.get() != null) {
				weakMainActivity.get().showRightContentErrorPage(new AdPageNotFoundErrorFragment());
				return;
			}
			// With no usable ad, the response goes to checkServerResponseWithShowToast. If that
			// returns true, the spinner is hidden and nothing is built; the next check covers a
			// null ad when it returns false.
			if ((ad == null || StringUtils.isEmpty(ad.firstId)) && result.checkServerResponseWithShowToast(weakMainActivity.get())) {
				loadingProgress.setVisibility(View.GONE);
				return;
			}
						
			if (ad == null) {
				loadingProgress.setVisibility(View.GONE);
				return;
			}
			
			// Дополнительные данные
			
			setNotepadImage(ad.isInNotepad());

			// Sections are filled in a fixed order. Each init method reads mainView and ad
			// directly, so ad must be non-null from here on.
			initManageTools();
			
			initAdContent();

			initNotepadAdBar();
			
			// Contents
			
			initGallery();
			initMarkers();
			initClientBlock();
			
			// Bottom bar
			
			boolean ownAd = false;
			String promoBlockImageURL = "";
			String promoBlockPageURL = "";
			// Promo and ownership fields come only from a response that carries data. Without data
			// they stay empty and false, so the page has no promo and is built as for someone
			// else's ad.
			if (result.hasData()) {
				promoBlockImageURL = result.data.optString(JSON_FIELD_PROMO_BLOCK_IMAGE_URL);
				promoBlockPageURL = result.data.optString(JSON_FIELD_PROMO_BLOCK_PAGE_URL);
				ownAd = result.data.optBoolean(JSON_FIELD_OWN_AD);
			}
			initBottomToolBar(ownAd);
			initPromoBlock(promoBlockImageURL, promoBlockPageURL);
			
			// Footer
			
			initOtherAdInformation();
			initMap();
			initFooter();
			
			// Menu
			
			// Отображает меню поделиться
			addSharedDropDownMenuItems();
			
			// Other

			loadingProgress.setVisibility(View.GONE);
			
			// Чтобы работала навигация свайпами
			setOnTouchListeners(mainView);
		}
		
		/**
		 * Builds the share dialog content once per load: a separator and the mail-to-friend item,
		 * then a separator and an item for each text/plain send target from IntentUtils. The
		 * copy-text item and the share button come later, in the posted runnable, and the button
		 * opens the dialog.
		 */
		private void addSharedDropDownMenuItems() {
			final View sharedView;
			final ViewGroup sharedLayout; 
			
			// The subject is the title with HTML stripped plus a postfix. An empty title leaves
			// the subject empty and sends an analytics event instead.
			String sharedSubject = "";
			if (StringUtils.isNotEmpty(ad.title)) {
				sharedSubject = Html.fromHtml(ad.title).toString() + " " + App.getContext().getString(R.string.share_ads_link_title_postfix);				
			} else {
				Report.sendAnalyticsEvent("Error", ANALYTICS_ACTION, "Ad title is null");
			}
			
			try {
				// Uses the application context when the activity reference is gone. An inflation
				// failure is reported and leaves the page without a share button.
				sharedView = View.inflate(weakMainActivity.get() != null ? weakMainActivity.get() : App.getContext(), R.layout.dialog_layout_share_ad, null);
				if (sharedView == null) {
					Report.sendAnalyticsEvent("Error", ANALYTICS_ACTION, "Shared scroll view is null");
					return;
				}
				sharedLayout = (ViewGroup) sharedView.findViewById(R.id.dialog_share_ad_layout);
				if (sharedLayout == null) {
					Report.sendAnalyticsEvent("Error", ANALYTICS_ACTION, "Shared layout is null");
					return;
				}
			} catch (Exception e) {
				Report.sendExceptionReport(e);
				return;
			}

			sharedLayout.addView(getShareDialogItemsSeparator());
			sharedLayout.addView(getMailToFriendSharedItem());
			
			final String shareAdText = getSharedAdText();
			
			Map<Intent, ResolveInfo> filteredIntentsMap = IntentUtils.getIntentForMIMETypeSend("text/plain", sharedSubject, shareAdText, "", ad.link);
			for (Map.Entry<Intent, ResolveInfo> entry : filteredIntentsMap.entrySet()) {
				sharedLayout.addView(getShareDialogItemsSeparator());
				sharedLayout.addView(getSharedMenuItem(entry.getKey(), entry.getValue()));
			}
			
			// Dialog creation and the action bar change are posted to handler, and skipped if the
			// activity is gone when the runnable runs.
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (weakMainActivity.get() == null) {
						return;
					}
					final Dialog sharedDialog = new Dialog(weakMainActivity.get());
					sharedDialog.requestWindowFeature(Window.FEATURE_CONTEXT_MENU);
					sharedDialog.setTitle(App.getContext().getString(R.string.dialog_title_share_ad));
					sharedDialog.setContentView(sharedView);
					
					// Inserted at index 0, at the top. It is added here because it needs
					// sharedDialog, which only exists in this runnable, to close the dialog after
					// copying.
					sharedLayout.addView(getCopyTextSharedItem(sharedDialog, shareAdText), 0);
					
					actionbarLayout.addItem(R.drawable.ic_actionbar_share, R.id.actionbar_item_share);
					View shareButton = actionbarLayout.findViewById(R.id.actionbar_item_share);
					shareButton.setOnClickListener(new View.OnClickListener() {							
						@Override
						public void onClick(View v) {
							sharedDialog.show();		
						}
					});
				}
			});
		}
		
		/**
		 * A full-width line one pixel high in normal_separator colour, placed between share items.
		 */
		public View getShareDialogItemsSeparator() {
			LinearLayout result = new LinearLayout(weakMainActivity.get());
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
			result.setLayoutParams(params);
			result.setBackgroundColor(App.getContext().getResources().getColor(R.color.normal_separator));
			result.setPadding(ViewShowHelper.IN_PADDING, ViewShowHelper.IN_PADDING, ViewShowHelper.IN_PADDING, ViewShowHelper.IN_PADDING);
			return result;
		}
		/**
		 * Opens SendMessageToFriend with the ad's first id in code_extra_name.
		 * FLAG_ACTIVITY_NEW_TASK is set because the context may be the application context, and
		 * Android starts an activity from a non-activity context only in a new task.
		 */
		private View getMailToFriendSharedItem() {
			final Context context = weakMainActivity.get() != null ? weakMainActivity.get() : App.getContext();
			LinearLayout result = (LinearLayout) View.inflate(context, R.layout.dialog_share_ad_item, null);
			result.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					context.startActivity(new Intent(context, SendMessageToFriend.class)
						.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
						.putExtra(App.getContext().getString(R.string.code_extra_name), ad.firstId)
					);
				}
			});
			((TextView) result.findViewById(R.id.dropdown_menu_item_text)).setText(R.string.send_msg_to_friend_page_title);
			((ImageView) result.findViewById(R.id.dropdown_menu_item_image)).setImageResource(R.drawable.mail);
			return result;
		}
		/**
		 * Copies the assembled share text through the deprecated text.ClipboardManager, then
		 * closes the share dialog if it is showing.
		 */
		private View getCopyTextSharedItem(final Dialog sharedDialog, final String text) {
			final Context context = weakMainActivity.get() != null ? weakMainActivity.get() : App.getContext();
			LinearLayout result = (LinearLayout) View.inflate(context, R.layout.dialog_share_ad_item, null);
			result.setOnClickListener(new View.OnClickListener() {
				@SuppressWarnings("deprecation")
				@Override
				public void onClick(View v) {
					if (weakMainActivity.get() == null) {
						return;
					}
					ClipboardManager clipboard = (ClipboardManager) weakMainActivity.get().getSystemService(Context.CLIPBOARD_SERVICE);
					clipboard.setText(text);
					if (sharedDialog != null && sharedDialog.isShowing()) {
						sharedDialog.cancel();
					}
				}
			});
			((TextView) result.findViewById(R.id.dropdown_menu_item_text)).setText(R.string.copy_text_text);
			((ImageView) result.findViewById(R.id.dropdown_menu_item_image)).setImageResource(R.drawable.ic_copy);
			return result;
		}
		/**
		 * Assembles plain share text from what is on screen: the title view, the ad link, the map
		 * button text after the location label, the properties, and the full ad text, each
		 * followed by a blank line. Each part has its own try, so a missing view or field drops
		 * only that part. Returns null when the activity is gone.
		 */
		private String getSharedAdText() {
			if (weakMainActivity.get() == null) {
				return null;
			}
			StringBuilder stringBuilder = new StringBuilder("");
			try {
				TextView title = (TextView) (weakMainActivity.get().findViewById(R.id.ad_page_title)); 
				String sharedText = title.getText().toString();
				if (StringUtils.isNotEmpty(sharedText)) {
					stringBuilder.append(sharedText);
					stringBuilder.append("\n\n");
				}
			} catch (Throwable e) { 
			}
			try {
				if (StringUtils.isNotEmpty(ad.link)) {
					stringBuilder.append(ad.link);
					stringBuilder.append("\n\n");
				}
			} catch (Throwable e) {
			}
			try {
				TextView geo = (TextView) mainView.findViewById(R.id.ad_page_map_button);
				String sharedText = geo.getText().toString();					
				if (StringUtils.isNotEmpty(sharedText)) {
					stringBuilder.append(App.getContext().getString(R.string.location_text));
					stringBuilder.append(sharedText);
					stringBuilder.append("\n\n");
				}
			} catch (Throwable e) {
			}
			try {
				// Properties come in two forms, as in initAdContent: HTML containing <b>, read
				// back from the rendered view, or a JSON array of name, value and optional
				// measureUnit. Example: name Area, value 50 and measureUnit m2 give the line
				// "Area: 50 m2". Entries that are not objects are skipped, and a blank line
				// follows a non-empty list.
				if (ad.properties.contains("<b>")) {
					TextView properties = (TextView) weakMainActivity.get().findViewById(R.id.ad_page_properties);
					String sharedText = properties.getText().toString();
					if (StringUtils.isNotEmpty(sharedText)) {
						stringBuilder.append(sharedText);
						stringBuilder.append("\n\n");
					}
				} else {
					try {
						JSONArray propertyJSONArray = new JSONArray(ad.properties);
						final int length = propertyJSONArray.length();
						for (int i = 0; i < length; i++) {
							JSONObject propertyJSON = propertyJSONArray.optJSONObject(i);
							if (propertyJSON == null) {
								continue;
							}
							stringBuilder.append(propertyJSON.optString("name"));
							stringBuilder.append(": ");
							stringBuilder.append(propertyJSON.optString("value"));
							if (propertyJSON.has("measureUnit")) {
								stringBuilder.append(" ");
								stringBuilder.append(propertyJSON.optString("measureUnit"));
							}
							stringBuilder.append("\n");
						}
						if (propertyJSONArray.length() > 0) {
							stringBuilder.append('\n');
						}
					} catch (JSONException e) {
						Report.sendExceptionReport(e);
					}
				}
			} catch (Throwable e) {
			}
			try {
				TextView text = (TextView) (weakMainActivity.get().findViewById(R.id.ad_page_text));
				String sharedText = text.getText().toString();
				if (StringUtils.isNotEmpty(sharedText)) {
					stringBuilder.append(sharedText);
					stringBuilder.append("\n\n");
				}
			} catch (Throwable e) {
			}
			return stringBuilder.toString();
		}

		/**
		 * Пункт меню "поделиться", открывающий страницу по ссылке в диалоге с WebView.
		 */
		private View getSharedMenuItem(int textId, int imageId, final String url) {
			// Share item that opens url in a web dialog with a progress bar. The bar shows while a
			// page loads and the WebView appears only after it finishes. Focus moves to the
			// dialog's edit field and then down to the WebView.
			final Context context = weakMainActivity.get() != null ? weakMainActivity.get() : App.getContext();
			LinearLayout result = (LinearLayout) View.inflate(context, R.layout.dialog_share_ad_item, null);
			result.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (weakMainActivity.get() == null) {
						return;
					}
					final AlertDialog webDialog;
					try {
						webDialog = new AlertDialog.Builder(weakMainActivity.get())
							.setView(View.inflate(weakMainActivity.get(), R.layout.dialog_layout_web, null))
							.create();
						webDialog.setCancelable(true);
						webDialog.setCanceledOnTouchOutside(false);
						webDialog.show();
					} catch (Throwable e) {
						Report.sendExceptionReport(e);
						Toast.makeText(context, R.string.other_error_msg, Toast.LENGTH_LONG).show();
						return;
					}
					final ProgressBar progressBar = (ProgressBar) webDialog.findViewById(R.id.dialog_layout_progress);
					final WebView webView = (WebView) webDialog.findViewById(R.id.dialog_layout_web_view);
					webView.getSettings().setJavaScriptEnabled(true);
					WebSettings settings = webView.getSettings();
					settings.setJavaScriptEnabled(false);
					settings.setSupportZoom(true);
					webView.setWebViewClient(new WebViewClient() {
						@Override
						public void onPageFinished(WebView view, String pageUrl) {
							progressBar.setVisibility(View.GONE);
							webView.setVisibility(View.VISIBLE);
							webDialog.findViewById(R.id.dialog_layout_edit).requestFocus();
							try {
								webView.requestFocus(View.FOCUS_DOWN);
							} catch (Throwable e) {
								Report.sendExceptionReport(e);
							}
						}

						@Override
						public void onPageStarted(WebView view, String pageUrl, Bitmap favicon) {
							webView.setVisibility(View.GONE);
							progressBar.setVisibility(View.VISIBLE);
						}
					});
					webDialog.findViewById(R.id.dialog_layout_edit).requestFocus();
					webView.requestFocus(View.FOCUS_DOWN);
					webView.loadUrl(url);
				}
			});
			((TextView) result.findViewById(R.id.dropdown_menu_item_text)).setText(textId);
			((ImageView) result.findViewById(R.id.dropdown_menu_item_image)).setImageResource(imageId);
			return result;
		}
		/**
		 * Share item for one resolved target. The label and icon come from the package manager,
		 * and a tap starts the prepared send intent in a new task.
		 */
		private View getSharedMenuItem(final Intent shareIntent, ResolveInfo resolveInfo) {			
			final Context context = weakMainActivity.get() != null ? weakMainActivity.get() : App.getContext();
			LinearLayout result = (LinearLayout) View.inflate(context, R.layout.dialog_share_ad_item, null);
			result.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					context.startActivity(shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				}
			});
			((TextView) result.findViewById(R.id.dropdown_menu_item_text)).setText(resolveInfo.loadLabel(App.getContext().getPackageManager()));
			((ImageView) result.findViewById(R.id.dropdown_menu_item_image)).setImageDrawable(resolveInfo.loadIcon(App.getContext().getPackageManager()));
			return result;
		}

		/**
		 * Устанавливает слушатель касаний для вьюшки и всех ее дочерних вьюшек,
		 * кроме галереи, у которой своя обработка касаний.
		 */
		private void setOnTouchListeners(View v) {
			// Skips the gallery scroll view and its image row, and with them all their children,
			// because initGallery gives them their own touch handling. Every other view in the
			// tree gets this fragment as its listener, but only views present when this runs.
			if (v == null || v.getId() == R.id.ad_page_gallery_scroll || v.getId() == R.id.ad_page_gallery_layout) {
				return;
			}
			v.setOnTouchListener(AdFragment.this);
			if (!(v instanceof ViewGroup)) {
				return;
			}
			
			ViewGroup vGroup = (ViewGroup) v;
			final int childCount = vGroup.getChildCount();
			for (int i = 0; i < childCount; ++i) {
				setOnTouchListeners(vGroup.getChildAt(i));
			}
		}
		
		/**
		 * Rebuilds the gallery from ad.getImages(): one GalleryImageView per image in a horizontal
		 * row and one indicator per image. A touch listener turns a tap into opening the viewer
		 * and a fling into snapping to the nearest image.
		 */
		private void initGallery() {
			List<AdImage> imageList = ad.getImages();
			final LinearLayout imageLayout = (LinearLayout) mainView.findViewById(R.id.ad_page_gallery_layout);
			imageLayout.removeAllViews();
			final LinearLayout indicators = (LinearLayout) mainView.findViewById(R.id.ad_page_gallery_indicator);
			indicators.removeAllViews();
			final HorizontalScrollView scrollView = (HorizontalScrollView) mainView.findViewById(R.id.ad_page_gallery_scroll);
			scrollView.setSmoothScrollingEnabled(true);
			/*
			 * Касание изображения открывает его просмотр,
			 * свайп докручивает галерею до ближайшего изображения.
			 */
			scrollView.setOnTouchListener(new View.OnTouchListener() {
				// downX is where the current touch went down. minScrollLength is 10 dp converted
				// to pixels, the travel that separates a drag from a tap.
				private float downX;
				private final float minScrollLength = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, ActivityShowHelper.getMetrics());
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (weakMainActivity.get() == null) {
						return false;
					}
					// Scroll offset at the time of this event. Image edges are compared against it
					// because getLeft and getRight are in the row's coordinates, not the screen's.
					final int initScrollX = v.getScrollX();
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// Lets the parent intercept again at the start of each touch. Once the
						// finger travels more than minScrollLength, interception is disallowed, so
						// a page swipe and the gallery scroll do not both act on one drag.
						scrollView.requestDisallowInterceptTouchEvent(false);
						downX = event.getX();
						break;
					case MotionEvent.ACTION_MOVE:
						// Не даем родителю перехватывать горизонтальную прокрутку
						if (Math.abs(downX - event.getX()) > minScrollLength) {
							scrollView.requestDisallowInterceptTouchEvent(true);
						}
						break;
					case MotionEvent.ACTION_UP:
						
						// On release the listener decides between a tap and a snap. A tap is a
						// release within minScrollLength of the down point; the image whose
						// visible span (its edges minus initScrollX) contains upX opens in
						// AdImageViewActivity at index i. A video image returns without opening,
						// and its own click handler acts instead.
						final float upX = event.getX();
						final boolean scrollLeft = downX > upX;
						
						// Прокрутка вообще необходима?
						final boolean scrollNeeded = !(Math.abs(downX - event.getX()) < minScrollLength);
						
						final float coords = upX;
						final int imageCount = imageLayout.getChildCount();
						for (int i = 0; i < imageCount; ++i) {
							final View image = imageLayout.getChildAt(i);
							final int leftImageX = image.getLeft();
							final int rightImageX = image.getRight();
							// Регистрация нажатия		
							if (!scrollNeeded && leftImageX - initScrollX < coords && rightImageX - initScrollX > coords && ad != null) {
								if (image instanceof GalleryImageView) {
									GalleryImageView galleryImage = (GalleryImageView) image;
									if (galleryImage.image != null && galleryImage.image.isVideoExtRef()) {
										return true;
									}
								}
								weakMainActivity.get().startActivity(
										new Intent(weakMainActivity.get(), AdImageViewActivity.class)
											.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
											.putExtra(App.getContext().getString(R.string.images_extra_name), ad.getImages())
											.putExtra(App.getContext().getString(R.string.selected_extra_name), i));
								break;
							}
							// Скроллинг
							if (!scrollNeeded || leftImageX >= initScrollX || rightImageX <= initScrollX) {
								continue;
							}
							// Snap: the loop stops at the image cut by the viewport's left edge,
							// and this local size_l pixel threshold shadows the field. Example:
							// image 0 spans 0 to 400, size_l is 40 and scrollX is 100. A leftward
							// fling gives 0 + 40 < 100, so toNext is true: scroll to 400 and
							// highlight indicator 1. A rightward fling gives 400 - 40 < 100, which
							// is false, so it scrolls back to 0 and highlights indicator 0.
							final int minScrollLength = App.getContext().getResources().getDimensionPixelSize(R.dimen.size_l);
							final boolean toNext = scrollLeft ? (leftImageX + minScrollLength < initScrollX) : (rightImageX - minScrollLength < initScrollX);
							final int finalPosition = toNext ? i + 1 : i;
							// Posted so the smooth scroll starts after the current touch is
							// handled. The indicator matching finalPosition gets the pressed
							// colour and the rest turn gray.
							scrollView.post(new Runnable() {        
								@SuppressWarnings("deprecation")
								@Override
								public void run() {
									scrollView.smoothScrollTo(toNext ? rightImageX : leftImageX, v.getScrollY());
									
									final int imageCount = indicators.getChildCount();
									for (int j = 0; j < imageCount; ++j) {
										indicators.getChildAt(j).setBackgroundColor(j == finalPosition ? 
												App.getContext().getResources().getColor(R.color.button_pressed_background) : 
												App.getContext().getResources().getColor(R.color.gray));
									}
								}
							});
							break;
						}
						// UP is always consumed. DOWN and MOVE return false so that
						// HorizontalScrollView still does its own scrolling.
						return true;
					}
					return false;
				}
			});
			final int imageCount = imageList.size();
			// Kept so removeFromMemory can release each image view later.
			imagesViewsArray = new GalleryImageView[imageCount];
			for (int i = 0; i < imageCount; ++i) {
				final AdImage image = imageList.get(i);
				GalleryImageView galleryImage = new GalleryImageView(tasks, image, true);
				// For external video links, the big image opens the link with ACTION_VIEW. A
				// missing handler or any other failure is ignored.
				if (image.isVideoExtRef()) {
					View imageView = galleryImage.findViewById(R.id.ad_image_big_image);
					if (imageView != null) {
						imageView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (weakMainActivity != null && weakMainActivity.get() != null) {
									try {
										Intent intent = new Intent(Intent.ACTION_VIEW);
										intent.setData(Uri.parse(image.getExtRef()));
										startActivity(intent);
									} catch (Exception e) {
									}
								}
							}
						});
					}
				}
				// Right padding spaces the images apart. An indicator view is inflated into the
				// indicator row for every image, in the same order.
				galleryImage.setPadding(0, 0, ViewShowHelper.IN_PADDING, 0);
				imagesViewsArray[i] = galleryImage;
				imageLayout.addView(galleryImage);
				View.inflate(App.getContext(), R.layout.view_image_gallery_indicator, indicators);
			}
			// With more than one image, the first indicator is highlighted and the row is shown. A
			// single image, or none, is centred instead.
			if (imageCount > 1) {
				indicators.getChildAt(0).setBackgroundColor(App.getContext().getResources().getColor(R.color.button_pressed_background));
				indicators.setVisibility(View.VISIBLE);
			} else {
				imageLayout.setGravity(Gravity.CENTER);
			}
		}
		
		/**
		 * Shows marker images from styleAdMarkersJSON, an object with a urls array and a
		 * changePeriod. The first URL is displayed at once; with several, a Timer runs
		 * ShowAdHelper.MarkerChanger every changePeriod milliseconds, starting after one period,
		 * and it posts through handler. Parse errors are reported and leave the marker blank.
		 */
		private void initMarkers() {
			if (StringUtils.isEmpty(ad.styleAdMarkersJSON)) {
				return;
			}
			JSONObject markersJSON = null;
			try {
				markersJSON = new JSONObject(ad.styleAdMarkersJSON);
			} catch (JSONException e1) {
				Report.sendExceptionReport(e1);
				return;
			}
			if (markersJSON == null) {
				return;
			}
			JSONArray markersURLsJSONArray = markersJSON.optJSONArray("urls");
			if (markersURLsJSONArray == null || markersURLsJSONArray.length() <= 0) {
				return;
			}
			final int changePeriod = markersJSON.optInt("changePeriod");
			String[] markersURLsArray;
			
			// index always equals m, so the array is a plain in-order copy of the JSON strings.
			int index = 0;
			markersURLsArray = new String[markersURLsJSONArray.length()];
			for (int m = 0, c = markersURLsJSONArray.length(); m < c; ++m, ++index) {
				markersURLsArray[index] = markersURLsJSONArray.optString(m);
			}
			ImageView imageView;
			imageView = (ImageView) mainView.findViewById(R.id.ad_page_marker);
			ImageLoader.getInstance().displayImage(markersURLsArray[0], imageView);
			if (markersURLsArray.length > 1) {
				// The timer is stored in the field so removeFromMemory can cancel it.
				if (timer != null) {
					timer.cancel();
				}
				timer = new Timer();
				final ShowAdHelper.MarkerChanger markerChanger = new ShowAdHelper.MarkerChanger(markersURLsArray, imageView, handler);
				timer.scheduleAtFixedRate(markerChanger, changePeriod, changePeriod);
			}
		}
		
		/**
		 * Sets the actual-date text only when publicationDate is present; otherwise the layout's
		 * own text stays.
		 */
		private void initOtherAdInformation() {
			// Дата актуальности
			if (StringUtils.isNotEmpty(ad.publicationDate)) {
				((TextView) mainView.findViewById(R.id.ad_page_actual_date)).setText(ad.publicationDate);
			}
		}
		
		/**
		 * Fills the title, properties, price and text. The fragment title falls back to
		 * ad_page_title when the ad has none. The title view gets tag spans from styleAdTagsJSON
		 * and, when ad.message is set, that message on a new line in red.
		 */
		private void initAdContent() {
			setFragmentTitle(StringUtils.isEmpty(ad.title) ? App.getContext().getString(R.string.ad_page_title) : ad.title);

			final TextView titleView = (TextView) mainView.findViewById(R.id.ad_page_title);
			CharSequence titleSource = StringUtils.isEmpty(ad.title) ? "" : Html.fromHtml(ad.title);
			SpannableStringBuilder spannableTitle = ShowAdHelper.getAdTagsString(titleSource, ad.styleAdTagsJSON);
			if (StringUtils.isNotEmpty(ad.message)) {
				spannableTitle.append(Html.fromHtml("<br/><font color='#ee0000'>" + ad.message + "</font>"));
			}
			titleView.setText(spannableTitle);
			
			if (StringUtils.isEmpty(ad.properties)) {
				 mainView.findViewById(R.id.ad_page_properties_layout).setVisibility(View.GONE);
			} else {
				 mainView.findViewById(R.id.ad_page_properties_layout).setVisibility(View.VISIBLE);
				// HTML properties, recognised by a <b> tag, go into one TextView. Otherwise the
				// JSON array becomes one row per property, with the name column fixed at 45% of
				// the content width on large landscape layouts and 55% elsewhere; for example,
				// 1000 px of content gives 550 px.
				if (ad.properties.contains("<b>")) {
					TextView propView = (TextView) mainView.findViewById(R.id.ad_page_properties);
					propView.setText(Html.fromHtml(ad.properties));
				} else {
					ViewGroup propViewGroup = (ViewGroup) mainView.findViewById(R.id.ad_page_properties_layout);
					propViewGroup.removeAllViews();
					final double maxNameColumnWidthKoef = ActivityShowHelper.isXlargeOrLargeLandscape() ? 0.45 : 0.55;
					final int maxNameColumnWidth = (int) ((float)ActivityShowHelper.getContentWidth() * maxNameColumnWidthKoef);
					try {
						JSONArray propertyJSONArray = new JSONArray(ad.properties);
						final int length = propertyJSONArray.length();
						for (int i = 0; i < length; ++i) {
							JSONObject propertyJSON = propertyJSONArray.optJSONObject(i);
							if (propertyJSON == null) {
								continue;
							}
							StringBuilder valueBuilder = new StringBuilder(propertyJSON.optString("value"));
							if (propertyJSON.has("measureUnit")) {
								valueBuilder.append(" ");
								valueBuilder.append(propertyJSON.optString("measureUnit"));
							}
							// The two entities are replaced before Html.fromHtml, so quotes and
							// non-breaking spaces become plain characters. A value at least
							// long_text_min_length long uses the long-text layout and leaves the
							// name width unconstrained.
							final String value = valueBuilder.toString().replaceAll("&#034;", "\"").replaceAll("&nbsp;", " ");
							
							final boolean needMultiline = value.length() >= App.getContext().getResources().getInteger(R.integer.long_text_min_length);
							final View propertyItemView = View.inflate(App.getContext(), 
									needMultiline ? R.layout.layout_ad_page_properties_longtext : R.layout.layout_ad_page_properties, null);
							
							TextView nameView = (TextView) propertyItemView.findViewWithTag("name");
							nameView.setText(propertyJSON.optString("name") + ":");
							if (!needMultiline) {
								nameView.setMinWidth(maxNameColumnWidth);
								nameView.setMaxWidth(maxNameColumnWidth);
							}
							
							TextView valueView = (TextView) propertyItemView.findViewWithTag("value");
							valueView.setText(Html.fromHtml(value));
							
							propViewGroup.addView(propertyItemView);
						}
					} catch (JSONException e) {
						Report.sendExceptionReport(e);
					}
				}
			}

			// Txt Block
			if (StringUtils.isNotEmpty(ad.price)) {
				((TextView) mainView.findViewById(R.id.ad_page_price)).setText(ShowAdHelper.getOldPriceString(ad.oldPrice, ad.price));
			}
			
			// Body text is ad.text with style tags removed. previewText is rendered with
			// PreviewTextTag only when there is no text, no properties and no price.
			CharSequence text = "";
			if (StringUtils.isNotEmpty(ad.text)) {
				text = StringUtils.removeStyleTags(ad.text);
			} else if (StringUtils.isEmpty(ad.properties) && StringUtils.isEmpty(ad.price) && StringUtils.isNotEmpty(ad.previewText)) {
				PreviewTextTag tagHandler = new PreviewTextTag();
				text = Html.fromHtml(ad.previewText, null, tagHandler);
			}
			
			final TextView textView = (TextView) mainView.findViewById(R.id.ad_page_text);
			textView.setVerticalScrollBarEnabled(false);
			final View cut = mainView.findViewById(R.id.ad_page_text_cut);
			final TextView showAllTextButton = (TextView) mainView.findViewById(R.id.ad_page_text_show_all);
			// With no text, the text view, its cut overlay and the show-all button are all hidden.
			if (StringUtils.isEmpty(text.toString())) {
				textView.setVisibility(View.GONE);
				cut.setVisibility(View.GONE);
				showAllTextButton.setVisibility(View.GONE);
			} else {
				textView.setVisibility(View.VISIBLE);
				showAllTextButton.setVisibility(View.INVISIBLE);
				textView.setText(text);
				// The line count is estimated on an unattached copy measured at the content width
				// with the same text size. Example: a measured height of 500 and a line height of
				// 100 give 5 lines, and 5 - 1 > 3, so the cut and the show-all button appear; the
				// button toggles between 3 lines and 1000.
				TextView textCopy = new TextView(weakMainActivity.get());
				textCopy.setText(text);
				textCopy.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getTextSize());
				final int measureContentWidth = ActivityShowHelper.getContentWidth();
				textCopy.measure(View.MeasureSpec.makeMeasureSpec(measureContentWidth, View.MeasureSpec.AT_MOST),
						View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
				final int height = textCopy.getMeasuredHeight();
				final int lineCount = height / textCopy.getLineHeight();
				if (lineCount - 1 > 3) {
					cut.setVisibility(View.VISIBLE);
					showAllTextButton.setVisibility(View.VISIBLE);
					showAllTextButton.setOnClickListener(new View.OnClickListener() {
						// Tracks whether the full text is shown; starts collapsed.
						boolean textShowing = false;

						@Override
						public void onClick(View v) {
							if (textShowing) {
								textView.setMaxLines(3);
								textView.requestLayout();
								showAllTextButton.setText(R.string.text_show_all_text);
								cut.setVisibility(View.VISIBLE);
								textShowing = false;
							} else {
								textView.setMaxLines(1000);
								textView.requestLayout();
								showAllTextButton.setText(R.string.text_hide_ad_text);
								cut.setVisibility(View.GONE);
								textShowing = true;
							}
						}
					});
				}
			}
		}
		
		/**
		 * Promo block. When a page URL exists, a tap opens it in the browser with
		 * registrationPoint=android added, joined with & if the URL already has a query and with ?
		 * otherwise; for example, promo?a=1 becomes promo?a=1&registrationPoint=android. The image
		 * view is hidden while loading and after a failure or cancel, and shown only on success.
		 */
		private void initPromoBlock(String image, final String hrefPage) {
			final ImageView promoBlockImageView = (ImageView) mainView.findViewById(R.id.ad_page_promo_block);
			if (StringUtils.isNotEmpty(hrefPage)) {
				promoBlockImageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						final String link = hrefPage + (hrefPage.contains("?") ? "&" : "?") + 
								"registrationPoint=android";
						Intent intent = new Intent(Intent.ACTION_VIEW)
						.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET)
                        .setData(android.net.Uri.parse(link));
						try {
							App.getContext().startActivity(intent);
						} catch (ActivityNotFoundException e) {
							Report.sendExceptionReport(e);
							Report.sendAnalyticsEvent("Error", "AdPagePromoBlock", "ActivityNotFoundException");
						}
					}
				});
			}
			
			if (StringUtils.isNotEmpty(image)) {
				ImageLoader.getInstance().displayImage(image,
						promoBlockImageView, new ImageLoadingListener() {
							@Override
							public void onLoadingStarted(String imageUri, View view) {
								promoBlockImageView.setVisibility(View.GONE);
							}

							@Override
							public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
								// The failure reason becomes the analytics label: the type, a bar,
								// then the cause, with either part left out when null.
								String category = "Error",
										action = "AdPagePromoImage";
								StringBuilder nameBuilder = new StringBuilder("");
								if (failReason != null) {
									if (failReason.getType() != null) {
										nameBuilder.append(failReason.getType().toString());
										nameBuilder.append(" | ");
									}
									if (failReason.getCause() != null) {
										nameBuilder.append(failReason.getCause().toString());
									}
								}
								Report.sendAnalyticsEvent(category, action, nameBuilder.toString());
								promoBlockImageView.setVisibility(View.GONE);
							}

							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
								promoBlockImageView.setVisibility(View.VISIBLE);
							}

							@Override
							public void onLoadingCancelled(String imageUri, View view) {
								promoBlockImageView.setVisibility(View.GONE);
							}
						});
			}
		}
		
		/**
		 * Sets up a button that opens the send-message form described by the given JSON; with no
		 * JSON the button is hidden. successListener runs first on a click, which the contacts
		 * dialog uses to close itself.
		 */
		private void initSendMessageButton(View sendMsgToAuthorButton, final String sendMsgToAuthorFormJSON, final BaseListener successListener) {
			if (weakMainActivity == null || sendMsgToAuthorButton == null) {
				return;
			}
			
			if (StringUtils.isEmpty(sendMsgToAuthorFormJSON)) {
				sendMsgToAuthorButton.setVisibility(View.GONE);
				return;
			}
			
			sendMsgToAuthorButton.setVisibility(View.VISIBLE);
			sendMsgToAuthorButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (weakMainActivity.get() == null) {
						return;
					}
					if (successListener != null) {
						successListener.execute(null);
					}

					// Large landscape hosts other than AdPageActivity show the form in the right
					// pane. The ad id and form JSON go on the host activity's intent, and
					// SimpleSendMessageFormFragment replaces content_right under the tag
					// content-right-slide with a back stack entry. Elsewhere SendMessageActivity
					// starts with the same extras. Both paths pass ad.id, not firstId.
					if (ActivityShowHelper.isXlargeOrLargeLandscape() && 
							!(weakMainActivity.get() instanceof AdPageActivity)) {
						weakMainActivity.get().getIntent()
							.putExtra(App.getContext().getString(R.string.code_extra_name), String.valueOf(ad.id))
							.putExtra(App.getContext().getString(R.string.form_json_extra_name), sendMsgToAuthorFormJSON);
						weakMainActivity.get()
							.getSupportFragmentManager().beginTransaction()
							.replace(R.id.content_right, new SimpleSendMessageFormFragment(), "content-right-slide").addToBackStack(null)
							.commit();
					} else {
						try {
							weakMainActivity.get().startActivity(new Intent(weakMainActivity.get(), SendMessageActivity.class)
								.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
								.putExtra(App.getContext().getString(R.string.code_extra_name), String.valueOf(ad.id))
								.putExtra(App.getContext().getString(R.string.form_json_extra_name), sendMsgToAuthorFormJSON));
						} catch (NullPointerException e) {
							Report.sendExceptionReport(e);
							Report.sendAnalyticsEvent("Error", "AdPageSendMessage", String.valueOf(v.getId()));
							Toast.makeText(weakMainActivity.get(), R.string.other_error_msg, Toast.LENGTH_SHORT).show();
						}
					}
				}
			});
		}
		
		/**
		 * Client block built from the clientType JSON. It needs a non-empty name; otherwise an
		 * analytics event is sent and the block stays as laid out. It shows the name and optional
		 * logo, hides the go-to text when there are no contacts, and makes the block clickable.
		 */
		private void initClientBlock() {
			if (StringUtils.isNotEmpty(ad.clientType)) {
				try {
					final JSONObject clientTypeJSON = new JSONObject(ad.clientType);
					final String name = clientTypeJSON.optString("name");
					if (StringUtils.isEmpty(name)) {
						String category = "Error",
								action = "AdPage",
								stringBuilder = "Client name empty - " + ad.firstId;
						Report.sendAnalyticsEvent(category, action, stringBuilder);
						return;
					}
					
					TextView nameView = (TextView) mainView.findViewById(R.id.ad_client_name);
					nameView.setText(Html.fromHtml(name));
					
					final String logoPath = clientTypeJSON.optString("logoUrl");
					ImageView logoView = (ImageView) mainView.findViewById(R.id.ad_client_logo); 
					if (StringUtils.isNotEmpty(logoPath)) {
						ImageLoader.getInstance().displayImage(logoPath, logoView);
					}
					
					if (StringUtils.isEmpty(ad.contactsJSON)) {
						mainView.findViewById(R.id.ad_client_go_to_text).setVisibility(View.GONE);
					}
					
					View clientViewsContainer = mainView.findViewById(R.id.ad_page_client_block);
					clientViewsContainer.setVisibility(View.VISIBLE);
					
					View clientView = clientViewsContainer.findViewById(R.id.ad_client_content);
					clientView.setBackgroundResource(R.drawable.image_button_background);
					clientView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (weakMainActivity.get() == null) {
								Report.sendExceptionReport("Contacts. Main activity == null.");
								return;
							}
							
							if (ad == null) {
								Report.sendExceptionReport("Contacts. ad == null.");
								return;
							}
							
							// Contacts are parsed at click time from ad.contactsJSON, and a parse
							// error shows a generic error toast. With contacts, the raw JSON,
							// client info and title go on the host intent under contactsJSON,
							// clientInfo and title before contactsListener, set in onAttach, is
							// notified; without a listener only the extras are set.
							ArrayList<AdContact> contacts = null;
							if (StringUtils.isNotEmpty(ad.contactsJSON)) {
								try {
									contacts = JsonParser.parseAdContacts(new JSONArray(ad.contactsJSON));
								} catch (JSONException e) {
									Report.sendExceptionReport("Contacts parse error ad - " + ad.firstId + " json - " + ad.contactsJSON, e);
									Toast.makeText(weakMainActivity.get(), R.string.other_error_msg, Toast.LENGTH_SHORT).show();
									return;
								} catch (NullPointerException e) {
									Report.sendExceptionReport("Contacts parse error ad - " + ad.firstId + " json - " + ad.contactsJSON, e);
									Toast.makeText(weakMainActivity.get(), R.string.other_error_msg, Toast.LENGTH_SHORT).show();
									return;
								}
							}
							
							if (contacts != null && !contacts.isEmpty()) {
								try {									
									weakMainActivity.get().getIntent().putExtra("contactsJSON", ad.contactsJSON)
										.putExtra("clientInfo", ad.clientType)
										.putExtra("title", ad.title);
									if (contactsListener != null) {
										contactsListener.onContactsClick();
									}
								} catch (NullPointerException e) {
									Report.sendExceptionReport(e);
									Report.sendAnalyticsEvent("Error", "AdPageOpenContacts", String.valueOf(v.getId()));
								}
							} else {
								Toast.makeText(weakMainActivity.get(), R.string.msg_ad_hasnt_contacts, Toast.LENGTH_SHORT).show();
							}
						}
					});
				} catch (JSONException e) {
					Report.sendAnalyticsEvent("Error", "AdPage", "Client info parse error");
					Report.sendExceptionReport(e);
				}
			}
		}
		
		/**
		 * Contacts drive the call and mail buttons, and a null contactsJSON gives null contacts.
		 * The toolbar with edit, show/hide and claim is shown only when the response did not mark
		 * the ad as the user's own.
		 */
		private void initBottomToolBar(boolean ownAd) {
			ArrayList<AdContact> contacts = null;
			try {
				contacts = JsonParser.parseAdContacts(new JSONArray(ad.contactsJSON));
			} catch (JSONException e) {
				Report.sendAnalyticsEvent("Error", ANALYTICS_ACTION, "Error parsing contacts JSON");
			} catch (NullPointerException e) {
				contacts = null;
			}
			
			initCallButton(contacts, ownAd);
			
			initMailButton(contacts, ownAd);
			
			final View bottomToolbar = mainView.findViewById(R.id.ad_page_bottom_toolbar);
			bottomToolbar.setVisibility(View.GONE);
			if (!ownAd) {
				initEditButton();
				initShowHideButton();
				initSendMessageButton(mainView.findViewById(R.id.ad_page_send_claim), ad.sendClaimJSON, null);
				bottomToolbar.setVisibility(View.VISIBLE);
			}
		}
		
		private void initMailButton(final ArrayList<AdContact> contacts, boolean ownAd) {
			final View sendMsgButton = mainView.findViewById(R.id.ad_page_send_msg);
			// Mail is offered when any contact is for mail or a send-message form exists. For
			// example, a single phone contact with no form hides the button and its separator.
			final boolean needChoice = (contacts != null && !contacts.isEmpty() && Stream.of(contacts).anyMatch(c -> c.isForMail())) || 
					!StringUtils.isEmpty(ad.sendMsgToAuthorFormJSON);
			if (ownAd || !needChoice) {
				sendMsgButton.setVisibility(View.GONE);
				mainView.findViewById(R.id.ad_page_send_msg_separator).setVisibility(View.GONE);
				return;
			}
			
			initContactsListDialog(R.string.send_msg_to_author_button_text, contacts, false, sendMsgButton);
		}
		
		private void initCallButton(final ArrayList<AdContact> contacts, boolean ownAd) {
			final TextView callButton = (TextView) mainView.findViewById(R.id.ad_page_call_button);
			// Call is offered only when at least one contact is for calls and the ad is not the
			// user's own.
			final boolean needChoice = contacts != null && !contacts.isEmpty() && Stream.of(contacts).anyMatch(c -> c.isForCall());
			if (ownAd || !needChoice) {
				callButton.setVisibility(View.GONE);
				return;
			}
			            
			initContactsListDialog(R.string.text_call, contacts, true, callButton);
		}
		
		/**
		 * Показывает диалог контактов.
		 * 
		 * @param titleId - заголовок диалога
		 * @param contacts - контакты
		 * @param call - звонок или сообщение
		 * @param visibleButton - кнопка, по нажатию на которую показывается диалог
		 * 
		 * @return диалог
		 */
		private AlertDialog initContactsListDialog(int titleId,
				final ArrayList<AdContact> contacts, final boolean call, final View visibleButton) {
			// Builds the call or mail dialog: one row per matching contact, plus, for mail, a row
			// that opens the form and closes the dialog. If a button tap finds exactly one row,
			// that row is clicked directly; for example, a single phone number dials at once
			// without showing the dialog.
			if (weakMainActivity.get() == null) {
				return null;
			}
			final AlertDialog contactsDialog = new AlertDialog.Builder(weakMainActivity.get())
			.setTitle(titleId)
			.setNegativeButton(R.string.cancel_button_text, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					if (dialog != null) {
						dialog.cancel();
					}
				}
			})
			.create();
			
			final LinearLayout contactsLayout = new LinearLayout(weakMainActivity.get());
			contactsLayout.setOrientation(LinearLayout.VERTICAL);
			contactsLayout.setBackgroundColor(Color.WHITE);
			if (contacts != null) {
				for (AdContact c : contacts) {
					if ((!call && c.isForMail()) || (call && c.isForCall())) {
						View contactView = getContactView(c, call, contactsDialog);
						if (contactView != null) {
							contactsLayout.addView(contactView);
						}
					}
				}
			}
			
			if (!call && StringUtils.isNotEmpty(ad.sendMsgToAuthorFormJSON)) {
				TextView item = (TextView) View.inflate(weakMainActivity.get(), R.layout.view_simple_list_item, null);
				item.setId(R.id.ad_page_send_msg_from_form);
				item.setText(R.string.send_msg_to_author_from_form_text);
				initSendMessageButton(item, ad.sendMsgToAuthorFormJSON, 
						new BaseListener() {
					
					@Override
					public void execute(Object result) {
						if (contactsDialog.isShowing()) {
							contactsDialog.cancel();
						}
					}
				});
				contactsLayout.addView(item);
			}
			
			contactsDialog.setView(contactsLayout);
			
			visibleButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (contactsLayout.getChildCount() == 1) {
						contactsLayout.getChildAt(0).performClick();
					} else {
						contactsDialog.show();
					}
				}
			});
			visibleButton.setVisibility(View.VISIBLE);
			return contactsDialog;
		}
		
		/**
		 * Without a saved user, the edit button opens LoginActivity for result with request code
		 * 1. With a saved user, a dialog says this is another user's ad and offers to change user
		 * through ChangeUserTask.
		 */
		private void initEditButton() {
			final View editButton = mainView.findViewById(R.id.ad_page_edit_ad);
			
			editButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (weakMainActivity.get() == null) {
						return;
					}
					if (User.getSavedUser() == null) {
						weakMainActivity.get().startActivityForResult(new Intent(weakMainActivity.get(), LoginActivity.class), MainActivity.REQUEST_CODE_LOGIN_PAGE);
					} else if (!weakMainActivity.get().isFinishing()) {
						new AlertDialog.Builder(weakMainActivity.get())
							.setTitle(R.string.text_manage_ad)
							.setMessage(R.string.text_try_edit_other_user_ad_msg)
							.setNegativeButton(R.string.cancel_button_text, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (dialog != null) {
										dialog.cancel();
									}
								}
							})
							.setPositiveButton(R.string.change_user_text, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
										tasks.add(new ChangeUserTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
									} else {
										tasks.add(new ChangeUserTask().execute());
									}
									
									if (dialog != null) {
										dialog.cancel();
									}
								}
							}).create().show();
					}
				}
			});
		}
		
		/**
		 * The label and icon show the action a tap will take: Show for a hidden ad, Hide
		 * otherwise. When NotepadUtils reports back, ad is replaced if an Ad is returned, and the
		 * button flips in a runnable posted through handler.
		 */
		private void initShowHideButton() {
			final TextView showHideButton = (TextView) mainView.findViewById(R.id.ad_page_show_hide_ad);
			if (ad.hidden) {
				showHideButton.setCompoundDrawablesWithIntrinsicBounds(null, 
						ContextCompat.getDrawable(App.getContext(), R.drawable.ic_show_ad), null, null);
				showHideButton.setText(R.string.text_show);
			} else {
				showHideButton.setCompoundDrawablesWithIntrinsicBounds(null, 
						ContextCompat.getDrawable(App.getContext(), R.drawable.ic_hide_ad), null, null);
				showHideButton.setText(R.string.text_hide);
			}
			showHideButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (ad == null) {
						return;
					}
					if (ad.hidden) {
						NotepadUtils.showAd(ad, true, new BaseListener() {
							@Override
							public void execute(Object result) {
								if (result instanceof Ad) {
									ad = (Ad) result;
								}
								handler.post(new Runnable() {
									@Override
									public void run() {
										showHideButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(App.getContext(), R.drawable.ic_hide_ad), null, null);
										showHideButton.setText(R.string.text_hide);
									}
								});
							}
						});
					} else {
						NotepadUtils.hideAd(ad, true, new BaseListener() {
							@Override
							public void execute(Object result) {
								if (result instanceof Ad) {
									ad = (Ad) result;
								}
								handler.post(new Runnable() {
									@Override
									public void run() {
										showHideButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(App.getContext(), R.drawable.ic_show_ad), null, null);
										showHideButton.setText(R.string.text_show);
									}
								});
							}
						}, weakMainActivity);		
					}
				}
			});
		}
		
		/**
		 * Row for one contact: the value, then the comment in gray. A tap closes the dialog.
		 * Phones then dial with ACTION_DIAL, or for messages open smsto with dashes removed
		 * (123-45-67 becomes 1234567); emails open a mailto ACTION_SENDTO. Other types only close
		 * the dialog.
		 */
		private View getContactView(final AdContact contact, final boolean call, final AlertDialog contactsDialog) {
			TextView contactView = (TextView) View.inflate(App.getContext(), R.layout.view_simple_list_item, null);
			contactView.setText(Html.fromHtml(getContactHTMLString("", contact.value, contact.comment)));			
			contactView.setOnClickListener(v -> {
				if (weakMainActivity.get() == null) {
					return;
				}
				if (contactsDialog != null && contactsDialog.isShowing()) {
					contactsDialog.cancel();
				}
				if ("phone".equals(contact.type)) {
					if (call) {
						Intent makePhoneCall = new Intent(Intent.ACTION_DIAL, 
								Uri.parse("tel:" + contact.value));
						IntentUtils.checkAndStartIntent(weakMainActivity.get(), makePhoneCall, R.string.device_havent_this_function);
					} else {
						Intent sendSMS = new Intent(Intent.ACTION_VIEW,
								Uri.parse("smsto:" + PATTERN_PHONE_SPLITTER.matcher(contact.value).replaceAll("")));
						IntentUtils.checkAndStartIntent(weakMainActivity.get(), sendSMS, R.string.device_havent_this_function);
					}
				} else if ("email".equals(contact.type)) {
					Intent sendEmail = new Intent(Intent.ACTION_SENDTO, 
							Uri.fromParts("mailto", contact.value, null));
					IntentUtils.checkAndStartIntent(weakMainActivity.get(), sendEmail);
				}
			});
			return contactView;
		}
		
		/**
		 * An empty name drops the name prefix. For example, value 555 and comment evenings give
		 * 555 <font color='#777777'>evenings</font>.
		 */
		private String getContactHTMLString(String contactName, String contactValue, String contactComment) {
			final String formatString = (StringUtils.isEmpty(contactName) ? "" : contactName + ": ") + contactValue +
					" <font color='#777777'>" + contactComment + "</font>";
			return formatString;
		}
	}
	
	/**
	 * Reads the notepad state before changing it, so the listener can show the new state as its
	 * inverse. Removal runs and then calls the listener directly; adding passes the listener to
	 * addAdToNotepad. On large landscape layouts the selected AdView in the list is also refreshed
	 * with the ad.
	 */
	private void toggleInNotepad() {
		if (ad == null || weakMainActivity.get() == null) {
			return;
		}
		final boolean inNotepad = ad.isInNotepad();
		BaseListener listener = new BaseListener() {
			@Override
			public void execute(Object result) {
				setNotepadImage(!inNotepad);
				initNotepadAdBar();
				if (ActivityShowHelper.isLandscape() && 
						(ActivityShowHelper.isLarge() || ActivityShowHelper.isXLarge())) {
					View selectedView = weakMainActivity.get().contentView.findViewWithTag("selected");
					if (selectedView instanceof AdView) {
						((AdView) selectedView).refresh(ad);
					}
				}
			}
		};
		
		if (inNotepad) {
			NotepadUtils.removeAdFromNotepad(ad, null, true);
			listener.execute(ad);
		} else {
			NotepadUtils.addAdToNotepad(ad, weakMainActivity.get(), listener);
		}	
	}
	
	/**
	 * The comment and user notepad views are initialised and shown only while the ad is in the
	 * notepad, and hidden otherwise. Requires ad to be set.
	 */
	private void initNotepadAdBar() {
		if (weakMainActivity == null || weakMainActivity.get() == null) {
			return;
		}
		
		final AdCommentLayout adPageComment = (AdCommentLayout) mainView.findViewById(R.id.ad_page_notepad_comment);
		final AdUserNotepadLayout adPageUserNotepad = (AdUserNotepadLayout) mainView.findViewById(R.id.ad_page_user_notepad);
		final boolean inNotepad = ad.isInNotepad();
		if (inNotepad) {
			adPageComment.initView(ad, weakMainActivity.get());
			adPageUserNotepad.initView(ad, weakMainActivity.get());
			adPageComment.setVisibility(View.VISIBLE);
			adPageUserNotepad.setVisibility(View.VISIBLE);
		} else {
			adPageComment.setVisibility(View.GONE);
			adPageUserNotepad.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Заполняет панель инструментов управления объявлением,
	 * раскладывая инструменты по строкам.
	 */
	private void initManageTools() {
		// Lays out manageToolsJSON in rows: one tool per row on small and normal screens, six per
		// row otherwise. Example: 7 tools at 6 per row give ceil(7/6) = 2 rows, tools 0 to 5 and
		// then tool 6, with separators between tools but none after the last tool in a row.
		// Invalid or empty JSON hides the panel.
		final LinearLayout manageToolsLayout = (LinearLayout) mainView.findViewById(R.id.ad_page_manage_tools);
		manageToolsLayout.removeAllViews();
		JSONArray toolsJSONArray;
		try {
			toolsJSONArray = new JSONArray(ad.manageToolsJSON);
		} catch (JSONException e) {
			Report.sendExceptionReport(e);
			handler.post(new Runnable() {
				@Override
				public void run() {
					manageToolsLayout.setVisibility(View.GONE);
				}
			});
			return;
		}
		if (toolsJSONArray.length() == 0) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					manageToolsLayout.setVisibility(View.GONE);
				}
			});
			return;
		}
		int toolsInLine = 6;
		if (ActivityShowHelper.isSmall() || ActivityShowHelper.isNormal()) {
			toolsInLine = 1;
		} else if (ActivityShowHelper.isLarge()) {
			toolsInLine = 6;
		}
		final int toolsCount = toolsJSONArray.length();
		final int linesCount = (int) Math.ceil((double) toolsCount / (double) toolsInLine);
		for (int line = 0; line < linesCount; ++line) {
			final LinearLayout toolsLine = new LinearLayout(App.getContext());
			toolsLine.setOrientation(LinearLayout.HORIZONTAL);
			toolsLine.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			final int lineStart = line * toolsInLine;
			final int lineEnd = Math.min((line + 1) * toolsInLine, toolsCount);
			for (int i = lineStart; i < lineEnd; ++i) {
				JSONObject toolJSON = toolsJSONArray.optJSONObject(i);
				if (toolJSON == null) {
					continue;
				}
				toolsLine.addView(new ManageAdTool(this, tasks, ad, toolJSON));
				if (i != lineEnd - 1) {
					View.inflate(App.getContext(), R.layout.view_tabs_separator, toolsLine);
				}
			}
			handler.post(new Runnable() {
				@Override
				public void run() {
					manageToolsLayout.addView(toolsLine);
				}
			});
		}
		// Made visible right away; the rows themselves arrive through the runnables posted above.
		manageToolsLayout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Инициализирует блок с адресом и переходом на карту.
	 */
	private void initMap() {
		// No address hides the map block. The button shows the address, then the landmark after a
		// comma. A tap checks, in order, OpenGL ES 2.0 support, Google Maps and Google Play
		// Services, offering a store page for a missing app, before opening MapActivity with the
		// coordinates, zoom, address and title.
		if (StringUtils.isEmpty(ad.address)) {
			mainView.findViewById(R.id.ad_page_map_block).setVisibility(View.GONE);
			return;
		}
		mainView.findViewById(R.id.ad_page_map_block).setVisibility(View.VISIBLE);
		TextView mapButton = (TextView) mainView.findViewById(R.id.ad_page_map_button);
		mapButton.setText(Html.fromHtml(ad.address + (StringUtils.isEmpty(ad.landMark) ? "" : ", " + ad.landMark)));
		mapButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (weakMainActivity.get() == null) {
					return;
				}
				if (ad == null) {
					Toast.makeText(weakMainActivity.get(), R.string.other_error_msg, Toast.LENGTH_SHORT).show();
					return;
				}
				// reqGlEsVersion holds the major version in its upper 16 bits and the minor
				// version in the lower 16, so 0x20000 is version 2.0 and anything lower is
				// rejected.
				ActivityManager activityManager = (ActivityManager) weakMainActivity.get().getSystemService(Context.ACTIVITY_SERVICE);
				// Карте нужен OpenGL ES 2.0
				if (activityManager.getDeviceConfigurationInfo().reqGlEsVersion < 0x20000) {
					Toast.makeText(weakMainActivity.get(), R.string.msg_map_is_not_supported, Toast.LENGTH_SHORT).show();
					return;
				}
				if (IntentUtils.isGoogleMapsNotInstalled()) {
					new AlertDialog.Builder(weakMainActivity.get())
						.setTitle(R.string.warning_dialog_title)
						.setMessage(App.getContext().getString(R.string.msg_need_install_app_to_show_map, "Google Maps"))
						.setNegativeButton(R.string.cancel_button_text, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						})
						.setPositiveButton(R.string.text_install, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								IntentUtils.showAppInMarket("market://details?id=com.google.android.apps.maps");
								dialog.cancel();
							}
						}).create().show();
					return;
				}
				if (IntentUtils.isGooglePlayServicesNotInstalled()) {
					new AlertDialog.Builder(weakMainActivity.get())
						.setTitle(R.string.warning_dialog_title)
						.setMessage(App.getContext().getString(R.string.msg_need_install_app_to_show_map, "Google Play Services"))
						.setNegativeButton(R.string.cancel_button_text, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						})
						.setPositiveButton(R.string.text_install, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								IntentUtils.showAppInMarket("market://details?id=com.google.android.gms");
								dialog.cancel();
							}
						}).create().show();
					return;
				}
				Intent mapIntent = new Intent(weakMainActivity.get(), MapActivity.class)
					.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY)
					.putExtra("zoom", ad.zoom)
					.putExtra("address", StringUtils.notNull(ad.address))
					.putExtra("title", StringUtils.notNull(ad.title))
					.putExtra("latitude", ad.latitude)
					.putExtra("longitude", ad.longitude);
				// Approximate locations add a snippet saying so.
				if (ad.approx) {
					mapIntent.putExtra("snippet", getContext().getString(R.string.location_approx));
				}
				weakMainActivity.get().startActivity(mapIntent);
			}
		});
		mapButton.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Инициализирует подвал страницы: номер объявления со ссылкой на сайт
	 * и переход к другим объявлениям рубрики.
	 */
	private void initFooter() {
		// Footer. A positive id shows the id text followed by a show-on-site link.
		// LinkMovementMethod is needed for the ClickableSpan to receive clicks, and
		// updateDrawState sets only the link colour, leaving out ClickableSpan's default
		// underline.
		if (ad.id > 0L) {
			TextView idInfoView = (TextView) mainView.findViewById(R.id.ad_page_id_info);
			SpannableStringBuilder idInfo = new SpannableStringBuilder();
			idInfo.append(App.getContext().getString(R.string.ad_id_info_text, ad.id.toString()));
			SpannableString showOnSite = new SpannableString(App.getContext().getString(R.string.show_on_site));
			showOnSite.setSpan(new ForegroundColorSpan(App.getContext().getResources().getColor(R.color.link_in_text)), 0,
					showOnSite.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			showOnSite.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					if (weakMainActivity.get() == null) {
						return;
					}
					if (ad != null) {
						Intent chooser = Intent.createChooser(new Intent(Intent.ACTION_VIEW, Uri.parse(ad.link)), ad.title);
						if (IntentUtils.isIntentAvailable(chooser)) {
							weakMainActivity.get().startActivity(chooser);
						} else {
							Toast.makeText(weakMainActivity.get(), R.string.device_havent_app_for_this_function, Toast.LENGTH_SHORT).show();
						}
					}
				}

				@Override
				public void updateDrawState(TextPaint paint) {
					paint.setColor(paint.linkColor);
				}
			}, 0, showOnSite.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			idInfo.append(" ").append(showOnSite);
			idInfoView.setText(idInfo);
			idInfoView.setMovementMethod(LinkMovementMethod.getInstance());
			idInfoView.setVisibility(View.VISIBLE);
		}
		if (ad.rubric != null && !StringUtils.isEmpty(ad.rubric.name)) {
			String rubricInfo = getContext().getString(R.string.ad_rubric_info_text);
			// The rubric text reads label «name. type». The colour span starts at
			// rubricInfo.length() + 2, just past the space and «, and is set before » is appended,
			// so the closing mark stays uncoloured; for example, a 6-character label puts the span
			// start at 8.
			SpannableStringBuilder rubricText = new SpannableStringBuilder(rubricInfo).append(" \u00ab").append(ad.rubric.name);
			if (ad.rubric.selectedType != null && StringUtils.isNotEmpty(ad.rubric.selectedType.name)) {
				rubricText.append(". ").append(ad.rubric.selectedType.name);
			}
			rubricText.setSpan(new ForegroundColorSpan(App.getContext().getResources().getColor(R.color.link_in_text)),
					rubricInfo.length() + 2, rubricText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			rubricText.append("\u00bb");
			TextView otherAdsView = (TextView) mainView.findViewById(R.id.ad_page_other_ads);
			otherAdsView.setText(rubricText);
			otherAdsView.setVisibility(View.VISIBLE);
			// Opens AdsDeskActivity filtered by this rubric's id, and passes the rubric as well.
			// Any failure is reported and shown as a toast.
			otherAdsView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						ArrayList<AdsFilter> filters = new ArrayList<>(1);
						filters.add(new AdsFilter("rubric", ad.rubric.id.toString(), ad.rubric.name, "number",
								getContext().getString(R.string.rubric_text)));
						getContext().startActivity(new Intent(getContext(), AdsDeskActivity.class)
							.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
							.putParcelableArrayListExtra(App.getContext().getString(R.string.filters_extra_name), filters)
							.putExtra(App.getContext().getString(R.string.rubric_extra_name), (Parcelable) ad.rubric));
					} catch (Throwable e) {
						Report.sendExceptionReport(e);
						Toast.makeText(getContext(), R.string.other_error_msg, Toast.LENGTH_LONG).show();
					}
				}
			});
		}
	}
	
	/**
	 * Shows the remove state when either the flag or the ad's own notepad state is true. Does
	 * nothing without an ad or without a notepad button on screen.
	 */
	void setNotepadImage(boolean inNotepad) {
		if (ad == null || weakMainActivity.get() == null) {
			return;
		}
		try {
			final ImageButton imageButton = (ImageButton) weakMainActivity.get().findViewById(R.id.actionbar_item_notepad);
			if (imageButton == null) {
				return;
			}
			if (inNotepad || ad.isInNotepad()) {
				imageButton.setImageResource(R.drawable.ic_actionbar_remove_from_favorites);
				imageButton.setBackgroundColor(App.getContext().getResources().getColor(R.color.button_pressed_background));
			} else {
				imageButton.setImageResource(R.drawable.ic_actionbar_add_to_favorites);
				imageButton.setBackgroundResource(R.drawable.image_button_background);
			}
		} catch (Exception e) {
			Report.sendExceptionReport(e);
		}
	}
	
	/**
	 * The host activity becomes contactsListener when it implements OnContactsClickListener.
	 * Otherwise the cast failure is reported and the listener stays null.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof Activity) {
			Activity activity = (Activity) context;
			try {
				contactsListener = (OnContactsClickListener) activity;
			} catch (ClassCastException e) {
				Report.sendExceptionReport(e);
			}
		}
	}
	
	/**
	 * Таск смены пользователя.
	 */
	private class ChangeUserTask extends AsyncTask<Void, Void, ServerResponse> {
		/**
		 * Change user: local users are deleted before the server logout, so the local records are
		 * gone whatever the logout returns. Codes 100 and 102 open LoginActivity for result with
		 * request code 1; any other code goes to the response check, which shows a toast.
		 */
		@Override
		protected void onPreExecute() {
			if (TasksUtils.testPreAndPostCantRun(AdFragment.this)) {
				return;
			}
			loadingProgress.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected ServerResponse doInBackground(Void... params) {
			try {
				App.getUsersDao().delete(App.getUsersDao().queryForAll());
			} catch (SQLException e) {
				Report.sendExceptionReport(e);
			}
			return RequestsToServer.logout();
		}
		
		@Override
		protected void onPostExecute(ServerResponse result) {
			if (TasksUtils.testPreAndPostCantRun(AdFragment.this)) {
				return;
			}
			loadingProgress.setVisibility(View.GONE);
			if (ServerResponse.CODE_NOT_LOGGED != result.code && 
					ServerResponse.CODE_SUCCESS != result.code) {
				result.checkServerResponseWithShowToast(weakMainActivity.get());
			} else {
				weakMainActivity.get().startActivityForResult(new Intent(weakMainActivity.get(), LoginActivity.class), MainActivity.REQUEST_CODE_LOGIN_PAGE);
			}
		}
		
	}
	
	// Interfaces -----------------------------------------------------------
	
	public interface OnContactsClickListener {
		/**
		 * Called from the client block after the contacts extras are placed on the host intent.
		 */
		public void onContactsClick();
	}
	
	@Override
	public String toString() {
		// Debug text with the id, the gallery views and the gesture flag.
		return "AdFragment{" +
				"adId='" + adId + '\'' +
				", imagesViewsArray=" + Arrays.toString(imagesViewsArray) +
				", afterMovingUp=" + afterMovingUp +
				'}';
	}
}
