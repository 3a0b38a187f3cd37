/*
 * Holds one saved search filter group as plain public fields and turns it into JSON for export, or
 * into readable text through toString. The constructor fills every field. toJSON writes a subset
 * of them under the key constants declared below, with the rubric reduced to its id. toString
 * relies on toJSON, and when JSON building throws it reports the failure and returns a hand-built
 * description instead.
 */
package ru.melsatix.android.model.filters;

import org.json.JSONException;
import org.json.JSONObject;

import ru.melsatix.android.model.Report;
import ru.melsatix.android.model.Rubric;

/**
 * Группа сохраненных фильтров.
 */
public class SavedFiltersGroup {
	public static final String JSON_FIELD_NAME_SAVED_FILTERS = "savedFilters";
	public static final String JSON_FIELD_NAME_SAVED_FILTER = "savedFiltersGroup";
	public static final String JSON_FIELD_NAME_URL_PARAMS = "urlParams";
	public static final String JSON_FIELD_NAME_RUBRIC = "rubric";
	public static final String JSON_FIELD_NAME_RUBRIC_PATH = "rubricPath";
	public static final String JSON_FIELD_NAME_DEVICE_NAME = "device";
	public static final String JSON_FIELD_NAME_CREATE_DATE = "createDate";
	public static final String JSON_FIELD_NAME_LAST_USING_DATE = "lastUsingDate";
	public static final String JSON_FIELD_NAME_NAME = "name";
	public static final String JSON_FIELD_NAME_ID = "id";
	public static final String JSON_FIELD_NAME_NEW_ADS_COUNT = "newAdsCount";
	public static final String JSON_FIELD_NAME_ALL_ADS_COUNT = "allAdsCount";
	public static final String JSON_FIELD_NAME_SUBSCRIBE_TYPE = "subscribeType";
	public long id;
	/**
	 * Строка с данными запроса.
	 */
	public String urlParams;
	public Rubric rubric;
	/** Путь с рубриками */
	public String rubricPath;
	public String createDate, lastUsingDate, device;
	public String name;
	public int newAdsCount, allAdsCount, subscribeType = 0;

	/**
	 * The argument order differs from the field declaration: allAdsCount comes before newAdsCount.
	 */
	public SavedFiltersGroup(long id, String urlParams, Rubric rubric, String rubricPath, String name,
		String createDate, String lastUsingDate, String device, int allAdsCount, int newAdsCount, int subscribeType) {
		this.id = id;
		this.urlParams = urlParams;
		this.rubric = rubric;
		this.rubricPath = rubricPath;
		this.name = name;
		this.createDate = createDate;
		this.lastUsingDate = lastUsingDate;
		this.device = device;
		this.newAdsCount = newAdsCount;
		this.allAdsCount = allAdsCount;
		this.subscribeType = subscribeType;
	}

	/**
	 * putOpt leaves out keys whose value is null, so a group without a name, dates or device
	 * yields an object lacking those keys. The rubric is written under rubricId, with -1 written
	 * when rubric is null.
	 */
	public JSONObject toJSON() throws JSONException {
		return new JSONObject()
			.putOpt(JSON_FIELD_NAME_NAME, name)
			.putOpt(JSON_FIELD_NAME_ID, id)
			.putOpt(JSON_FIELD_NAME_URL_PARAMS, urlParams)
			.putOpt("rubricId", rubric != null ? rubric.getId().longValue() : -1L)
			.putOpt(JSON_FIELD_NAME_CREATE_DATE, createDate)
			.putOpt(JSON_FIELD_NAME_LAST_USING_DATE, lastUsingDate)
			.putOpt(JSON_FIELD_NAME_DEVICE_NAME, device)
			.putOpt(JSON_FIELD_NAME_SUBSCRIBE_TYPE, subscribeType);
	}

	@Override
	public String toString() {
		try {
			return toJSON().toString();
		} catch (JSONException exception) {
			// The fallback text repeats the JSON fields in key = value form and also writes -1 for
			// a null rubric, so the caller still gets a usable string after the error is reported.
			String filterParamsDescription = "urlParams = " + urlParams + " rubricId = " + (rubric != null ? rubric.getId().longValue() : -1L)
				+ " name = " + name + " device = " + device + " createDate = " + createDate
				+ " lastUsingDate = " + lastUsingDate + " subscribeType = " + subscribeType;

			Report.sendAnalyticsEvent("Error", "Filters", "can't create JSON from SavedFiltersGroup. " + filterParamsDescription);
			Report.sendExceptionReport(exception);

			return filterParamsDescription;
		}
	}
}
