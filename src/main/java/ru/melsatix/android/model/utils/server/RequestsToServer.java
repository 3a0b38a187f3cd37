/*
 * Static gateway from the app to its web API. Each public method picks an endpoint path and an
 * HTTP verb, turns its arguments into an ampersand-joined, URL-encoded parameter string, and
 * passes both to HttpConnectionUtils, which returns a ServerResponse. Parameter strings are built
 * bottom-up: filter lists go through getParamsFromFilters, maps through getParamsFromMap and
 * getParamsFromMapList, and every single pair through encodeParameter. The session methods also
 * keep the local user table in step with the server. The notepad sync, file upload and image
 * methods open their own HttpURLConnection, map exceptions to response codes or null, and close
 * streams before disconnecting.
 */
package ru.melsatix.android.model.utils.server;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.Pair;

import com.annimon.stream.Stream;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;

import ru.melsatix.android.controller.App;
import ru.melsatix.android.controller.fragments.MainMenuFragment;
import ru.melsatix.android.fcm.CmltFirebaseMessagingService;
import ru.melsatix.android.model.Report;
import ru.melsatix.android.model.Rubric;
import ru.melsatix.android.model.User;
import ru.melsatix.android.model.utils.AdsFilter;
import ru.melsatix.android.model.utils.CollectionUtils;
import ru.melsatix.android.model.utils.NotepadUtils;
import ru.melsatix.android.model.utils.StringUtils;

public final class RequestsToServer {

	public final static String PAID_URL_PARAMETER = "registrationPoint=android";
	/**
	 * Ends in "id=", so callers append the user id directly after it.
	 */
	public final static String LOAD_IMAGE_URL = "/getUserImage?id=";
	public final static String LOAD_CAPTCHA_IMAGE_URL = "/create-image";

	/**
	 * Holds only static members, so the private constructor keeps it from being instantiated.
	 */
	private RequestsToServer() {
	}

	/**
	 *
	 * @param adsFilters
	 *            filters for issue
	 * @return ServerResponse with result code and JSONOBJECT with data
	 */
	public static ServerResponse loadAdsFromServer(List<AdsFilter> adsFilters) {
		return HttpConnectionUtils.execute("/ads", getParamsFromFilters(adsFilters), "GET");
	}

	public static ServerResponse loadAdsCount(List<AdsFilter> adsFilters) {
		// Uses the same filter-to-parameter conversion as loadAdsFromServer, so a count and a list
		// built from one filter list describe the same query.
		return HttpConnectionUtils.execute("/ans-count", getParamsFromFilters(adsFilters), "GET");
	}

	public static ServerResponse loadRubricFilters(final Rubric rubric, final String adType) {
		// Double-brace initialisation fills an anonymous HashMap with only the non-null parts.
		// With no rubric and an empty type the map is empty, so getParamsFromMap yields "" and the
		// request carries no parameters.
		return HttpConnectionUtils.execute("/rubric-filters", getParamsFromMap(new HashMap<String, String>(2) {{
			if (rubric != null)
				put("rubric", rubric.id.toString());
			if (StringUtils.isNotEmpty(adType))
				put("type", adType);
		}}), "GET");
	}

	/**
	 * Load ad using {@link HttpURLConnection}
	 *
	 * @param id of ad
	 * @return ad
	 */
	public static ServerResponse loadAdFromServer(String id) {
		return HttpConnectionUtils.execute("/ad-" + id, "", "GET");
	}

	public static ServerResponse manageAd(final String url, String params) {
		// A returnURL pair taken from HttpConnectionUtils is appended after the caller's params,
		// which are expected to be an already-encoded "&key=value" string.
		return HttpConnectionUtils.execute(url, params + encodeParameter("returnURL", HttpConnectionUtils.getUrlCheckStates()), "POST");
	}

	/**
	 * Load rubrics (top rubrics) from server
	 *
	 * @return ServerResponse with result code and JSONOBJECT with data
	 */
	private static ServerResponse loadRubricsListFromServer(ArrayList<AdsFilter> rubricFilters, String urlRubrics) {
		return HttpConnectionUtils.execute(urlRubrics, getParamsFromFilters(rubricFilters), "GET");
	}

	public static ServerResponse loadTopRubricsList() {
		// A null filter list makes getParamsFromFilters return "", so top rubrics are requested
		// with no parameters.
		return loadRubricsListFromServer(null, "/paladin/toprubrics");
	}

	public static ServerResponse loadSubrubricsList(ArrayList<AdsFilter> rubricFilters, boolean returnAdsCount) {
		// The flag is put straight into the path as "?returnAdsCount=true", while the filters
		// still go through the normal parameter string.
		return loadRubricsListFromServer(rubricFilters, "/paladin/subrubrics" + (returnAdsCount ? "?returnAdsCount=true" : ""));
	}

	public static ServerResponse loadSubrubricsList(long parentRubricId) {
		ArrayList<AdsFilter> filters = new ArrayList<>(1);
		// Wraps the parent id in a single filter so that it reaches the server as
		// "&parentRubric=<id>".
		filters.add(new AdsFilter("parentRubric", String.valueOf(parentRubricId)));
		return loadRubricsListFromServer(filters, "/paladin/subrubrics");
	}

	public static ServerResponse loadRubricPropertyValues(final String rubricPropertyId, final AdsFilter rubricProperty) {
		// Either pair is dropped by encodeParameter if its value is empty, so an unchosen property
		// value sends only the property id.
		return HttpConnectionUtils.execute("/get-limit-values",
				encodeParameter("stringLimitValue", rubricProperty.getChosenValue()) + encodeParameter("property", rubricPropertyId), "GET");
	}

	public static ServerResponse loadCurrentUrl(String pageUrl, Map<String, List<String>> urlParameters) {
		// Any non-empty parameter map turns the request into a POST with one pair per list value.
		// A null or empty map gives a plain GET of the page.
		if (urlParameters != null && !urlParameters.isEmpty())
			return HttpConnectionUtils.execute(pageUrl, getParamsFromMapList(urlParameters), "POST");
		else
			return HttpConnectionUtils.execute(pageUrl, "", "GET");
	}

	/**
	 * Authentication on server
	 *
	 * @param email     email
	 * @param pass      password
	 * @param saveToCookie save or no cookie in WebView
	 * @return ServerResponse with result code and JSONOBJECT with data
	 */
	public static ServerResponse login(String email, String pass, boolean saveToCookie) {

		// The full URL of the logged-in check is only built here to be sent as origURL in the
		// login form. If it cannot be built, 550 is returned and no login request is made.
		final URL url = HttpConnectionUtils.buildFullUrl("/is-user-logged-in", "");
		if (url == null)
			return new ServerResponse(550);

		final String origUrl = url.toString();

		ServerResponse result = HttpConnectionUtils.execute("/login", encodeParameter("username", email) +
				encodeParameter("bpass", pass) +
				encodeParameter("saveToCookie", saveToCookie ? "on" : "off") +
				encodeParameter("origURL", origUrl), "POST");

		// Local user data changes only on CODE_SUCCESS. Any other code leaves the users table as
		// it was.
		if (ServerResponse.CODE_SUCCESS == result.code) {

			if (result.hasData()) {
				// Missing JSON fields fall back to "" and -1. The FCM token refresh runs only
				// after the local user is stored.
				User.updateUserData(result.data.optString("email", ""), result.data.optInt("id", -1), result.data.optString("code", ""));
				CmltFirebaseMessagingService.refreshFcm(true);
			} else
				User.clearUsersTable();
		}
		return result;
	}

	public static ServerResponse checkUserLogged() {
		final ServerResponse result = HttpConnectionUtils.execute("/is-user-logged-in", "", "GET");

		// Both success codes count as a valid reply. An answer without an "id" field means no one
		// is logged in, so the local user is removed.
		if (result.code == ServerResponse.CODE_SUCCESS || result.code == ServerResponse.CODE_ALREADY_LOGIN) {
			if (result.hasData() && result.data.has("id"))
				User.updateUserData(result.data.optString("email", ""), result.data.optInt("id", -1), result.data.optString("code", ""));
			else
				User.clearUsersTable();
		}
		return result;
	}

	public static boolean isLogin() {
		final ServerResponse response = checkUserLogged();

		// A network or server-side failure does not log the user out if a saved user exists
		// locally, so offline use keeps the session. Every other outcome is treated as logged out.
		if (response.code == ServerResponse.CODE_SUCCESS
				|| response.code == ServerResponse.CODE_ALREADY_LOGIN
				|| ((response.code == ServerResponse.CODE_CONNECTION_REFUSED || response.code == ServerResponse.CODE_API_SERVER_UNAVAILABLE || response.code == ServerResponse.CODE_API_VERSION_NOT_SUPPORTED) && User.getSavedUser() != null))
			return true;
		else {
			User.clearUsersTable();
			return false;
		}
	}

	/**
	 * Logout and clear database
	 *
	 * @return ServerResponse with response code
	 */
	public static ServerResponse logout() {
		final ServerResponse result = HttpConnectionUtils.execute("/logout", "", "POST");

		// Local data is cleared only when the server reply is not an error, so a failed logout
		// leaves the session and notepad untouched.
		if (!result.isErrorResponse()) {
			MainMenuFragment.newMessagesCount = 0;
			User.clearUsersTable();

			try {
				// Only ads flagged as notepaded are removed, together with every user notepad row.
				// This sits in its own try block so a failure here still lets the sync date and
				// the cookie be reset.
				App.getAdsDao().delete(App.getAdsDao().queryBuilder().where().eq("notepaded", true).query());
				App.getUserNotepadsDao().delete(App.getUserNotepadsDao().queryForAll());
			} catch (SQLException e) {
				Report.sendExceptionReport(e);
			}
			// Resetting the sync date to 0 makes the next notepad sync start from nothing.
			NotepadUtils.saveLastSyncDate(0);
			try {
				// Only the stored cookie named "ld" is deleted. Other cookies stay in the table.
				App.getCookiesDao().delete(App.getCookiesDao().queryBuilder().where().eq("name", "ld").query());
			} catch (SQLException e) {
				Report.sendExceptionReport(e);
			}
		}
		return result;
	}

	public static ServerResponse loadUserAds(List<AdsFilter> adsFilters) {
		return HttpConnectionUtils.execute("/profile/ans", getParamsFromFilters(adsFilters), "GET");
	}

	/**
	 * Returns saved filter list
	 *
	 * @return saved filters
	 */
	public static ServerResponse loadSavedFilters() {
		return HttpConnectionUtils.execute("/profile/show-saved-filters", "", "GET");
	}

	/**
	 * Create saved filters on server
	 *
	 * @param adsFilters filters for save
	 * @param rubric     rubric
	 * @param filterName filter name
	 * @return ServerResponse with result code and JSONOBJECT with data
	 */
	public static ServerResponse createSavedFilters(List<AdsFilter> adsFilters, Rubric rubric, String filterName, String notifyType) {
		Map<String, String> parameters = new HashMap<>();
		// The whole filter query, prefixed with "?", becomes a single value that encodeParameter
		// encodes again, so the server receives it as one urlParams field.
		parameters.put("urlParams", "?" + getParamsFromFilters(adsFilters));
		parameters.put("name", filterName);
		parameters.put("device", "ANDROID");
		parameters.put("subscribeType", notifyType);
		if (rubric != null)
			parameters.put("rubricId", String.valueOf(rubric.getId()));
		return HttpConnectionUtils.execute("/profile/save-filters", getParamsFromMap(parameters), "POST");
	}

	/**
	 * Rename saved filters on server
	 *
	 * @param newFilterName new filter name
	 * @param oldFilterId   old filter id
	 * @return ServerResponse with result code and JSONOBJECT with data
	 */
	public static ServerResponse renameSavedFilters(String newFilterName, long oldFilterId, String notifyType) {
		Map<String, String> parameters = new HashMap<>();
		parameters.put("name", newFilterName);
		// The id of the filter to rename is sent under the key "oldSaveFiltersId", the same key
		// used to refresh or remove a filter.
		parameters.put("oldSaveFiltersId", String.valueOf(oldFilterId));
		parameters.put("subscribeType", notifyType);
		return HttpConnectionUtils.execute("/profile/edit-saved-filters", getParamsFromMap(parameters), "POST");
	}

	/**
	 * Call this method when you find saved filters in server list
	 *
	 * @param savedFiltersId saved filters id
	 * @return ServerResponse with result code and JSONOBJECT with data
	 */
	public static ServerResponse updateSavedFiltersUsingDate(long savedFiltersId) {
		Map<String, String> parameters = new HashMap<>();
		parameters.put("oldSaveFiltersId", String.valueOf(savedFiltersId));
		return HttpConnectionUtils.execute("/profile/change-saved-filters-using-date", getParamsFromMap(parameters), "POST");
	}

	/**
	 * Delete saved filters on server
	 *
	 * @param savedFiltersId saved filters id which need to delete
	 * @return ServerResponse with result code and JSONOBJECT with data
	 */
	public static ServerResponse removeSavedFilters(long savedFiltersId) {
		Map<String, String> parameters = new HashMap<>();
		parameters.put("oldSaveFiltersId", String.valueOf(savedFiltersId));
		return HttpConnectionUtils.execute("/profile/remove-saved-filters", getParamsFromMap(parameters), "POST");
	}

	public static ServerResponse checkSavedFiltersExists(List<AdsFilter> adsFilters) {
		return HttpConnectionUtils.execute("/profile/check-saved-filters-exists", getParamsFromFilters(adsFilters), "GET");
	}

	public static ServerResponse loadAdsFromServerNotepad() {
		return HttpConnectionUtils.execute("/profile/notepad/ans", "", "GET");
	}

	/**
	 * @param page
	 *            page from 0 to pagesCount
	 * @return server response
	 */
	public static ServerResponse loadAdsFromServerNotepad(int page) {
		// The page number is appended raw, for example page 2 gives "&page=2", with no encoding,
		// since an int needs none.
		return HttpConnectionUtils.execute("/profile/notepad/ans", "&page=" + page, "GET");
	}

	/**
	 * Call this method once to get last server date
	 */
	public static Date loadLastServerNotepadTransactionDate() {
		try {
			// Only a HEAD request is made, so just the response headers are fetched. Any failure,
			// including a date parse error, is reported and replaced by the current time.
			return lastModifiedDate(HttpConnectionUtils.executeHead("/profile/notepad/ans", ""));
		} catch (Throwable throwable) {
			Report.sendExceptionReport(throwable);
			return new Date();
		}
	}

	public static Date lastModifiedDate(Map<String, List<String>> headers) throws ParseException {
		// Missing headers count as "modified now" rather than failing.
		if (headers == null || headers.isEmpty())
			return new Date();

		// The pattern matches the HTTP date format. Locale.ENGLISH and GMT make day and month
		// names and the zone parse the same way on any device locale.
		SimpleDateFormat date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
		date.setTimeZone(TimeZone.getTimeZone("GMT"));

		// Header maps may keep the server's spelling or use lower case, so the lower-case key is
		// tried when the canonical one is absent. A ParseException from a malformed value goes to
		// the caller.
		final String dateKey = !headers.containsKey("Last-Modified") ? "last-modified" : "Last-Modified";
		List<String> header = headers.get(dateKey);
		if (header != null && !header.isEmpty()) {
			return date.parse(header.get(0));
		} else {
			return new Date();
		}
	}

	/**
	 * Upload notepad transactions to server and sync notepad
	 *
	 * @param array
	 *            transactions
	 * @param lastSyncDate
	 * @return response code
	 */
	public static ServerResponse uploadNotepadTransactions(JSONArray array, long lastSyncDate) {

		// A null array returns 900 and a lack of network returns 500, in both cases before any
		// connection is opened.
		if (array == null)
			return new ServerResponse(900);

		if (!HttpConnectionUtils.isNetworkAvailable())
			return new ServerResponse(500);

		HttpURLConnection connection = null;
		DataOutputStream dataOutputStream = null;
		OutputStream os = null;
		// Starts at 900 so that a Throwable caught below returns 900 unless readServerResponse had
		// already set a value.
		ServerResponse response = new ServerResponse(900);

		try {
			connection = HttpConnectionUtils.getDefaultAPIConnection(HttpConnectionUtils.buildFullUrl("/profile/notepad/transactions-sync", ""), false, "POST");

			// Output must be enabled before connect and getOutputStream, or the POST body cannot
			// be written.
			connection.setDoOutput(true);
			Log.d("CAMELOID", "NOTEPAD REQUEST URL = " + connection.getURL());

			connection.connect();

			os = connection.getOutputStream();

			dataOutputStream = new DataOutputStream(os);

			final StringBuilder parameters = new StringBuilder();
			// The first pair is written without '&' and without encoding because a long needs
			// none. For example, lastSyncDate 0 and an empty array give
			// "lastSyncDate=0&transactionsJSONArray=%5B%5D".
			parameters.append("lastSyncDate").append('=').append(lastSyncDate);
			parameters.append(encodeParameter("transactionsJSONArray", array.toString()));

			// writeBytes keeps only the low byte of each char, which is enough here because
			// URLEncoder output is plain ASCII.
			dataOutputStream.writeBytes(parameters.toString());

			dataOutputStream.flush();

			response = HttpConnectionUtils.readServerResponse(connection);

			// Returning inside try still runs the finally block, so streams are closed and the
			// connection dropped after the reply is read.
			return response;

		} catch (MalformedURLException e) {
			if (connection != null)
				Report.sendAnalyticsEvent("Error", "Invalid URL" + String.valueOf(e.getClass()), connection.getURL().toString());
			Report.sendExceptionReport(e);
			response = new ServerResponse(550);

		} catch (IOException ex) {
			if (connection != null)
				Report.sendAnalyticsEvent("Error", "Invalid URL" + String.valueOf(ex.getClass()), connection.getURL().toString());

			// An IOException becomes 551 when the network is gone and 501 when it is up, and only
			// the second case is reported as an exception.
			if (!HttpConnectionUtils.isNetworkAvailable()) {
				response = new ServerResponse(551);
			} else {
				Report.sendExceptionReport(ex);
				response = new ServerResponse(501);
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			if (connection != null)
				Report.sendAnalyticsEvent("Error", "Invalid URL" + String.valueOf(e.getClass()), connection.getURL().toString());
			Report.sendExceptionReport(e);
			response = new ServerResponse(500);
		} catch (Throwable e) {
			if (connection != null)
				Report.sendAnalyticsEvent("Error", "Invalid URL" + String.valueOf(e.getClass()), connection.getURL().toString());
			Report.sendExceptionReport(e);
		} finally {
			// The data stream is closed first, then the raw output stream, then the connection,
			// and each close failure is reported without stopping the next step.
			if (dataOutputStream != null) {
				try {
					dataOutputStream.close();
				} catch (IOException e) {
					Report.sendExceptionReport(e);
				}
			}

			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					Report.sendExceptionReport(e);
				}
			}

			if (connection != null) {
				connection.disconnect();
			}
		}
		return response;
	}


	/**
	 * Load image from given url
	 *
	 * @param imageURL
	 *            image url
	 * @return bitmap
	 */
	public static Bitmap loadImageFromURL(String imageURL) {

		// Empty URLs and a missing network return null without opening a connection. Any later
		// failure also ends in null.
		if (StringUtils.isEmpty(imageURL) || !HttpConnectionUtils.isNetworkAvailable())
			return null;

		InputStream inputStream = null;
		Bitmap bitmap = null;
		HttpURLConnection connection = null;

		try {
			// make connection
			connection = HttpConnectionUtils.getDefaultAPIConnection(HttpConnectionUtils.buildFullUrl(imageURL, ""), true, "GET");
			connection.connect();

			// reading to get data
			inputStream = connection.getInputStream();

			// decode received stream into bitmap
			if (inputStream != null) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				// Lets the decoder mark the pixel memory as purgeable. The empty Rect only
				// receives padding data and does not crop the image.
				options.inPurgeable = true;
				bitmap = BitmapFactory.decodeStream(inputStream, new Rect(0, 0, 0, 0), options);
			}
		} catch (Throwable ex) {
			Report.sendExceptionReport(ex);
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					Report.sendExceptionReport(e);
				}
			}
			if (connection != null)
				connection.disconnect();
		}

		return bitmap;
	}

	/**
	 * Load drawable with preview image using {@link HttpURLConnection}
	 */
	public static Drawable loadDrawableFromURL(String imageURL) {

		if (StringUtils.isEmpty(imageURL) || !HttpConnectionUtils.isNetworkAvailable())
			return null;

		InputStream inputStream = null;
		Drawable drawable = null;
		HttpURLConnection connection = null;

		try {
			// make connection
			connection = HttpConnectionUtils.getDefaultAPIConnection(HttpConnectionUtils.buildFullUrl(imageURL, ""), true, "GET");
			connection.connect();

			// reading to get data
			inputStream = connection.getInputStream();

			// decode received stream into drawable
			if (inputStream != null) {
				// Density 0 is Bitmap.DENSITY_NONE, so the drawable is not rescaled for the screen
				// density when drawn.
				Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
				bitmap.setDensity(0);
				drawable = new BitmapDrawable(null, bitmap);
			}
		} catch (Throwable ex) {
			Report.sendExceptionReport(ex);
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					Report.sendExceptionReport(e);
				}
			}
			if (connection != null)
				connection.disconnect();
		}

		return drawable;
	}

	/**
	 * Call this method when you create new ad
	 *
	 * @param rubric rubric
	 * @param uniqueAdIdentifier old ad identifier, may be empty
	 * @param uploadKey upload key
	 * @param store store
	 * @return server response with data
	 */
	public static ServerResponse loadCreateAdFields(Rubric rubric, String uniqueAdIdentifier, String uploadKey, String store) {
		// A null rubric returns 900 without contacting the server.
		if (rubric == null)
			return new ServerResponse(900);

		// The upload key is used as the parameter name and store as its value. The old ad id is
		// added only when it is non-empty.
		return HttpConnectionUtils.execute("/post/create-an", encodeParameter("rubric", rubric.id.toString()) +
				encodeParameter(uploadKey, store) +
				(StringUtils.isEmpty(uniqueAdIdentifier) ? "" : encodeParameter("oldAdUnifId", uniqueAdIdentifier)), "GET");
	}

	public static ServerResponse updateAdFiles(String params) {
		return HttpConnectionUtils.execute("/profile/update-an-files", params, "POST");
	}

	/**
	 * Call this when load edit ad
	 *
	 * @param adId ad id
	 * @return server response
	 */
	public static ServerResponse loadUpdateAdFilesFields(String adId) {
		// The ad id is appended raw without encoding.
		return HttpConnectionUtils.execute("/profile/edit-an", "&ad=" + adId, "GET");
	}

	public static ServerResponse createOrEditAd(String params) {
		return HttpConnectionUtils.execute("/post/save-an", params, "POST");
	}

	public static ServerResponse loadGeneratedAdTitle(String params) {
		return HttpConnectionUtils.execute("/post/generate-title", params, "POST");
	}

	/**
	 * Call this method when checking new app version
	 *
	 * @return server response with data
	 */
	public static ServerResponse loadCurrentAppVersion() {
		return HttpConnectionUtils.execute("/current-app-version", "", "GET");
	}

	/**
	 * @return server response with data
	 */
	public static ServerResponse loadSendMessageToFriendForm() {
		return HttpConnectionUtils.execute("/get-send-message-friend-form", "", "GET");
	}

	/**
	 * Upload file to server
	 *
	 * @param uploadedVideo file content
	 * @param videoUID      file name
	 * @param uploadKey     client id
	 */
	public static ServerResponse uploadFile(InputStream uploadedVideo, String videoUID, String uploadKey) {

		DataOutputStream outputStream = null;
		HttpURLConnection connection = null;
		// Keeps 900 only until a reply or a mapped error replaces it.
		ServerResponse response = new ServerResponse(900);

		try {
			// The connection comes preconfigured for a multipart form from HttpConnectionUtils,
			// and this method only writes the parts.
			connection = HttpConnectionUtils.getMultipartFormConnection("/upload-an-file");

			connection.connect();

			outputStream = new DataOutputStream(connection.getOutputStream());

			// Parts are written in order: the file under "file", then clientId, then the
			// API-REQUESTED flag.
			HttpConnectionUtils.sendBinaryFile(outputStream, "file", uploadedVideo, videoUID);
			HttpConnectionUtils.sendSimpleParameter(outputStream, "clientId", uploadKey);
			HttpConnectionUtils.sendSimpleParameter(outputStream, "API-REQUESTED", "1");

			// Writes the closing delimiter that ends the multipart body, followed by CRLF. It must
			// come after every part and before the response is read.
			outputStream.writeBytes("--df45gfd45t344efv234v23--");
			outputStream.writeBytes("\r\n");
			outputStream.flush();

			response = HttpConnectionUtils.readServerResponse(connection);

		} catch (MalformedURLException e) {
			if (connection != null)
				Report.sendAnalyticsEvent("Error", "Invalid URL" + String.valueOf(e.getClass()), connection.getURL().toString());
			Report.sendExceptionReport(e);
			response = new ServerResponse(550);

		} catch (IOException ex) {
			if (connection != null)
				Report.sendAnalyticsEvent("Error", "Invalid URL" + String.valueOf(ex.getClass()), connection.getURL().toString());

			if (!HttpConnectionUtils.isNetworkAvailable()) {
				response = new ServerResponse(551);
			} else {
				Report.sendExceptionReport(ex);
				response = new ServerResponse(501);
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			if (connection != null)
				Report.sendAnalyticsEvent("Error", "Invalid URL" + String.valueOf(e.getClass()), connection.getURL().toString());
			Report.sendExceptionReport(e);
			response = new ServerResponse(500);
		} catch (Throwable e) {
			if (connection != null)
				Report.sendAnalyticsEvent("Error", "Invalid URL" + String.valueOf(e.getClass()), connection.getURL().toString());
			Report.sendExceptionReport(e);
			// Unlike the notepad upload, any other Throwable is also mapped to 551 or 501
			// depending on whether the network is available.
			if (!HttpConnectionUtils.isNetworkAvailable()) {
				response = new ServerResponse(551);
			} else {
				response = new ServerResponse(501);
			}
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException ignored) {
				}
			}
			if (connection != null) {
				connection.disconnect();
			}

		}

		return response;
	}

	public static ServerResponse addVideo(String videoCode, String uploadKey) {
		try {
			Map<String, String> parameters = new HashMap<>();
			parameters.put("onlineVideoCode", videoCode);
			parameters.put("clientId", uploadKey);
			// Same endpoint as uploadFile, but a video code is sent as ordinary form fields
			// instead of a multipart file.
			return HttpConnectionUtils.execute("/upload-an-file", getParamsFromMap(parameters), "POST");
		} catch (Exception e) {
			Report.sendExceptionReport(e);
			return new ServerResponse(HttpConnectionUtils.isNetworkAvailable() ? 501 : 551);
		}
	}

	/**
	 * Call this method to send form to server {@link HttpURLConnection}
	 *
	 * @return response with error or success
	 */
	public static ServerResponse sendForm(String url, String params) {
		return HttpConnectionUtils.execute(url, params, "POST");
	}

	/**
	 * Build params using filters to send on server
	 *
	 * @param adsFilters filters
	 * @return address params
	 */
	public static String getParamsFromFilters(List<AdsFilter> adsFilters) {
		try {
			if (adsFilters == null)
				return "";

			StringBuilder result = new StringBuilder("");

			// Locks on the list itself, so callers that change it while holding the same lock
			// cannot interleave with the iteration.
			synchronized (adsFilters) {
				for (AdsFilter filter : adsFilters) {
					boolean needUsualWay = true;
					//rubrics check
					if ((!"checkbox".equals(filter.getType()) || "on".equals(filter.getChosenValue())) && (!"rubric".equals(filter.getName()) || !"-1".equals(filter.getChosenValue()))) {

						// Multiple-choice values are comma separated and sent as repeated keys, so
						// "1, 2" under name color gives "&color=1&color=2". An empty value sends
						// nothing and skips the single-value path.
						if (filter.multiple) {
							needUsualWay = false;
							if (StringUtils.isNotEmpty(filter.getChosenValue()))
								try {
									String[] mpc = filter.getChosenValue().split(",");
									for (String e : mpc)
										result.append(encodeParameter(filter.name, e.trim()));
								} catch (Exception ignored) {
								}
						}

						if (needUsualWay) {
							result.append(encodeParameter(filter.name, filter.getChosenValue()));
						}
					}
					// Range bounds are appended for every filter, even one skipped above.
					// encodeParameter drops them when the bound name or value is empty.
					result.append(encodeParameter(filter.from, filter.fromValue));
					result.append(encodeParameter(filter.to, filter.toValue));
				}
			}

			return result.toString();
		} catch (Exception e) {
			// Any failure while building the string yields "" so that a request is still made,
			// just without filters.
			Report.sendExceptionReport("Filters exception.", e);
			return "";
		}
	}

	private static String getParamsFromMapList(Map<String, List<String>> parameters) {
		if (parameters != null && !parameters.isEmpty()) {
			final StringBuilder requestBody = new StringBuilder("");

			// Flattens each key into one pair per list value, so {a:[1,2]} gives "&a=1&a=2". Pair
			// order follows the map's iteration order.
			Stream.of(parameters).flatMap(parameter -> Stream.of(parameter.getValue()).map(value -> new Pair<>(parameter.getKey(), value)))
					.forEach(pair -> requestBody.append(encodeParameter(pair.first, pair.second)));
			return requestBody.toString();
		} else
			return "";
	}

	private static String getParamsFromMap(Map<String, String> parameters) {
		if (parameters != null && !parameters.isEmpty())
			return getParamsFromMapList(CollectionUtils.mapToMapList(parameters));
		else
			return "";
	}

	public static String encodeParameter(String key, String value) {
		// Always joins with '&' and encodes as UTF-8, so every pair can be concatenated onto the
		// previous one.
		return encodeParameter(key, value, false, "utf-8");
	}

	public static String encodeParameter(String key, String value, boolean isFirst, String encoding) {

		// empty values are skipped, except for the password parameter
		if (!StringUtils.isEmpty(key) && ("password".equals(key.toLowerCase()) || !StringUtils.isEmpty(value))) {
			try {
				// The value is URL-encoded but the key is not. For example, ("type", "a b") gives
				// "&type=a+b", and with isFirst set it gives "?type=a+b".
				return (isFirst ? '?' : '&') + key + '=' + URLEncoder.encode(value, encoding);
			} catch (UnsupportedEncodingException e) {
				Report.sendExceptionReport(e);
			}
		}
		// Empty keys, empty non-password values and an unsupported encoding all produce "", which
		// leaves the concatenated string unchanged.
		return "";
	}

}
