/*
 * Lists the user's own ads, narrowed by an ad type chosen from a spinner. initFragment starts
 * InitPageTask, which clears the shared ads list and creates the adapter before the request, then
 * in the background checks login status when no user name is saved and loads the ads with the
 * current filters. On success it fills ads, pageCount and the type spinner and switches between
 * the list and an empty message; error codes lead to an error page, the login screen or closing
 * the activity. Picking another type after the spinner's initial callback adds a "type" filter and
 * restarts the same activity with the new filters.
 */
package ru.melsatix.android.controller.fragments.ads.show;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONObject;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.controller.activities.MainActivity;
import ru.melsatix.android.controller.activities.account.LoginActivity;
import ru.melsatix.android.controller.adapters.list.AdListAdapter;
import ru.melsatix.android.controller.adapters.list.AdsTypesAdapter;
import ru.melsatix.android.controller.fragments.error.ConnectionErrorFragment;
import ru.melsatix.android.controller.fragments.error.ServerNotFoundFragment;
import ru.melsatix.android.model.Report;
import ru.melsatix.android.model.User;
import ru.melsatix.android.model.ads.UserAdsType;
import ru.melsatix.android.model.utils.AdsFilter;
import ru.melsatix.android.model.utils.StringUtils;
import ru.melsatix.android.model.utils.TasksUtils;
import ru.melsatix.android.model.utils.server.JsonParser;
import ru.melsatix.android.model.utils.server.RequestsToServer;
import ru.melsatix.android.model.utils.server.ServerResponse;
import ru.melsatix.android.view.content.ads.AdView;

/**
 * Фрагмент личных объявлений
 */
public class UserAdsFragment extends BaseAdsListFragment {

	/** Название поля групп объявлений в ответе сервера */
	private static final String JSON_FIELD_NAME_ADS_GROUPS = "groups";

	/** Количество вызовов выбора элемента из списка типов объявлений. Первый вызов
	 * происходит при инициализации Spinner-а и игнорируется.
	 * Перезапуск активити происходит при всех последующих сменах значения Spinner-а. */
	private int selectedCount;

	@Override
	public void initFragment() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			tasks.add(new InitPageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
		else
			tasks.add(new InitPageTask().execute());
	}

	@Override
	protected ServerResponse loadAdsFromServer() {
		// The same request InitPageTask makes, driven by the inherited filters list.
		return RequestsToServer.loadUserAds(filters);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// The base menu is inflated after the superclass has added its own items.
		inflater.inflate(R.menu.base, menu);
	}

	/** Разметка страницы */
	@Override
	public int getMainLayout() { return R.layout.page_user_ads; }

	/**
	 * Задача для заполнения страницы после ее создания.
	 */
	private class InitPageTask extends AsyncTask<Void, Void, ServerResponse> {
		/** Список типов объявлений */
		ArrayList<UserAdsType> types;

		@Override
		protected void onPreExecute() {
			//Test to cant run
			if (TasksUtils.testPreAndPostCantRun(UserAdsFragment.this))
				return;

			// Show loading progress
			loadingProgress.setVisibility(View.VISIBLE);

			// Init ads elements
			preInitTask();
			// The ads list is locked for both clear and addAll, so each change to it in this class
			// happens under the same monitor.
			synchronized (ads) {
				ads.clear();
			}
			// The adapter wraps the same ads list, so ads added in onPostExecute are the ones it
			// shows.
			adListAdapter = new AdListAdapter(weakMainActivity.get(),
					ads, AdView.PageType.USER_ADS, tasks, false, false, null);
		}
		
		@Override
		protected ServerResponse doInBackground(Void... params) {
			// Если сохраненный пользователь отсутствует, проверяем статус авторизации
			if (StringUtils.isEmpty(User.getSavedUserName()))
				RequestsToServer.isLogin();

			// When no user name is saved, isLogin() runs before the ads request; its return value
			// is not used here.
			return RequestsToServer.loadUserAds(filters);
		}

		/**
		 * All UI work happens only if the fragment may still run and adsLayout exists; otherwise
		 * the case is reported as an analytics error.
		 */
		@Override
		protected void onPostExecute(ServerResponse result) {
			// Test to cant run
			if(!TasksUtils.testPreAndPostCantRun(UserAdsFragment.this) && adsLayout != null) {
				// Check response
				if(ServerResponse.CODE_CONNECTION_REFUSED == result.code) {
					loadingProgress.setVisibility(View.GONE);
					// Show connection error page
					weakMainActivity.get().showErrorPage(new ConnectionErrorFragment());
				} else if (ServerResponse.CODE_API_SERVER_UNAVAILABLE == result.code) {
					loadingProgress.setVisibility(View.GONE);
					// Show server not found page
					weakMainActivity.get().showErrorPage(new ServerNotFoundFragment());
				}else if (ServerResponse.CODE_NOT_LOGGED == result.code) {
					weakMainActivity.get().startActivityForResult(
                        new Intent(weakMainActivity.get(), LoginActivity.class), MainActivity.REQUEST_CODE_LOGIN_PAGE);
					loadingProgress.setVisibility(View.GONE);
				} else if (result.checkServerResponseWithShowToast(weakMainActivity.get())) {
					loadingProgress.setVisibility(View.GONE);
					weakMainActivity.get().finish();
				} else {
					// If response has data
					if(result.hasData()) {
						// Response data
						final JSONObject response = result.data;
						
						// Get ad types
						types = JsonParser.parseUserAdsTypes(result.getResponseJSONArray(JSON_FIELD_NAME_ADS_GROUPS));

						// If ads exist
						if (response.has("ads") && 110 != response.optInt("ads")) {
							synchronized (ads) {
								ads.addAll(JsonParser.parseAds(result.getResponseJSONArray("ads"), null));
							}
						}

						// optInt returns 0 when "pageCount" is missing.
						pageCount = response.optInt("pageCount");
					}

					// types stays null when the response has no data, so an empty list keeps the
					// adapter and the selection loop working.
					if (types == null) {
						types = new ArrayList<>(10);
					}

					// Load ads types to view
					final Spinner spinner = (Spinner) weakMainActivity.get()
							.findViewById(R.id.ads_group);
					final AdsTypesAdapter adapter = new AdsTypesAdapter(types);
					spinner.setAdapter(adapter);
					// Show selected element
					for (int i = 0; i < types.size(); i++) {
						// Every type marked selected calls setSelection, so if several are marked,
						// the last one is shown.
						final UserAdsType adsType = types.get(i);
						if (adsType.selected) {
							spinner.setSelection(i);
						}
					}

					// The empty message names the selected type; it falls back to the generic
					// message when nothing is selected or reading the selection throws, in which
					// case the exception is reported.
					if (ads.isEmpty()) {
						// Hide list
						adsLayout.setVisibility(View.GONE);
						// Set custom message to empty page
						final TextView emptyMsgTextView = ((TextView) mainView.findViewById(R.id.user_ads_empty_text));
						try {
							final UserAdsType selectedAdsType = (UserAdsType) spinner.getSelectedItem();
							if (selectedAdsType != null) {
								emptyMsgTextView.setText(
										App.getContext().getString(R.string.user_ads_list_empty_msg, selectedAdsType.name));
							} else {
								emptyMsgTextView.setText(App.getContext().getString(R.string.user_ads_empty_msg));
							}
						} catch (Throwable e) {
							Report.sendExceptionReport(e);
							emptyMsgTextView.setText(App.getContext().getString(R.string.user_ads_empty_msg));
						}
						emptyMsgTextView.setVisibility(View.VISIBLE);
					} else {
						// Show list
						adsLayout.setVisibility(View.VISIBLE);
						mainView.findViewById(R.id.user_ads_empty_text).setVisibility(View.GONE);
					}

					// Add listener
					spinner.setOnItemSelectedListener(new AdapterView
							.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent, View view,
												   int position, long id) {
                            //Считаем клики, чтобы определить был ли выбор пользователя или Spinner был инициализирован
                            //именно в этот момент
							selectedCount++;
                            // The first callback comes from the spinner's own setup and is
                            // skipped; a user's change then brings the count to 2 and triggers the
                            // restart.
                            if(selectedCount > 1) {
                                //Находим выбранный тип объявления
                                final UserAdsType curType = (UserAdsType) adapter.getItem(position);
                                // The current activity is finished and a new one of the same class
                                // is started with the filters copied into an ArrayList extra;
                                // FLAG_ACTIVITY_NEW_TASK is needed because the start uses the
                                // application context.
                                if (curType != null) {
                                    //Добавляем новый фильтр по типу объявлений
                                    filters = AdsFilter.addNewFilterToList(filters,
                                            new AdsFilter("type", curType.type));
                                    //Закрываем данную страницу
                                    weakMainActivity.get().finish();
                                    //Запускаем новую страницу
                                    App.getContext().startActivity(new Intent(App.getContext(),
                                            weakMainActivity.get().getClass())
                                            .putExtra(App.getContext().getString(R.string.filters_extra_name),
                                                    new ArrayList<>(filters))
                                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                                }
                            }
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) { }
					});
					
					// Called after the spinner and the list visibility are set, just before the
					// loading indicator is hidden.
					postInitTask();
					loadingProgress.setVisibility(View.GONE);
				}
			} else {
				Report.sendAnalyticsEvent("Error", "AdsList", "Ads layout is null");
			}
		}
	}
}
