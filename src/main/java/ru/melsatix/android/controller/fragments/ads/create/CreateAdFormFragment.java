/*
 * Runs the screen for creating or editing an ad. The user first picks a rubric in
 * SubrubricsListActivity, and the result comes back through the host activity's intent, which
 * onStart reads. initPage then builds tabs for the rubric's ad types, and for a free type
 * InitPageTask loads field definitions and builds field views in fieldsLayout, one group after
 * another. Dependent fields are wired through broadcast receivers keyed by the property string of
 * their main field. Each InitPageTask unregisters those receivers before it rebuilds the fields.
 * Background work runs in AsyncTasks kept in `tasks`. SendFormTask builds the request with
 * requestParamFormation and branches on the response code.
 */
package ru.melsatix.android.controller.fragments.ads.create;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.controller.activities.ActivityShowHelper;
import ru.melsatix.android.controller.activities.MainActivity;
import ru.melsatix.android.controller.activities.account.LoginActivity;
import ru.melsatix.android.controller.activities.ads.create.CreateAdResultActivity;
import ru.melsatix.android.controller.activities.rubricator.SubrubricsListActivity;
import ru.melsatix.android.model.CreateAdFormField;
import ru.melsatix.android.model.Report;
import ru.melsatix.android.model.Rubric;
import ru.melsatix.android.model.ads.AdType;
import ru.melsatix.android.model.utils.AdsFilter;
import ru.melsatix.android.model.utils.CollectionUtils;
import ru.melsatix.android.model.utils.DialogUtils;
import ru.melsatix.android.model.utils.StringUtils;
import ru.melsatix.android.model.utils.TasksUtils;
import ru.melsatix.android.model.utils.server.JsonParser;
import ru.melsatix.android.model.utils.server.RequestsToServer;
import ru.melsatix.android.model.utils.server.ServerResponse;
import ru.melsatix.android.view.forms.SimpleDialogForm;
import ru.melsatix.android.view.forms.ads.BaseCreateAndFilterFormFieldView;
import ru.melsatix.android.view.forms.ads.create.ContactsView;
import ru.melsatix.android.view.forms.ads.create.InputTextView;
import ru.melsatix.android.view.forms.ads.create.InputVerticalTextView;
import ru.melsatix.android.view.forms.ads.create.MainCreateAdView;
import ru.melsatix.android.view.forms.ads.create.MultiSelectView;
import ru.melsatix.android.view.forms.ads.create.PriceView;
import ru.melsatix.android.view.forms.ads.create.RadioGroupView;
import ru.melsatix.android.view.forms.ads.create.SelectView;
import ru.melsatix.android.view.forms.ads.create.TwoButtonsView;

/**
 * Uses state inherited from BaseCreateAdFragment: weakMainActivity, mainView, fieldsLayout, tasks,
 * receivers, fields, preferences, editAdId, initMayRun and loadingFromSavedInstanceState.
 * initMayRun acts as a gate for starting InitPageTask, and this class sets it back to true each
 * time a load finishes.
 */
public class CreateAdFormFragment extends BaseCreateAdFragment {

	/**
	 * Parent of the chosen rubric as the picker reported it. It is sent back to the picker so that
	 * choosing again starts at that level, and it is kept across state saves.
	 */
	private Rubric parentRubric;
	/**
	 * The picker's list of parent rubrics, stored as received and forwarded unchanged when the
	 * picker is opened again.
	 */
	private ArrayList<Rubric> parentRubricsList;
	/**
	 * The chosen leaf rubric, or null until the picker returns a rubric without children. The type
	 * tabs mutate its selectedType, and every field and submit request reads it.
	 */
	public Rubric rubric;
	/**
	 * The adId key is read from the data of a successful create response and passed on to
	 * CreateAdResultActivity.
	 */
	private static final String JSON_FIELD_NAME_AD_ID = "adId", JSON_FIELD_NAME_VALUES = "values";
	private TextView rubricNameView;
	/**
	 * Server hints joined with "<br><br>". They are kept in the saved state so that a restored
	 * page can show them again without parsing the response.
	 */
	private String formHints;

	@Override
	public void initFragment(LayoutInflater inflater, Bundle savedInstanceState) {
		// The parent's setup must run first, because this.mainView, which receives the rubric row,
		// is used at the end.
		super.initFragment(inflater, savedInstanceState);

		// With no live activity nothing is built, so rubricNameView is left unset.
		if (weakMainActivity.get() == null)
			return;

		// This local layout shadows the mainView field; the field is reached explicitly as
		// this.mainView when the row is inserted.
		RelativeLayout mainView = new RelativeLayout(App.getContext());
		View.inflate(App.getContext(), R.layout.view_ads_create_field, mainView);
		mainView.setBackgroundResource(R.drawable.white_button_background);
		// Tapping the rubric row reopens the picker, so the user can change the rubric at any
		// time.
		mainView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chooseRubricButtonClick();
			}
		});

		// The title and value each get between 30% and 50% of the content width. For a content
		// width of 720 that is a minimum of 216 and a maximum of 360; the int casts truncate
		// fractions.
		int maxWidth = ActivityShowHelper.getContentWidth();
		TextView titleView = (TextView) mainView.findViewById(R.id.filter_field_title);
		titleView.setText(App.getContext().getString(R.string.rubric_text));
		titleView.setMinWidth((int) (maxWidth * 0.3));
		titleView.setMaxWidth((int) (maxWidth * 0.5));

		rubricNameView = (TextView) mainView.findViewById(R.id.filter_field_value);
		rubricNameView.setMinWidth((int) (maxWidth * 0.3));
		rubricNameView.setMaxWidth((int) (maxWidth * 0.5));
		// A rubric is already present here only after state restore. Otherwise the name is filled
		// in later by onStart or initPage.
		if (rubric != null)
			rubricNameView.setText(rubric.name);

		((LinearLayout) this.mainView.findViewById(R.id.create_new_ad_layout)).addView(mainView, 0);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// The keys must match the ones written in onSaveInstanceState; a key that is absent yields
		// null.
		parentRubric = savedInstanceState.getParcelable("parentRubric");
		parentRubricsList = savedInstanceState.getParcelableArrayList("parentRubricsList");
		rubric = savedInstanceState.getParcelable("chosenRubric");
		formHints = savedInstanceState.getString("formHints");
	}

	@Override
	public void onStart() {
		// onStart picks one path in a fixed order: the picker was cancelled, a rubric came back, a
		// page is restored or a rubric is already chosen, or the form is opened for the first
		// time.
		super.onStart();

		if (weakMainActivity.get() == null)
			return;

		Intent intent = weakMainActivity.get().getIntent();

		// The picker was cancelled. The extra is removed so the next onStart does not act on it
		// again. The host closes only when no rubric was chosen yet, because there is then nothing
		// to show.
		if (intent.getBooleanExtra(App.getContext().getString(R.string.extra_name_cancel_select), false)) {
			intent.removeExtra(App.getContext().getString(R.string.extra_name_cancel_select));
			if (rubric == null)
				weakMainActivity.get().finish();
			return;
		}

		// A rubric chosen in the picker arrives as an intent extra.
		Rubric resultRubric = intent.getParcelableExtra(App.getContext().getString(R.string.rubric_extra_name));
		if (resultRubric != null) {

			// A rubric that still has children is not accepted as the ad's rubric, and the method
			// returns without changing anything.
			if (resultRubric.hasChildren)
				return;

			parentRubric = intent.getParcelableExtra(App.getContext().getString(R.string.parent_rubric_extra_name));
			parentRubricsList = intent.getParcelableArrayListExtra(App.getContext().getString(R.string.parent_rubrics_extra_name));
			rubric = resultRubric;
			rubricNameView.setText(rubric.name);
			// The extra is removed so the same rubric is not applied again on the next start.
			intent.removeExtra(App.getContext().getString(R.string.rubric_extra_name));
			// Clearing the restore flag and the field list makes InitPageTask fetch fields for the
			// new rubric instead of reusing ones parsed for the previous rubric.
			loadingFromSavedInstanceState = false;
			fields = null;

			initPage();
			return;
		}

		// A restored page, or one whose rubric is already set, is only rebuilt here; the shared
		// preferences are not cleared.
		if (loadingFromSavedInstanceState || rubric != null) {
			initPage();
			return;
		}

		// The host's intent may carry a server response code, and -1 is used when it has none. The
		// preferences cleared next hold the form's saved field values, so a new form starts empty.
		int extraCode = intent.getIntExtra(App.getContext().getString(R.string.code_extra_name), -1);
		// Clear saved form values
		App.getContext().getSharedPreferences("shared_create_ad_fields", Context.MODE_PRIVATE).edit().clear().commit();


		// New ad: check authorisation first
		if (!isEditing() && !(new ServerResponse(extraCode).checkServerResponseWithShowToast(weakMainActivity.get()))) {
			// Before Honeycomb, execute() already runs tasks in parallel. From Honeycomb on it
			// runs them one at a time, so the thread pool executor is passed to keep tasks from
			// waiting on each other. Every task started in this class follows the same pattern.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				tasks.add((CheckAuthTask) new CheckAuthTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
            else
				tasks.add((CheckAuthTask) new CheckAuthTask().execute());
        }
	}

	/**
	 * Checks the login state off the UI thread. If logged in it opens the rubric picker, otherwise
	 * it starts LoginActivity with the create-ad login request code.
	 */
	private class CheckAuthTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            return RequestsToServer.isLogin();
        }

        @Override
        protected void onPostExecute(Boolean isLogin) {
            // Skips when TasksUtils reports that the fragment can no longer take the result, so no
            // views or activity are touched after teardown.
            if (TasksUtils.testPreAndPostCantRun(CreateAdFormFragment.this))
                return;
            if (isLogin)
                chooseRubricButtonClick();
            else
                weakMainActivity.get().startActivityForResult(new Intent(weakMainActivity.get(), LoginActivity.class), MainActivity.REQUEST_CODE_LOGIN_PAGE_FOR_CREATE_AD);
        }
    }

	public void chooseRubricButtonClick() {
		// Without an activity there is nothing to start the picker from.
		if (weakMainActivity.get() == null)
			return;

		// The ad-type tabs belong to the current rubric and are hidden while another rubric is
		// being chosen; initPage shows them again.
		if (mainView != null)
			mainView.findViewById(R.id.create_ad_types_layout_with_separator).setVisibility(View.GONE);
		Intent subrubricsListActivity = new Intent(weakMainActivity.get(), SubrubricsListActivity.class);
		// Only when both the rubric and its parent are known does the picker open at the parent's
		// level, with a one-entry "parentRubric" filter and the parent chain. Otherwise it opens
		// at its default level.
		if (rubric != null && parentRubric != null) {
			ArrayList<AdsFilter> filters = new ArrayList<>(1);
			filters.add(new AdsFilter("parentRubric", String.valueOf(parentRubric.id), parentRubric.name, "number", App.getContext().getString(R.string.rubric_text)));
			subrubricsListActivity.setClass(App.getContext(), SubrubricsListActivity.class)
					.putExtra(App.getContext().getString(R.string.filters_extra_name), filters)
					.putExtra(App.getContext().getString(R.string.rubric_extra_name), (Parcelable) parentRubric)
					.putExtra(App.getContext().getString(R.string.parent_rubrics_extra_name), parentRubricsList);
		}
		// The picker runs in result mode and cannot offer an "all" choice, so the result is always
		// a single rubric.
		subrubricsListActivity.putExtra(App.getContext().getString(R.string.extra_name_for_result), true)
				.putExtra(App.getContext().getString(R.string.extra_name_can_select_all), false);
		weakMainActivity.get().startActivityForResult(subrubricsListActivity, MainActivity.REQUEST_CODE_SELECT_RUBRIC);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The parent saves its state first. saveEnteredValues then copies what is on screen into
		// each field's properties, so the values saved below are current.
		super.onSaveInstanceState(outState);

		fieldsLayout.saveEnteredValues();

		// Each child is cast to ContactsView. For any other kind of child the cast throws and the
		// catch skips it, so only contacts views reach the type check.
		for (int i = 0; i < fieldsLayout.getChildCount(); i++) {
			try {
				ContactsView contactsView = (ContactsView) fieldsLayout.getChildAt(i);
				CreateAdFormField props = contactsView.properties;
				if (!"contacts".equals(props.type))
					continue;

				// The contacts value is written to the field's properties, to the Bundle and to
				// the shared preferences. This keeps it available both after recreation and
				// wherever the preferences are read.
				String jsonValue = buildContactsValueString(contactsView.contacts);
				props.value = jsonValue;
				outState.putString("contacts", jsonValue);
				App.getContext().getSharedPreferences("shared_create_ad_fields", Context.MODE_PRIVATE)
						.edit()
						.putString("contacts", jsonValue)
						.apply();
			} catch (Exception ignored) {}
		}

		// The rubric state is saved under the keys that onRestoreInstanceState reads.
		outState.putParcelable("parentRubric", parentRubric);
		outState.putParcelableArrayList("parentRubricsList", parentRubricsList);
		outState.putParcelable("chosenRubric", rubric);
		outState.putString("formHints", formHints);
	}

	/** Make JSON string from key-values pairs */
	private static String buildContactsValueString(Map<String, ArrayList<String>> contacts) {
		// Example: {phone: ["1","2"], email: []} becomes {"phone":"[1^, 2^]","email":""}. Each
		// item gets "^" appended, the array is written with Arrays.toString, and empty or null
		// lists become "". Keys appear in the map's iteration order.
		StringBuilder builder = new StringBuilder("{");

		for (Map.Entry<String, ArrayList<String>> contact : contacts.entrySet()) {
			ArrayList<String> list = contact.getValue();
			if (list == null || list.isEmpty()) {
				builder.append('"').append(contact.getKey()).append("\":\"\",");
			} else {
				String[] value = new String[list.size()];
				for (int i = 0; i < list.size(); i++) {
					value[i] = list.get(i) + "^";
				}
				builder
						.append('"')
						.append(contact.getKey())
						.append("\":\"")
						.append(Arrays.toString(value))
						.append("\",");
			}
		}

		// A length above 1 means at least one entry was appended, so the last character is a
		// trailing comma and is removed. An empty map yields "{}".
		return (builder.length() > 1 ? builder.deleteCharAt(builder.length() - 1) : builder).append('}').toString();
	}

	@Override
	protected void sendForm(TextView submitButton) {
		// The button is disabled to block repeated taps while the request runs; SendFormTask
		// enables it again when it finishes.
		if (submitButton != null)
			submitButton.setClickable(false);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            tasks.add((SendFormTask) new SendFormTask(submitButton).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
		else
            tasks.add((SendFormTask) new SendFormTask(submitButton).execute());
	}

	@Override
	public void initPage() {
		// Every step below touches views, so nothing runs without an activity.
		if (weakMainActivity.get() == null)
			return;

		// The label shows "not selected" until a rubric exists.
		rubricNameView.setText(rubric == null ? App.getContext().getString(R.string.not_selected_text) : rubric.name);
		final TextView formHintsView = (TextView) mainView.findViewById(R.id.create_ad_form_hint_view);

		// With no rubric there is no form to build, so the picker opens instead.
		if (rubric == null) {
			chooseRubricButtonClick();
			return;
		}

		// A rubric with no ad types cannot take new ads. The fields are hidden and a closed-rubric
		// message is shown.
		if (rubric.adTypes == null || rubric.adTypes.length == 0) {
			fieldsLayout.setVisibility(View.GONE);
			formHintsView.setText(R.string.msg_rubric_closed);
			formHintsView.setVisibility(View.VISIBLE);
			return;
		}

		// After restore with a type already chosen, fields are reloaded straight away, but only if
		// the gate allows it. In every other case the fields stay hidden until a type tab is
		// selected.
		if (loadingFromSavedInstanceState && rubric.selectedType != null) {
			if (initMayRun) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					tasks.add((InitPageTask) new InitPageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
				else
					tasks.add((InitPageTask) new InitPageTask().execute());
			}
			formHintsView.setVisibility(View.GONE);
		} else {
			fieldsLayout.setVisibility(View.GONE);
			formHintsView.setVisibility(View.GONE);
		}

		final LinearLayout adTypesLayout = (LinearLayout) mainView.findViewById(R.id.create_ad_types_layout);
		// Old tabs are removed so that calling initPage again does not add a second set.
		adTypesLayout.removeAllViews();
		final int selectedColor = App.getContext().getResources().getColor(R.color.filter_value_text);
		final int notSelectedColor = App.getContext().getResources().getColor(R.color.filter_value_default_text);

		// Types stay visible when some type is free or paid types have different messages
		String notFreeMessage = "";
		// Becomes true once any type is free, or once two paid types carry different messages. If
		// it stays false the tabs give no real choice and the shared paid message is shown
		// instead.
		boolean showAdTypes = false;

		for (int i = 0; i < rubric.adTypes.length; i++) {
			final AdType adType = rubric.adTypes[i];

			LinearLayout tabLayout = (LinearLayout) View.inflate(App.getContext(), R.layout.view_tab_title_layout, null);
			// Each tab is at least an equal share of the content width; for example 720 / 3 types
			// gives 240.
			tabLayout.setMinimumWidth(ActivityShowHelper.getContentWidth() / rubric.adTypes.length);
			// A separator is inflated before every tab except the first, so adTypesLayout
			// alternates tab, separator, tab.
			if (i > 0)
				View.inflate(App.getContext(), R.layout.view_tabs_separator, adTypesLayout);
			adTypesLayout.addView(tabLayout);

			final TextView title = (TextView) tabLayout.findViewWithTag("title");
			final LinearLayout indicator = (LinearLayout) tabLayout.findViewWithTag("indicator");
			indicator.setBackgroundColor(selectedColor);
			title.setText(adType.name);

			// A tab starts selected if it equals the remembered type or is the only type.
			// Selecting it calls onAdTypeSelected, which may start loading fields. When no type
			// matches among several, nothing is selected and no fields load until the user taps a
			// tab.
			if (!adType.equals(rubric.selectedType) && rubric.adTypes.length != 1) {
				indicator.setVisibility(View.INVISIBLE);
				title.setTextColor(notSelectedColor);
			} else {
				rubric.selectedType = adType;
				onAdTypeSelected(adType, formHintsView);
				indicator.setVisibility(View.VISIBLE);
				title.setTextColor(selectedColor);
			}

			// Trace: A paid with message "X" and B paid with "X" leaves showAdTypes false and
			// notFreeMessage "X". If B has "Y" instead, it becomes true. Any free type sets it to
			// true at once.
			if (!adType.free) {
				if (!showAdTypes) {
					if (StringUtils.isEmpty(notFreeMessage))
						notFreeMessage = adType.notFreeMessage;
					else if (!notFreeMessage.equals(adType.notFreeMessage))
						showAdTypes = true;
				}
			} else
				showAdTypes = true;

			// A tap remembers the type, resets every child's indicator and colour, and then marks
			// this tab. Separator children have no tagged views, so their lookups throw and the
			// catch skips them.
			tabLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					rubric.selectedType = adType;
					int childCount = adTypesLayout.getChildCount();
					for (int j = 0; j < childCount; j++) {
						try {
							adTypesLayout.getChildAt(j).findViewWithTag("indicator").setVisibility(View.INVISIBLE);
							((TextView) adTypesLayout.getChildAt(j).findViewWithTag("title")).setTextColor(notSelectedColor);
						} catch (Throwable ignored) {}
					}
					// The tab is marked after the reset loop so that the loop does not clear it.
					title.setTextColor(selectedColor);
					indicator.setVisibility(View.VISIBLE);
					onAdTypeSelected(adType, formHintsView);
				}
			});
		}

		// No meaningful choice: tabs and fields are hidden and the common paid message is shown.
		// The progress indicator is hidden only when the gate was already open, and the gate is
		// then opened.
		if (!showAdTypes) {
			mainView.findViewById(R.id.create_ad_types_layout_with_separator).setVisibility(View.GONE);
			fieldsLayout.setVisibility(View.GONE);
			formHintsView.setText(notFreeMessage);
			formHintsView.setVisibility(View.VISIBLE);
			if (initMayRun)
				loadingProgress.setVisibility(View.GONE);
			initMayRun = true;
		} else if (rubric.adTypes.length > 1) {
			mainView.findViewById(R.id.create_ad_types_layout_with_separator).setVisibility(View.VISIBLE);
		}
	}

	private void onAdTypeSelected(AdType adType, TextView formHintsView) {
		// A free type hides the hint and loads its fields if the gate allows. A paid type hides
		// the fields and shows that type's paid message instead.
		if (adType.free) {
			formHintsView.setVisibility(View.GONE);
			if (initMayRun) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					tasks.add((InitPageTask) new InitPageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
				else
					tasks.add((InitPageTask) new InitPageTask().execute());
			}
		} else {
			fieldsLayout.setVisibility(View.GONE);
			formHintsView.setText(adType.notFreeMessage);
			formHintsView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Loads form fields and hints
	 */
	private class InitPageTask extends BaseCreateAdFragment.InitPageTask {

		/**
		 * The last field view that was chained, used to link each view to the next one. It is
		 * reset whenever the parent class handles a field, so the chain does not jump across such
		 * fields.
		 */
		private MainCreateAdView previousFieldView;

		@Override
		protected ServerResponse doInBackground(Void... params) {
			// The request uses the rubric, the id of the ad being edited, and the selected type's
			// property and value. rubric.selectedType is set before initPage or onAdTypeSelected
			// starts this task.
			return RequestsToServer.loadCreateAdFields(rubric, editAdId, rubric.selectedType.property, rubric.selectedType.value);
		}

		@Override
		protected void onPostExecute(ServerResponse sr) {
			// Views are not touched after the fragment can no longer take results.
			if (TasksUtils.testPreAndPostCantRun(CreateAdFormFragment.this))
				return;

			// Receivers from the previous field set are unregistered before new ones are wired.
			// The same receiver can appear several times in the list, and unregistering it again
			// throws, which the catch ignores.
			if (receivers != null)
				for (BroadcastReceiver receiver : receivers) {
					try {
						App.getContext().unregisterReceiver(receiver);
					} catch (Exception ignored) {}
				}

			// On a server error, shown as a toast, the host activity finishes and the gate opens
			// again.
			if (sr.checkServerResponseWithShowToast(weakMainActivity.get())) {
				loadingProgress.setVisibility(View.GONE);
				weakMainActivity.get().finish();
				initMayRun = true;
				return;
			}

			try {

				// After restore the already parsed fields are reused. Otherwise, or when none are
				// present, fields and hints are parsed from the response.
				if (!loadingFromSavedInstanceState || fields == null) {
					fields = JsonParser.parseCreateAdFormFields(sr.getResponseJSONArray("fields"));

					// Example: hints ["a","b","c"] become "a<br><br>b<br><br>c". A missing array
					// gives "".
					JSONArray hints = sr.getResponseJSONArray("hints");
					if (hints != null) {
						StringBuilder sb = new StringBuilder();
						int jsonArrayLength = hints.length();
						for (int i = 0; i < jsonArrayLength; i++) {
							sb.append(hints.optString(i));
							if (i != jsonArrayLength - 1)
								sb.append("<br><br>");
						}
						formHints = sb.toString();
					} else
						formHints = "";
				}

				if (StringUtils.isNotEmpty(formHints)) {
					TextView formHintsView = (TextView) mainView.findViewById(R.id.create_ad_form_hint_view);
					// Html.fromHtml turns the joined hint string into styled text, so the <br>
					// separators show as line breaks.
					formHintsView.setText(Html.fromHtml(formHints));
					formHintsView.setVisibility(View.VISIBLE);
				}

				if (fields != null) {
					// Fields are laid out by group number, starting at 0. Each pass moves the
					// fields of one group out of the copy. Example with groups {0,0,2}: pass 0
					// adds two fields and a separator, pass 1 adds nothing, and pass 2 adds the
					// last field with no separator after it.
					ArrayList<CreateAdFormField> allFields = new ArrayList<>(fields);
					int groupNumber = 0;
					while (!allFields.isEmpty()) {
						ArrayList<CreateAdFormField> fieldsGroup = new ArrayList<>(10);

						for (CreateAdFormField field : allFields)
							if (field.group == groupNumber)
								fieldsGroup.add(field);
						allFields.removeAll(fieldsGroup);

						// Field views are added only for a free selected type; paid types show
						// their message instead.
						if (rubric != null && rubric.selectedType != null && rubric.selectedType.free) {
							for (CreateAdFormField field : fieldsGroup)
								addFormField(field);
						}

						// Separators go only after a non-empty group and only while other groups
						// remain, so the form never ends with a separator.
						if (!fieldsGroup.isEmpty() && !allFields.isEmpty()) {
							fieldsLayout.addView(View.inflate(App.getContext(), R.layout.view_fields_group_separator, null));
							fieldsLayout.addView(View.inflate(App.getContext(), R.layout.view_fields_separator, null));
						}
						groupNumber++;
					}
				}


			} catch (NullPointerException e) {
				// A NullPointerException while building is reported, and the page is still shown
				// with whatever was added.
				Report.sendExceptionReport(e);
			}

			loadingProgress.setVisibility(View.GONE);
			fieldsLayout.setVisibility(View.VISIBLE);

			// checkAndHide runs only when there are fields, and then the first field takes focus.
			if (fieldsLayout.getChildCount() > 0) {
				checkAndHide();
				fieldsLayout.getChildAt(0).requestFocus();
			}

			// The gate opens again so that a later type change can start a new load.
			initMayRun = true;

			// After a file was attached, focus moves to the attach-file view instead of the first
			// field.
			if (afterFileLoad) {
				afterFileLoad = false;
				getAttachFileView().requestFocus();
			}
		}

		boolean addFormField(CreateAdFormField field) {
			// The parent may handle the field itself, in which case it returns true. That field,
			// or a missing activity, breaks the focus chain. This method returns false in every
			// case.
			if (weakMainActivity.get() == null || super.addFormField(field)) {
				previousFieldView = null;
				return false;
			}

			MainCreateAdView fieldView = null;

			// Each field type is mapped to its view. Unknown types produce no view. A null view,
			// for example from selectField when the activity is gone, adds nothing.
			if ("autocomplete".equals(field.type)) {
				fieldView = autocompleteField(field);

			} else if ("input".equals(field.type)) {
				fieldView = inputField(field);

			} else if ("select".equals(field.type)) {
				fieldView = selectField(field, field.multiple);

			} else if ("radio".equals(field.type)) {
				fieldView = new RadioGroupView(weakMainActivity.get(), field, preferences);

			} else if ("contacts".equals(field.type)) {
				fieldView = new ContactsView(weakMainActivity.get(), field, preferences);

			} else if ("price".equals(field.type)) {
				fieldView = new PriceView(weakMainActivity.get(), field, preferences);

			} else if ("twoButtons".equals(field.type)) {
				// The two-buttons view is added at once and is kept out of the focus chain.
				TwoButtonsView twoButtonsView = new TwoButtonsView(field);
				fieldsLayout.addView(twoButtonsView);

				saveViewField(twoButtonsView);
			}

			if (fieldView != null) {
				saveViewField(fieldView);

				// Each new view becomes the previous view's next field, except when the previous
				// field is this field's main field. In that case the dependent field is not
				// chained from its own main field.
				if (previousFieldView != null && (previousFieldView.properties == null || previousFieldView.properties.property == null || !previousFieldView.properties.property.equals(field.mainField)))
					previousFieldView.setNextField(fieldView);
				previousFieldView = fieldView;

				fieldsLayout.addView(fieldView);
			}

			return false;
		}

		private MainCreateAdView autocompleteField(CreateAdFormField field) {
			// Builds an autocomplete input whose suggestions come from the server, for both typed
			// text and dependency changes.
			final InputTextView inputTextView = new InputTextView(weakMainActivity.get(), field, preferences);

			inputTextView.inputView.addTextChangedListener(new TextWatcher() {
				// Snapshot of the text before each change, used to ignore change events that leave
				// the text the same.
				String textBeforeChanges;

				@Override
				public void afterTextChanged(Editable s) {}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					textBeforeChanges = s.toString();
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Only a real change to the text starts a new suggestion lookup with the
					// current text.
					if (textBeforeChanges != null && textBeforeChanges.equals(s.toString()))
						return;

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
						tasks.add((LoadValidValuesTask) new LoadValidValuesTask(inputTextView, field, s.toString()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
					else
						tasks.add((LoadValidValuesTask) new LoadValidValuesTask(inputTextView, field, s.toString()).execute());

					// The dropdown opens at once, and LoadValidValuesTask later replaces its
					// adapter or closes it when there are no matches.
					inputTextView.inputView.showDropDown();
				}
			});

			// Init first time valid values
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                tasks.add((LoadValidValuesTask) new LoadValidValuesTask(inputTextView, field, "").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
            else
                tasks.add((LoadValidValuesTask) new LoadValidValuesTask(inputTextView, field, "").execute());

			JSONObject depends;
			try {
				// If dependsJSON does not parse, the error is reported and the input works without
				// dependencies.
				depends = new JSONObject(field.dependsJSON);
			} catch (JSONException e) {
				Report.sendExceptionReport(e);
				return inputTextView;
			}

			final JSONArray mainFields = depends.optJSONArray("mainFields");
			if (mainFields == null)
				return inputTextView;

			// Runs when any main field announces a change. If any listed main field is missing, is
			// not a form field view, or has an empty value, this input is disabled and cleared.
			// Otherwise it is enabled and its suggestions are reloaded.
			BroadcastReceiver receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (isDetached())
						return;

					boolean shouldDisable = false;
					for (int i = 0; i < mainFields.length(); i++) {
						try {

							JSONObject mainFieldProperties = mainFields.getJSONObject(i);
							if (mainFieldProperties == null)
								continue;
							View view = fieldsLayout.findViewWithTag(mainFieldProperties.optString("fieldProperty"));
							if (view == null || !(view instanceof MainCreateAdView) || StringUtils.isEmpty(((MainCreateAdView) view).properties.value)) {
								shouldDisable = true;
								break;
							}

						} catch (JSONException e) {
							Report.sendExceptionReport(e);
							shouldDisable = true;
							break;
						}
					}

					if (shouldDisable) {

						inputTextView.setActive(false);
						inputTextView.inputView.setText("");
						// The broadcast's "sendBroadcast" extra is passed to apply. The initial
						// broadcast sets it to false, while other senders get the default of true.
						inputTextView.apply(intent.getBooleanExtra("sendBroadcast", true), true);

					} else {

						inputTextView.setActive(true);

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
							tasks.add((LoadValidValuesTask) new LoadValidValuesTask(inputTextView, field, "").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
						else
							tasks.add((LoadValidValuesTask) new LoadValidValuesTask(inputTextView, field, "").execute());
					}
				}

			};

			// The receiver is registered once for each main field property. The broadcast sent
			// right after that sets this input's enabled state from current values, with
			// "sendBroadcast" set to false.
			for (int i = 0; i < mainFields.length(); i++) {
				try {

					JSONObject mainFieldProperties = mainFields.getJSONObject(i);
					if (mainFieldProperties == null)
						continue;
					String fieldProperty = mainFieldProperties.optString("fieldProperty");
					IntentFilter filter = new IntentFilter(fieldProperty);
					App.getContext().registerReceiver(receiver, filter);
					receivers.add(receiver);
					App.getContext().sendBroadcast(new Intent(fieldProperty).putExtra("sendBroadcast", false));

				} catch (JSONException e) {
					Report.sendExceptionReport(e);
				}
			}

			return inputTextView;
		}

		private MainCreateAdView inputField(CreateAdFormField field) {
			final InputTextView inputTextView;
			// The "text" property gets the vertical input variant; every other input uses the
			// plain single-line view.
			if ("text".equals(field.property))
				inputTextView = new InputVerticalTextView(weakMainActivity.get(), field, preferences);
			else
				inputTextView = new InputTextView(weakMainActivity.get(), field, preferences);
			final JSONArray templates = field.autoGenerateTemplate;

			// Every property in autoGenerateTemplate gets the same TitleChangedReceiver, so a
			// change to any of them asks the server to generate the value again.
			if (templates != null && templates.length() != 0) {
				BroadcastReceiver receiver = new TitleChangedReceiver(inputTextView);

				for (int i = 0; i < templates.length(); i++) {
					String fieldProperty = templates.optString(i);
					IntentFilter filter = new IntentFilter(fieldProperty);
					App.getContext().registerReceiver(receiver, filter);
					receivers.add(receiver);
				}
			}

			return inputTextView;
		}

		private SelectView selectField(CreateAdFormField field, boolean isFieldMultiple) {
			// Without an activity no view is built. A null return makes addFormField add nothing.
			if (weakMainActivity.get() == null)
				return null;

			SelectView selectView;
			if (isFieldMultiple)
				selectView = new MultiSelectView(weakMainActivity.get(), field, preferences);
			else
				selectView = new SelectView(weakMainActivity.get(), field, preferences);

			String mainField = field.mainField;
			// Single-main-field mode. The select starts disabled unless restoring. If the main
			// field's view is already present and has a value, its values are loaded now without
			// opening a dialog.
			if (StringUtils.isNotEmpty(mainField)) {
				if (!loadingFromSavedInstanceState)
					selectView.setActive(false);

				// The main field's view is found by tag, using the property name.
				MainCreateAdView view = (MainCreateAdView) fieldsLayout.findViewWithTag(mainField);
				if (view != null && view.properties != null) {
					String value = view.properties.value;
					if (!StringUtils.isEmpty(value)) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
							tasks.add((AddDependValuesTask) new AddDependValuesTask(value, selectView, field, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
						else
							tasks.add((AddDependValuesTask) new AddDependValuesTask(value, selectView, field, false).execute());
					}
				}

				// When the main field broadcasts, values are loaded for the value carried in the
				// field-property extra, and the selection dialog opens once they arrive.
				BroadcastReceiver receiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						if (isDetached())
							return;

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
							tasks.add((AddDependValuesTask) new AddDependValuesTask(intent.getStringExtra(App.getContext().getString(R.string.field_property_extra_name)), selectView, field, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
						else
							tasks.add((AddDependValuesTask) new AddDependValuesTask(intent.getStringExtra(App.getContext().getString(R.string.field_property_extra_name)), selectView, field, true).execute());
					}
				};
				IntentFilter filter = new IntentFilter(mainField);
				App.getContext().registerReceiver(receiver, filter);
				receivers.add(receiver);

				return selectView;
			}

			// With no main field and no dependsJSON, the select keeps the values it was built
			// with.
			if (StringUtils.isEmpty(field.dependsJSON))
				return selectView;


			JSONObject depends;
			try {
				depends = new JSONObject(field.dependsJSON);
			} catch (JSONException e) {
				Report.sendExceptionReport(e);
				return selectView;
			}

			final JSONArray mainFields = depends.optJSONArray("mainFields");
			if (mainFields == null) {
				return selectView;
			}

			final SelectView select = selectView;
			// Several-main-field mode works like the autocomplete receiver. One missing or empty
			// main field disables the select and clears its value. When all are set, the select is
			// enabled and its valid values are reloaded.
			BroadcastReceiver receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (isDetached())
						return;

					boolean shouldDisable = false;
					for (int i = 0; i < mainFields.length(); i++) {
						try {

							JSONObject mainFieldProperties = mainFields.getJSONObject(i);
							if (mainFieldProperties == null)
								continue;
							View view = fieldsLayout.findViewWithTag(mainFieldProperties.optString("fieldProperty"));
							if (view == null || !(view instanceof MainCreateAdView) || StringUtils.isEmpty(((MainCreateAdView) view).properties.value)) {
								shouldDisable = true;
								break;
							}

						} catch (JSONException e) {
							Report.sendExceptionReport(e);
							shouldDisable = true;
							break;
						}
					}

					if (shouldDisable) {

						select.setActive(false);
						select.clearValue();

					} else {

						select.setActive(true);

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
							tasks.add((LoadValidValuesTask) new LoadValidValuesTask(select, field, "").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
						else
							tasks.add((LoadValidValuesTask) new LoadValidValuesTask(select, field, "").execute());
					}
				}

			};

			// The receiver is registered for each main field, and an initial broadcast with
			// "sendBroadcast" set to false sets the starting state.
			for (int i = 0; i < mainFields.length(); i++) {
				try {

					JSONObject mainFieldProperties = mainFields.getJSONObject(i);
					if (mainFieldProperties == null)
						continue;
					String fieldProperty = mainFieldProperties.optString("fieldProperty");
					IntentFilter filter = new IntentFilter(fieldProperty);
					App.getContext().registerReceiver(receiver, filter);
					receivers.add(receiver);
					App.getContext().sendBroadcast(new Intent(fieldProperty).putExtra("sendBroadcast", false));

				} catch (JSONException e) {
					Report.sendExceptionReport(e);
				}
			}

			return selectView;
		}

		@Override
		public String toString() {
			return "InitPageTask{" +
					"previousFieldView=" + previousFieldView +
					'}';
		}
	}

	/**
	 * Fetches valid values for one field from the URL given in its dependsJSON.
	 */
	private class LoadValidValuesTask extends AsyncTask<Void, Void, ServerResponse> {

		private final MainCreateAdView view;
		private final CreateAdFormField field;
		private final String text;
		/**
		 * The query parameters in insertion order. A later put with the same name replaces the
		 * earlier value.
		 */
		private final Map<String, String> params;

		private LoadValidValuesTask(MainCreateAdView mainCreateAdView, CreateAdFormField formField, String value) {
			view = mainCreateAdView;
			field = formField;
			text = value;
			params = new LinkedHashMap<>(2);
		}

		@Override
		protected ServerResponse doInBackground(Void... params) {
			// Without a view or field, a response with a fixed code is returned and no request is
			// made. A bad dependsJSON does the same with a different code.
			if (view == null || field == null)
				return new ServerResponse(900);

			JSONObject jsonForUrl;
			try {
				jsonForUrl = new JSONObject(field.dependsJSON);
			} catch (JSONException e1) {
				Report.sendExceptionReport(e1);
				return new ServerResponse(210);
			}

			// Example: dependsJSON
			// {"url":U,"thisPropertyName":"p","thisPropertyValue":"q","mainFields":[{"fieldProperty":"brand","urlProperty":"b"}]},
			// brand set to "X", field "model", text "Ca". The request to U then carries b=X,
			// p=model and q=Ca.
			putAdditionalParameters(jsonForUrl);
			putMainFieldsParameters(jsonForUrl);
			this.params.put(jsonForUrl.optString("thisPropertyName"), field.property);
			this.params.put(jsonForUrl.optString("thisPropertyValue"), text);

			return RequestsToServer.loadCurrentUrl(jsonForUrl.optString("url"), CollectionUtils.mapToMapList(this.params));
		}

		@Override
		protected void onPostExecute(ServerResponse sr) {
			// Nothing changes when the fragment is gone, the response is an error, or it has no
			// data.
			if (TasksUtils.testPreAndPostCantRun(CreateAdFormFragment.this) || sr.isErrorResponse() || !sr.hasData())
				return;

			JSONArray values = sr.data.optJSONArray("values");

			if (values == null)
				return;

			// An autocomplete input gets a fresh adapter built from the value strings, and the
			// dropdown closes when there are none.
			if (view instanceof InputTextView) {
				String[] items = new String[values.length()];
				for (int i = 0; i < values.length(); i++) {
					items[i] = values.optString(i);
				}

				ArrayAdapter<String> adapter = new ArrayAdapter<>(App.getContext(), R.layout.view_default_list_item, items);
				((InputTextView) view).inputView.setAdapter(adapter);

				if (items.length == 0)
					((InputTextView) view).inputView.dismissDropDown();

			} else if (view instanceof SelectView) {

				// A select gets a value-to-same-value map. When exactly one value comes back it is
				// chosen automatically, anotherValue is cleared, and the change is posted.
				LinkedHashMap<String, String> validValuesMap = new LinkedHashMap<>(values.length());
				for (int i = 0; i < values.length(); i++) {

					String value = values.optString(i);
					validValuesMap.put(value, value);
					if (values.length() == 1) {
						view.properties.value = value;
						view.properties.anotherValue = null;
						view.postValueChange(value);
					}
				}

				view.properties.validValues = validValuesMap;

				// An empty list disables the select. Otherwise its dialog is rebuilt with the new
				// values.
				if (validValuesMap.isEmpty())
					view.setActive(false);
				else
					view.rebuildDialog();
			}

		}

		private void putAdditionalParameters(JSONObject jsonForUrl) {
			// Adds fixed name and value pairs from "additionUrlProperties"; entries that fail to
			// parse are reported and skipped.
			JSONArray additionalParams = jsonForUrl.optJSONArray("additionUrlProperties");
			if (additionalParams == null)
				return;

			for (int i = 0; i < additionalParams.length(); i++) {
				try {

					JSONObject param = additionalParams.getJSONObject(i);
					if (param == null)
						continue;
					this.params.put(param.optString("name"), param.optString("value"));

				} catch (JSONException e) {
					Report.sendExceptionReport(e);
				}
			}
		}

		private void putMainFieldsParameters(JSONObject jsonForUrl) {
			// Adds each main field's current value under its "urlProperty" name. The instanceof
			// test also skips views that are missing from the layout.
			JSONArray mainFieldsParameters = jsonForUrl.optJSONArray("mainFields");
			if (mainFieldsParameters == null)
				return;

			for (int i = 0; i < mainFieldsParameters.length(); i++) {
				try {

					JSONObject parameters = mainFieldsParameters.getJSONObject(i);
					if (parameters == null)
						continue;
					View parameterView = fieldsLayout.findViewWithTag(parameters.optString("fieldProperty"));
					if (!(parameterView instanceof MainCreateAdView))
						continue;
					String urlProperty = parameters.optString("urlProperty");
					String value = ((MainCreateAdView) parameterView).properties.value;
					this.params.put(urlProperty, value);

				} catch (JSONException e) {
					Report.sendExceptionReport(e);
				}
			}
		}

		@Override
		public String toString() {
			return "LoadValidValuesTask{" +
					"field=" + field +
					", text='" + text + '\'' +
					", params=" + params +
					'}';
		}
	}

	/**
	 * Require not null select and field
	 */
	private class AddDependValuesTask extends AsyncTask<Void, Void, ServerResponse> {

		/**
		 * Value of the main field that this select depends on; an empty value means there is
		 * nothing to load.
		 */
		private final String mainValue;
		private final SelectView select;
		private final CreateAdFormField field;
		/**
		 * True when the load follows a main-field change, in which case the selection dialog opens
		 * after the values arrive.
		 */
		private final boolean showDialogOnFinish;

		private AddDependValuesTask(String mainValue, SelectView select, CreateAdFormField field, boolean showDialogOnFinish) {
			this.mainValue = mainValue;
			this.field = field;
			this.select = select;
			this.showDialogOnFinish = showDialogOnFinish;
		}

		@Override
		protected void onPreExecute() {
			// Before loading, the select shows the field's current value. An empty main value
			// disables it and clears its value.
			if (TasksUtils.testPreAndPostCantRun(CreateAdFormFragment.this))
				return;
			select.valueView.setText(StringUtils.isEmpty(field.value) ? "" : field.value);
			if (StringUtils.isEmpty(mainValue)) {
				select.setActive(false);
				select.properties.value = null;
			}
		}

		@Override
		protected ServerResponse doInBackground(Void... params) {
			// For an empty main value no request is made and a default response is returned.
			// Otherwise the values of the property are loaded with the main field and its value as
			// a filter.
			return StringUtils.isEmpty(mainValue) ? new ServerResponse() : RequestsToServer.loadRubricPropertyValues(field.property, new AdsFilter(field.mainField, mainValue, null, "string", ""));
		}

		@Override
		protected void onPostExecute(ServerResponse response) {
			if (TasksUtils.testPreAndPostCantRun(CreateAdFormFragment.this))
				return;
			// Code 0 ends here, as does any response that the check reports with a toast.
			if (response.code == 0 || response.checkServerResponseWithShowToast(weakMainActivity.get()))
				return;

			AdsFilter complexFilter = JsonParser.parseRubricFilter(response.data);
			if (complexFilter == null)
				return;

			Map validValues = complexFilter.validValues;
			if (validValues == null)
				return;

			// The keys of the valid values are copied into a value-to-same-value map that keeps
			// their order.
			LinkedHashMap<String, String> filteredValues = new LinkedHashMap<>(validValues.size());
			for (String value : (Set<String>) validValues.keySet())
				filteredValues.put(value, value);
			select.properties.validValues = filteredValues;
			// A current value that is no longer valid is reset to "" and the change is posted, so
			// the select does not keep a stale choice.
			if (!filteredValues.containsKey(select.properties.value)) {
				select.properties.value = "";
				select.postValueChange("");
			}
			select.setActive(true);
			// The dialog is opened only when the user's change to the main field started the load.
			if (showDialogOnFinish)
				select.performClick();
		}

		@Override
		public String toString() {
			return "AddDependValuesTask{" +
					"mainValue='" + mainValue + '\'' +
					", select=" + select +
					", field=" + field +
					", showDialogOnFinish=" + showDialogOnFinish +
					'}';
		}
	}

	/**
	 * Runs only if ad was created, so we have success response
	 */
	private static class UpdateSavedUser extends AsyncTask<Void, Void, ServerResponse> {
		/**
		 * Static, so it holds no reference to the fragment. Its result is not used after it runs.
		 */
		@Override
		protected ServerResponse doInBackground(Void... params) {
			try {
				// Removes stored cookie rows named JSESSIONID before reloading the user's ads. A
				// database error is reported and the reload still runs.
				App.getCookiesDao().delete(App.getCookiesDao().queryBuilder().where().eq("name", "JSESSIONID").query());
			} catch (SQLException e) {
				Report.sendExceptionReport(e);
			}

			return RequestsToServer.loadUserAds(null);
		}
	}

	public class TitleChangedReceiver extends BroadcastReceiver {

		/**
		 * The input that receives the generated value.
		 */
		private final View view;

		private TitleChangedReceiver(View view) {
			this.view = view;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Every broadcast from a template field starts a new title generation for the view.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				tasks.add((GetTitleFormServerTask) new GetTitleFormServerTask(view).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
			else
				tasks.add((GetTitleFormServerTask) new GetTitleFormServerTask(view).execute());
		}

		@Override
		public String toString() {
			return "TitleChangedReceiver{" +
					"view=" + view +
					'}';
		}
	}

	/**
	 * Sends the current form values, with no extra parameters, to the title generator and puts the
	 * result into the input.
	 */
	private class GetTitleFormServerTask extends AsyncTask<Void, Void, ServerResponse> {

		public static final String JSON_FIELD_NAME_TITLE = "title";

		private final View view;

		public GetTitleFormServerTask(View view) {
			this.view = view;
		}

		@Override
		protected ServerResponse doInBackground(Void... params) {
			return RequestsToServer.loadGeneratedAdTitle(requestParamFormation(null));
		}

		@Override
		protected void onPostExecute(ServerResponse sr) {
			if (TasksUtils.testPreAndPostCantRun(CreateAdFormFragment.this))
				return;

			// Errors shown as a toast, or empty data, leave the input unchanged.
			if (sr.checkServerResponseWithShowToast(weakMainActivity.get()) || !sr.hasData())
				return;

			try {

				String generatedTitle = sr.data.optString(JSON_FIELD_NAME_TITLE);
				// Only a non-empty title is applied, and only to an InputTextView.
				if (StringUtils.isNotEmpty(generatedTitle) && view instanceof InputTextView)
					((InputTextView) view).setAutoGeneratedValue(generatedTitle);

			} catch (Exception e) {
				Report.sendExceptionReport(e);
			}
		}

		@Override
		public String toString() {
			return "GetTitleFormServerTask{" +
					"view=" + view +
					'}';
		}
	}

	private class SendFormTask extends AsyncTask<String, Void, ServerResponse> {

		/**
		 * The button to enable again when the request ends; it may be null.
		 */
		private TextView submitView;

		public SendFormTask(TextView view) {
			submitView = view;
		}

		@Override
		protected void onPreExecute() {
			if (TasksUtils.testPreAndPostCantRun(CreateAdFormFragment.this))
				return;
			if (submitView != null)
				submitView.setClickable(false);
			// Entered values are saved to field properties before the request is built, so the
			// request carries what is on screen.
			loadingProgress.setVisibility(View.VISIBLE);

			fieldsLayout.saveEnteredValues();
		}

		@Override
		protected ServerResponse doInBackground(String... params) {
			// The optional first parameter is an already encoded string from a dialog form,
			// appended as-is to the request.
			return RequestsToServer.createOrEditAd(requestParamFormation(params != null && params.length > 0 ? params[0] : null));
		}

		@Override
		protected void onPostExecute(ServerResponse sr) {

			// The button is enabled again before the lifecycle check, so it is re-enabled even
			// when the rest of the result is skipped.
			if (submitView != null)
				submitView.setClickable(true);

			if (TasksUtils.testPreAndPostCantRun(CreateAdFormFragment.this))
				return;

			// Decides the analytics label "Paid" or "Free".
			boolean isPayAd = obtainPaid(fields);

			// Success refreshes the saved user, logs Create or Edit, and then finishes the host.
			// The return below skips the final progress hide, because the host is closing.
			if (ServerResponse.CODE_SUCCESS == sr.code) {

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					tasks.add((UpdateSavedUser) new UpdateSavedUser().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
				else
					tasks.add((UpdateSavedUser) new UpdateSavedUser().execute());

				Report.sendAnalyticsEvent("select_content", "Ads", StringUtils.isEmpty(editAdId) ? "Create" : "Edit", !isPayAd ? "Free" : "Paid");

				if (sr.hasData() && weakMainActivity.get() != null) {

					JSONArray messages = sr.getResponseJSONArray("messages");

					// An edit with messages shows them in a dialog whose cancellation finishes the
					// host. An edit without messages shows a toast and finishes at once.
					if (!StringUtils.isEmpty(editAdId)) {

						if (messages != null && messages.length() > 0) {

							Dialog dialog = DialogUtils.getMessagesDialog(weakMainActivity.get(), messages);

							if (dialog != null) {

								dialog.setTitle(R.string.create_ad_success_msg);
								dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										successFinish();
									}
								});
								dialog.show();
								loadingProgress.setVisibility(View.GONE);
							}

						} else {

							Toast.makeText(App.getContext(), R.string.create_ad_success_msg, Toast.LENGTH_LONG).show();
							successFinish();
						}

					} else {

                        // A new ad opens CreateAdResultActivity with the messages, the new ad id
                        // and the rubric. NEW_TASK is needed because the activity is started from
                        // the application context.
                        Intent intent = new Intent(App.getContext(), CreateAdResultActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        if (messages != null && messages.length() > 0) {
                            String[] strings = new String[messages.length()];
                            for (int i = 0; i < messages.length(); i++)
                                strings[i] = messages.optJSONObject(i).optString("message");
                            intent.putExtra("create_ad_result_messages", strings);
                        }

                        intent.putExtra("create_ad_result_ad_id", sr.data.optString(JSON_FIELD_NAME_AD_ID));
                        intent.putExtra("create_ad_result_rubric", (Parcelable) rubric);

                        App.getContext().startActivity(intent);

                        successFinish();
                    }

				} else {
					Toast.makeText(App.getContext(), App.getContext().getString(R.string.create_ad_success_msg), Toast.LENGTH_LONG).show();
					successFinish();
				}

				return;

			} else if (ServerResponse.CODE_NEED_SHOW_WEB == sr.code) {

				// The server asks for a web page to be opened, for example to pay.
				Report.sendAnalyticsEvent("select_content", "Ads", StringUtils.isEmpty(editAdId) ? "Create" : "Edit", !isPayAd ? "Free" : "Paid");

				String url = sr.data.optString("url");
				if (StringUtils.isNotEmpty(url)) {

					// Example: "/pay?id=5" becomes "/pay?id=5&registrationPoint=android", while
					// "/pay" becomes "/pay?registrationPoint=android".
					Uri data = Uri.parse(url + (url.contains("?") ? "&" : "?") + "registrationPoint=android");
					Intent intent = new Intent(Intent.ACTION_VIEW).setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT).setData(data);
					// If no app can open the page, the error is reported and a paid or services
					// message is shown. The host finishes either way, but only when a URL was
					// given.
					if (intent.resolveActivity(App.getContext().getPackageManager()) == null) {
						Report.sendExceptionReport(String.format("No activity for intent. data = %s", data));
						Toast.makeText(
								App.getContext(),
								isPayAd ? App.getContext().getString(R.string.create_ad_pay_no_web) : App.getContext().getString(R.string.create_ad_services_no_web),
								Toast.LENGTH_LONG)
								.show();
					} else
						App.getContext().startActivity(intent);

					successFinish();
				}

			} else if (ServerResponse.CODE_FORM_FILLING_ERROR == sr.code) {

				// Field errors are highlighted in the form, which stays open so the user can
				// correct them.
				if (sr.hasData()) {
					JSONArray errors = sr.getResponseJSONArray("messages");
					fieldsLayout.highlightFields(errors);
				}

			} else if (ServerResponse.CODE_NOT_LOGGED == sr.code) {

				// Not logged in: the server's data describes an extra form, which is shown in a
				// dialog without a title.
				SimpleDialogForm dialogForm = new SimpleDialogForm(CreateAdFormFragment.this, sr.data, tasks);

				final Dialog conditionsDialog = new Dialog(weakMainActivity.get());
				conditionsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				conditionsDialog.setContentView(dialogForm);

				final TextView sendButton = (TextView) dialogForm.form.findViewById(R.id.send_form_and_cancel_send_button);
				sendButton.setText(R.string.send_button_text);
				sendButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
                        // Sending resubmits the whole ad with the dialog's encoded values as the
                        // extra parameter and then closes the dialog.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                            tasks.add((SendFormTask) new SendFormTask(sendButton).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dialogForm.form.getURLParamsString("-1")));
                        else
                            tasks.add((SendFormTask) new SendFormTask(sendButton).execute(dialogForm.form.getURLParamsString("-1")));
						if (conditionsDialog.isShowing())
							conditionsDialog.cancel();
					}
				});

				dialogForm.form.findViewById(R.id.send_form_and_cancel_cancel_button).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (conditionsDialog.isShowing())
							conditionsDialog.cancel();
					}
				});

				// Showing the dialog can throw while the window is going away. The error is
				// reported and a generic toast is shown instead.
				try {
					conditionsDialog.show();
				} catch (Throwable e) {
					Report.sendExceptionReport(e);
					Toast.makeText(App.getContext(), R.string.other_error_msg, Toast.LENGTH_LONG).show();
				}

				JSONArray messages = sr.getResponseJSONArray("messages");
				if (messages != null && messages.length() > 0) {

					// The server's messages are highlighted inside the dialog form, not in the
					// main form.
					dialogForm.form.highlightFields(messages);
				}

			} else if (ServerResponse.CODE_NEED_REGISTER == sr.code) {

				// Registration is needed: the same dialog flow as for a missing login, built from
				// this response's data.
				SimpleDialogForm dialogForm = new SimpleDialogForm(CreateAdFormFragment.this, sr.data, tasks);

				final Dialog errorsDialog = new Dialog(weakMainActivity.get());
				errorsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				errorsDialog.setContentView(dialogForm);

				final TextView sendButton = (TextView) dialogForm.form.findViewById(R.id.send_form_and_cancel_send_button);
				sendButton.setText(R.string.send_button_text);
				sendButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
                        // The ad is resubmitted with the registration form's values attached, and
                        // the dialog is closed.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                            tasks.add((SendFormTask) new SendFormTask(sendButton).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dialogForm.form.getURLParamsString("-1")));
                        else
                            tasks.add((SendFormTask) new SendFormTask(sendButton).execute(dialogForm.form.getURLParamsString("-1")));
						if (errorsDialog.isShowing())
							errorsDialog.cancel();
					}
				});

				dialogForm.form.findViewById(R.id.send_form_and_cancel_cancel_button).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (errorsDialog.isShowing())
							errorsDialog.cancel();
					}
				});

				try {
					errorsDialog.show();
				} catch (Throwable e) {
					Report.sendExceptionReport(e);
					Toast.makeText(App.getContext(), R.string.other_error_msg, Toast.LENGTH_LONG).show();
				}

				JSONArray messages = sr.getResponseJSONArray("messages");
				if (messages != null && messages.length() > 0) {

					dialogForm.form.highlightFields(messages);
				}

			} else {
				// Any other code is shown as a toast, and the form stays open.
				sr.checkServerResponseWithShowToast(weakMainActivity.get());
			}

			loadingProgress.setVisibility(View.GONE);
		}

		private boolean obtainPaid(ArrayList<CreateAdFormField> fields) {
			// The value of the last "paid" field decides the result: "true" gives true, and no
			// such field gives false.
			boolean result = false;
			if (fields != null)
				for (CreateAdFormField field : fields)
					if ("paid".equals(field.property)) {
						result = "true".equals(field.value);
					}

			return result;
		}

		private void successFinish() {
			if (weakMainActivity.get() != null) {
				// Returns RESULT_OK to the caller before the host activity closes.
				weakMainActivity.get().setResult(Activity.RESULT_OK);
				weakMainActivity.get().finish();
			}
		}
	}

	/**
	 * Parameters must be encoded!
	 */
	private String requestParamFormation(String params) {
		// Builds an encoded query string starting with "&action=save". Fields marked
		// returnInValues go into a JSON array, and the others append their own URL parameter.
		StringBuilder sb = new StringBuilder("&action=save");

		// Form values
		JSONArray json = new JSONArray();

		// A failure in one field is reported with its index and its title and value text, and the
		// loop moves on to the next field.
		if (fieldsLayout != null)
			for (int i = 0; i < fieldsLayout.getChildCount(); i++) {
				View view = null;
				try {
					view = fieldsLayout.getChildAt(i);

					if (view instanceof TwoButtonsView) {

						if (((TwoButtonsView) view).properties.returnInValues) {
							for (JSONObject obj : ((TwoButtonsView) view).valueToJSON())
								json.put(obj);
						} else {
							sb.append(((TwoButtonsView) view).toUrlParameter());
						}

					} else if (view instanceof MainCreateAdView) {

						if (((MainCreateAdView) view).properties.returnInValues) {
							for (JSONObject obj : ((MainCreateAdView) view).valueToJSON())
								json.put(obj);
						} else {
							sb.append(((MainCreateAdView) view).toUrlParameter());
						}

					}

				} catch (Exception e) {
					String description = "";
					if (view != null && view instanceof BaseCreateAndFilterFormFieldView) {
						BaseCreateAndFilterFormFieldView field = (BaseCreateAndFilterFormFieldView) view;
						if (field.titleView != null && field.valueView != null) {
							description = field.titleView.getText() + ": ";
							description += field.valueView.getText();
						}
					}
					Report.sendExceptionReport("Create/Edit ad param formation exception: i = " + i + "; field = " + description, e);
				}
			}

		try {
			// Attached files are added through the attach view. Errors are reported, and the
			// request is still sent without them.
			if (attachFileView != null)
				sb.append(attachFileView.toUrlParameterForCreate(attachedFileList));
		} catch (Exception e) {
			Report.sendExceptionReport("Create/Edit ad param formation exception: attach file. ", e);
		}

		try {
			// The rubric, the values wrapper {"values":[...]}, the selected type and oldAdUnifId
			// are appended. If any step throws, for example with no selected type, what was built
			// so far is returned.
			sb.append(RequestsToServer.encodeParameter("rubric", String.valueOf(rubric.id)));
			sb.append(RequestsToServer.encodeParameter("values", "{\"" + "values" + "\":" + json.toString() + "}"));
			sb.append(RequestsToServer.encodeParameter(rubric.selectedType.property, rubric.selectedType.value));
			sb.append(RequestsToServer.encodeParameter("oldAdUnifId", editAdId));

			// Extra parameters from a dialog form are added last and are not encoded here.
			if (StringUtils.isNotEmpty(params))
				sb.append(params);

		} catch (Exception e) {
			Report.sendExceptionReport("Create/Edit ad param formation exception: encode. ", e);
		}

		return sb.toString();
	}

	@Override
	public String toString() {
		// Only the rubric is included in the debug text.
		return "CreateAdFormFragment{" +
				"rubric=" + rubric +
				'}';
	}
}
