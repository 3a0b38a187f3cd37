/*
 * Models one search filter for ad listings: it holds a single chosen value or a from/to range,
 * plus an optional list of valid values. It is stored by ORMLite in the ads_filters table and
 * passed between components as a Parcelable. The chosen-value and range setters compare the new
 * value with the old one, can send INTENT_FILTER_CHANGED and can write the value to the
 * shared_filters preferences under the filter's name; setValueFromPreferences parses those stored
 * strings back. Each of those setters ends in checkFilterRemoved, which broadcasts an add or
 * remove action depending on whether the filter still narrows the search. Static helpers merge
 * lists, update them, look filters up by name and test whether any filter in a list is active.
 */
package ru.melsatix.android.model.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.model.SavedFilter;

/**
 * Only fields annotated with DatabaseField are columns, so the validValues map and the
 * mainFieldValue array are not stored. Their String counterparts are stored, and nothing in this
 * class converts between the two forms.
 */
@DatabaseTable(tableName = "ads_filters")
public class AdsFilter implements Parcelable {

    /**
     * Broadcast action sent by the value setters only when sendBroadcast is true and the value
     * actually changed.
     */
    public static final String INTENT_FILTER_CHANGED = "ads-filter-changed";

    private static final String COLUMN_NAME_ID = "_id";
    private static final String COLUMN_NAME_NAME = "_name";
    private static final String COLUMN_NAME_VALID_VALUES = "_valid_values";
    private static final String COLUMN_NAME_CHOSEN_VALUE = "_chosen_value";
    private static final String COLUMN_NAME_CHOSEN_VALUE_NAME = "_chosen_value_name";
    private static final String COLUMN_NAME_TYPE = "_type";
    private static final String COLUMN_NAME_FROM = "_from";
    private static final String COLUMN_NAME_FROM_VALUE = "_from_value";
    private static final String COLUMN_NAME_TO = "_to";
    private static final String COLUMN_NAME_TO_VALUE = "_to_value";
    private static final String COLUMN_NAME_TEXT = "_text";
    private static final String COLUMN_NAME_MAIN_FIELD_NAME = "_main_field_name";
    private static final String COLUMN_NAME_MAIN_FIELD_VALUE = "_main_field_value";
    private static final String COLUMN_NAME_CAN_SELECT_ALL = "_can_select_all";
    private static final String COLUMN_NAME_DEFAULT_VALUE_ID = "_default_value_id";
    private static final String COLUMN_NAME_SAVED_FILTER = "_saved_filter";
    private static final String COLUMN_NAME_SPECIAL = "_special";
    public static final String COLUMN_NAME_MULTIPLE = "_multiple";

    public static final String FIELD_NAME = "name";
    public static final String FIELD_VALUE = "value";
    public static final String FIELD_DEFAULT_VALUE_ID = "defaultValueId";
    public static final String FIELD_VALID_VALUES = "values";
    public static final String FIELD_TYPE = "newType";
    public static final String FIELD_SPECIAL = "specialFilter";
    public static final String FIELD_FROM = "from";
    public static final String FIELD_TO = "to";
    public static final String FIELD_TEXT = "text";
    public static final String FIELD_ID = "id";
    public static final String FIELD_MAIN_FIELD_NAME = "mainField";
    public static final String FIELD_MAIN_FIELD_VALUE = "mainFieldValue";
    public static final String FIELD_CAN_SELECT_ALL = "canSelectAll";
    public static final String FIELD_MULTIPLE = "multiple";

    /**
     * Values compared against type: TYPE_CHECKBOX turns on the "да" to "on" mapping in
     * setChosenValue, and TYPE_THREE_BUTTONS is treated like canSelectAll when checkSpecificFilter
     * decides whether the filter is active.
     */
    public static final String TYPE_NUMBER = "number";
    public static final String TYPE_STRING = "string";
    public static final String TYPE_SELECT = "select";
    public static final String TYPE_DATE = "date";
    public static final String TYPE_CHECKBOX = "checkbox";
    public static final String TYPE_THREE_BUTTONS = "three-button";

    /**
     * checkSpecificFilter excludes filters with these names, so page and rubric filters never
     * count as active.
     */
    public static final String NAME_PARENT_RUBRIC = "parentRubric";
    public static final String NAME_RUBRIC = "rubric";
    public static final String NAME_PAGE = "page";
    public static final String NAME_QUERY = "query";
    public static final String NAME_TYPE = "type";

    /**
     * Preferences file where each filter's value is stored under its name, as a plain chosen
     * value, as "value->name" for multiple filters, or as "from;to" for range filters.
     */
    public static final String SHARED_PREFERENCE_NAME = "shared_filters";

    @DatabaseField(generatedId = true, columnName = COLUMN_NAME_ID)
    private Long id;

    /**
     * The name is also the key for preferences, equality and every by-name list lookup below, so
     * two filters with the same name are interchangeable in those places.
     */
    @DatabaseField(canBeNull = false, columnName = COLUMN_NAME_NAME)
    public String name;

    @DatabaseField(columnName = COLUMN_NAME_VALID_VALUES)
    public String validValuesForDatabase;

    /**
     * Private, so changes go through the setters, which handle saving and broadcasting. The text
     * helpers treat "-1" as unset, and checkSpecificFilter treats "off" as unset for selectable
     * filters.
     */
    @SuppressWarnings({"JpaAttributeTypeInspection", "JpaAttributeTypeInspection"})
    @DatabaseField(columnName = COLUMN_NAME_CHOSEN_VALUE)
    private String chosenValue;

    @DatabaseField(columnName = COLUMN_NAME_CHOSEN_VALUE_NAME)
    public String chosenValueName;

    @DatabaseField(columnName = COLUMN_NAME_TYPE)
    public String type;

    /**
     * A non-null from or to label makes the filter a range filter (see isRangeFilter); the actual
     * bounds are held in fromValue and toValue.
     */
    @DatabaseField(columnName = COLUMN_NAME_FROM)
    public String from;

    @DatabaseField(columnName = COLUMN_NAME_FROM_VALUE)
    public String fromValue;

    @DatabaseField(columnName = COLUMN_NAME_TO)
    public String to;

    @DatabaseField(columnName = COLUMN_NAME_TO_VALUE)
    public String toValue;

    @DatabaseField(columnName = COLUMN_NAME_TEXT)
    public String text;

    @DatabaseField(columnName = COLUMN_NAME_MAIN_FIELD_NAME)
    public String mainFieldName;

    @DatabaseField(columnName = COLUMN_NAME_MAIN_FIELD_VALUE)
    public String mainFieldValueForDatabase;

    /**
     * Not stored in the database. It is parceled with a length prefix, and a null value comes back
     * from a parcel as an empty array.
     */
    public String[] mainFieldValue;

    @DatabaseField(columnName = COLUMN_NAME_CAN_SELECT_ALL)
    public boolean canSelectAll;

    @DatabaseField(columnName = COLUMN_NAME_DEFAULT_VALUE_ID)
    public String defaultValueId;

    /**
     * With foreignAutoCreate, ORMLite inserts the referenced SavedFilter when this row is saved if
     * it has no id yet; with foreignAutoRefresh, it loads that SavedFilter when this row is
     * queried.
     */
    @DatabaseField(foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true, columnName = COLUMN_NAME_SAVED_FILTER)
    public SavedFilter savedFilter;

    @DatabaseField(columnName = COLUMN_NAME_SPECIAL)
    public boolean special;

    /**
     * Enables the "value->name" preference format and the comma-based check in isMultiSelected.
     */
    @DatabaseField(columnName = COLUMN_NAME_MULTIPLE)
    public boolean multiple;

    /**
     * Insertion-ordered map, and the parcel keeps that order. An empty map comes back from a
     * parcel as null.
     */
    public LinkedHashMap<String, String> validValues;

    public AdsFilter() {
    }

    /**
     * Assigns fields directly, with no preference write, broadcast or checkFilterRemoved.
     * canSelectAll is a Boolean unboxed on assignment, so passing null throws
     * NullPointerException.
     */
    public AdsFilter(String name, LinkedHashMap<String, String> validValues, String chosenValue, String chosenValueName,
                     String type, String from, String fromValue, String to, String toValue, String text,
                     String mainFieldName, String[] mainFieldValue, Boolean canSelectAll, String defaultValueId,
                     boolean special, boolean multiple) {
        this.name = name;
        this.validValues = validValues;
        this.chosenValue = chosenValue;
        this.chosenValueName = chosenValueName;
        this.type = type;
        this.from = from;
        this.fromValue = fromValue;
        this.to = to;
        this.toValue = toValue;
        this.text = text;
        this.mainFieldName = mainFieldName;
        this.mainFieldValue = mainFieldValue;
        this.canSelectAll = canSelectAll;
        this.defaultValueId = defaultValueId;
        this.special = special;
        this.multiple = multiple;
    }

    /**
     * Like the other convenience constructors, passes canSelectAll true, special false and
     * multiple false.
     */
    public AdsFilter(String name, String from, String fromValue, String to, String toValue, String text) {
        this(name, null, null, null, null, from, fromValue, to, toValue, text, null, null, true, null, false, false);
    }

    public AdsFilter(String name, String chosenValue, String chosenValueName, String type, String text) {
        this(name, null, chosenValue, chosenValueName, type, null, null, null, null, text, null, null, true, null, false, false);
    }

    public AdsFilter(String name, String chosenValue) {
        this(name, null, chosenValue, null, null, null, null, null, null, null, null, null, true, null, false, false);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public AdsFilter createFromParcel(Parcel in) {
            return new AdsFilter(in);
        }

        public AdsFilter[] newArray(int size) {
            return new AdsFilter[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them, so any change to one method
     * must be made to the other as well.
     */
    @SuppressWarnings({"unchecked"})
    public AdsFilter(Parcel in) {
        String[] data = new String[11];
        in.readStringArray(data);
        this.name = data[0];
        this.type = data[1];
        this.from = data[2];
        this.to = data[3];
        this.text = data[4];
        this.chosenValue = data[5];
        this.chosenValueName = data[6];
        this.fromValue = data[7];
        this.toValue = data[8];
        this.mainFieldName = data[9];
        this.defaultValueId = data[10];
        // A length prefix is needed because readStringArray fills an array that is already sized.
        // A count of 0 gives an empty array, not null.
        mainFieldValue = new String[in.readInt()];
        in.readStringArray(mainFieldValue);
        // The three flags arrive in the order canSelectAll, special, multiple.
        boolean[] booleanData = new boolean[3];
        in.readBooleanArray(booleanData);
        this.canSelectAll = booleanData[0];
        this.special = booleanData[1];
        this.multiple = booleanData[2];
        // A size of 0 is written for both a null map and an empty one, so both come back as null.
        int validValuesSize = in.readInt();
        if (validValuesSize == 0) {
            validValues = null;
        } else {
            validValues = new LinkedHashMap<>(validValuesSize);
            for (int i = 0; i < validValuesSize; i++) {
                validValues.put(in.readString(), in.readString());
            }
        }
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int i) {
        // The position of each string must match its index in the Parcel constructor: name is at 0
        // and defaultValueId is at 10.
        String[] data = new String[]{this.name, this.type, this.from, this.to, this.text, this.chosenValue,
                this.chosenValueName, this.fromValue, this.toValue, this.mainFieldName, this.defaultValueId};
        out.writeStringArray(data);
        out.writeInt(mainFieldValue == null ? 0 : mainFieldValue.length);
        out.writeStringArray(mainFieldValue == null ? new String[0] : mainFieldValue);
        out.writeBooleanArray(new boolean[]{canSelectAll, special, multiple});
        if (validValues != null) {
            out.writeInt(validValues.size());
            for (Map.Entry<String, String> pair : validValues.entrySet()) {
                out.writeString(pair.getKey());
                out.writeString(pair.getValue());
            }
        } else {
            out.writeInt(0);
        }
    }

    /**
     * Builds one HTML line each for the chosen value, the lower bound and the upper bound,
     * skipping values that are empty or "-1". If text is null it returns an empty string. For
     * example, text "Price", chosenValue "5" and chosenValueName "Five" give Price: <font
     * color="#006699">Five</font><br/>. The name is preferred over the raw value when it is
     * present.
     */
    public String getFilterParamsText() {
        StringBuilder text = new StringBuilder("");
        if (this.text == null) {
            return text.toString();
        }
        if (!StringUtils.isEmpty(chosenValue) && !"-1".equals(chosenValue)) {
            text.append(paramToHtml(this.text, StringUtils.isEmpty(chosenValueName) ? chosenValue : chosenValueName));
        }
        if (!StringUtils.isEmpty(fromValue) && !"-1".equals(fromValue)) {
            text.append(paramToHtml(this.text + " " + App.getContext().getString(R.string.from_text), fromValue));
        }
        if (!StringUtils.isEmpty(toValue) && !"-1".equals(toValue)) {
            text.append(paramToHtml(this.text + " " + App.getContext().getString(R.string.to_text), toValue));
        }
        return text.toString();
    }

    /**
     * A chosen value takes priority, and the range parts are used only when there is no chosen
     * value. For example, chosenValue "-1", fromValue "10" and an empty toValue give the from_text
     * resource followed directly by "10", with no separator added.
     */
    public String getFilterValueText() {
        StringBuilder text = new StringBuilder("");
        if (!StringUtils.isEmpty(chosenValue) && !"-1".equals(chosenValue)) {
            text.append(StringUtils.isEmpty(chosenValueName) ? chosenValue : chosenValueName);
        } else {
            if (!StringUtils.isEmpty(fromValue) && !"-1".equals(fromValue)) {
                text.append(App.getContext().getString(R.string.from_text));
                text.append(fromValue);
            }
            if (!StringUtils.isEmpty(toValue) && !"-1".equals(toValue)) {
                text.append(App.getContext().getString(R.string.to_text));
                text.append(toValue);
            }
        }

        return text.toString();
    }

    /**
     * Wraps the value in a colored font tag after "key: " and ends the line with a br tag, so the
     * results of successive calls can be joined as they are.
     */
    private static String paramToHtml(String key, String value) {
        StringBuilder htmlString = new StringBuilder(key);
        htmlString.append(": <font color=\"#006699\">");
        htmlString.append(value);
        htmlString.append("</font><br/>");
        return htmlString.toString();
    }

    /**
     * The copy is shallow: matching filters are updated in place, so the changes show in the
     * elements of oldList. Every entry whose name matches is updated, and values are saved to
     * preferences, which also runs checkFilterRemoved broadcasts. newFilter is appended only when
     * there is no match. The same list is returned when oldList is non-null; otherwise a new
     * synchronized list holding only newFilter is returned.
     */
    public static List<AdsFilter> addNewFilterToList(final List<AdsFilter> oldList, final AdsFilter newFilter) {
        if (oldList != null) {
            boolean contains = false;
            List<AdsFilter> copy = new ArrayList<>(oldList);
            for (AdsFilter filterFromList : copy) {
                if (filterFromList != null && filterFromList.name != null && filterFromList.name.equals(newFilter.name)) {
                    // The two-argument setter stores the plain value even for multiple filters;
                    // the name is set separately and is not saved.
                    filterFromList.setChosenValue(newFilter.chosenValue, true);
                    filterFromList.setChosenValueName(newFilter.chosenValueName);
                    filterFromList.setFromToValues(newFilter.fromValue, newFilter.toValue, true);
                    contains = true;
                }
            }
            if (!contains) {
                oldList.add(newFilter);
            }
            return oldList;
        }
        List<AdsFilter> newResult = Collections.synchronizedList(new ArrayList<AdsFilter>(1));
        newResult.add(newFilter);
        return newResult;
    }

    /**
     * For each filter, applies the values of the first entry in newValues with the same name,
     * saving them to preferences without sending INTENT_FILTER_CHANGED. Filters with no match are
     * left untouched, and nothing happens when either list is null or empty.
     */
    public static void updateFiltersInList(List<AdsFilter> newValues, List<AdsFilter> filters) {
        if (newValues != null && !newValues.isEmpty() && filters != null && !filters.isEmpty()) {
            for (AdsFilter filterFromList : filters) {
                if (filterFromList != null && filterFromList.name != null) {
                    for (AdsFilter newValuesFilter : newValues) {
                        if (newValuesFilter != null && filterFromList.name.equals(newValuesFilter.name)) {
                            filterFromList.setChosenValue(newValuesFilter.chosenValue, newValuesFilter.chosenValueName,
                                    true, false);
                            filterFromList.setFromToValues(newValuesFilter.fromValue, newValuesFilter.toValue, true);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true as soon as one filter is active. Any exception thrown while checking ends the
     * loop and returns false.
     */
    public static boolean checkSpecificFilterInList(List<AdsFilter> filters) {
        if (filters != null && !filters.isEmpty()) {
            try {
                for (AdsFilter filter : filters) {
                    if (checkSpecificFilter(filter)) {
                        return true;
                    }
                }
            } catch (Exception ignored) {
            }
        }
        return false;
    }

    /**
     * A filter is active when it is not page or rubric and one of these holds: it is selectable
     * (canSelectAll or three-button) and its value is set and not "off"; either range bound is
     * set; or it is not selectable and its value differs from defaultValueId. For example,
     * canSelectAll false, chosenValue "3" and defaultValueId "1" give true, and chosenValue "1"
     * gives false.
     */
    private static boolean checkSpecificFilter(AdsFilter filter) {
        return filter != null
                && !NAME_PAGE.equals(filter.name)
                && !NAME_RUBRIC.equals(filter.name)
                && !NAME_PARENT_RUBRIC.equals(filter.name)
                && (
                        ((filter.canSelectAll || TYPE_THREE_BUTTONS.equals(filter.type))
                        && !StringUtils.isEmpty(filter.chosenValue) && !"off".equals(filter.chosenValue))
                        || !StringUtils.isEmpty(filter.fromValue)
                        || !StringUtils.isEmpty(filter.toValue)
                        || (!filter.canSelectAll && !StringUtils.isEmpty(filter.chosenValue)
                            && !StringUtils.isEmpty(filter.defaultValueId)
                            && !filter.chosenValue.equals(filter.defaultValueId))
                );
    }

    /**
     * Returns the first filter with that name, or null when the list is null or empty, the name is
     * empty, or nothing matches.
     */
    public static AdsFilter getFilterFromListByName(List<AdsFilter> filters, String name) {
        if (filters != null && !filters.isEmpty() && !StringUtils.isEmpty(name)) {
            for (AdsFilter filter : filters) {
                if (filter != null && name.equals(filter.name)) {
                    return filter;
                }
            }
        }
        return null;
    }

    /**
     * Sends the remove action only when both bounds are empty and the filter is not active;
     * otherwise it sends the add action. Both action strings come from resources. Callers run this
     * after every set, even when nothing changed, so listeners receive an intent each time.
     */
    private void checkFilterRemoved() {
        App.getContext().sendBroadcast(new Intent(
                App.getContext().getString(
                        StringUtils.isEmpty(toValue) && StringUtils.isEmpty(fromValue) && !checkSpecificFilter(this)
                                ? R.string.intent_filter_remove_filter
                                : R.string.intent_filter_add_new_filter
                )));
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getChosenValue() {
        return chosenValue;
    }

    public void setChosenValue(String chosenValue, boolean saveToPreferences) {
        setChosenValue(chosenValue, saveToPreferences, false);
    }

    /**
     * Maps "да" to "on" before the comparison, so setting "да" on a checkbox that already holds
     * "on" counts as no change. Saving and broadcasting happen only on change, and the preference
     * is written with commit, which is synchronous. The field is assigned and checkFilterRemoved
     * runs either way.
     */
    public void setChosenValue(String chosenValue, boolean saveToPreferences, boolean sendBroadcast) {
        if (TYPE_CHECKBOX.equals(this.type) && "да".equalsIgnoreCase(chosenValue)) {
            // значение "да" у чекбокса храним как "on"
            chosenValue = "on";
        }
        // если новое значение отличается от того что есть, то оповестим об этом
        if ((this.chosenValue != null && !this.chosenValue.equals(chosenValue)) || (this.chosenValue == null && chosenValue != null)) {
            if (sendBroadcast) {
                App.getContext().sendBroadcast(new Intent(INTENT_FILTER_CHANGED));
            }
            if (saveToPreferences) {
                SharedPreferences.Editor sharedPreferencesEditor = App.getContext().getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE).edit();
                sharedPreferencesEditor.putString(name, chosenValue);
                sharedPreferencesEditor.commit();
            }
        }
        this.chosenValue = chosenValue;
        checkFilterRemoved();
    }

    /**
     * Change detection looks only at chosenValue, so a change to the name alone neither broadcasts
     * nor saves, although the name is still assigned. For a multiple filter with both parts
     * non-empty, it stores " 3 " and " Red " as "3->Red".
     */
    public void setChosenValue(String chosenValue, String chosenValueName, boolean saveToPreferences, boolean sendBroadcast) {
        if (TYPE_CHECKBOX.equals(this.type) && "да".equalsIgnoreCase(chosenValue)) {
            // значение "да" у чекбокса храним как "on"
            chosenValue = "on";
        }
        // если новое значение отличается от того что есть, то оповестим об этом
        if ((this.chosenValue != null && !this.chosenValue.equals(chosenValue)) || (this.chosenValue == null && chosenValue != null)) {
            if (sendBroadcast) {
                App.getContext().sendBroadcast(new Intent(INTENT_FILTER_CHANGED));
            }
            if (saveToPreferences) {
                SharedPreferences.Editor sharedPreferencesEditor = App.getContext().getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE).edit();
                if (multiple && StringUtils.isNotEmpty(chosenValue) && StringUtils.isNotEmpty(chosenValueName)) {
                    sharedPreferencesEditor.putString(name, chosenValue.trim() + "->" + chosenValueName.trim());
                } else {
                    sharedPreferencesEditor.putString(name, chosenValue);
                }
                sharedPreferencesEditor.commit();
            }
        }
        this.chosenValue = chosenValue;
        this.chosenValueName = chosenValueName;
        checkFilterRemoved();
    }

    /**
     * Restores a value without saving or sending INTENT_FILTER_CHANGED, though checkFilterRemoved
     * still broadcasts. The multiple format is checked before the range format. With "a->b->c",
     * only "a" and "b" are used. "100;null" gives fromValue "100" and toValue null, because the
     * range setter writes a null bound as the text "null".
     */
    public void setValueFromPreferences(String value) {
        if (value == null) {
            return;
        }
        if (multiple && value.contains("->")) {
            String[] split = value.split("->", -1);
            setChosenValue(split[0].trim(), split[1].trim(), false, false);
        } else if (isRangeFilter() && value.contains(";")) {
            String[] split = value.split(";", -1);
            setFromToValues("null".equals(split[0]) ? null : split[0], "null".equals(split[1]) ? null : split[1], false);
        } else {
            setChosenValue(value, false);
        }
    }

    /**
     * Does not save to preferences and does not send INTENT_FILTER_CHANGED.
     */
    public void setChosenValue(String chosenValue) {
        setChosenValue(chosenValue, false);
    }

    public String getChosenValueName() {
        return chosenValueName;
    }

    /**
     * Plain assignment, with no save, broadcast or checkFilterRemoved.
     */
    public void setChosenValueName(String chosenValueName) {
        this.chosenValueName = chosenValueName;
    }

    public String getFrom() {
        return from;
    }

    public String getFromValue() {
        return fromValue;
    }

    public String getTo() {
        return to;
    }

    public String getToValue() {
        return toValue;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public SavedFilter getSavedFilter() {
        return savedFilter;
    }

    public void setSavedFilter(SavedFilter savedFilter) {
        this.savedFilter = savedFilter;
    }

    public Map<String, String> getValidValues() {
        return validValues;
    }

    public void setValidValues(LinkedHashMap<String, String> validValues) {
        this.validValues = validValues;
    }

    public String getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    public String getMainFieldName() {
        return mainFieldName;
    }

    public String[] getMainFieldValue() {
        return mainFieldValue;
    }

    public boolean isCanSelectAll() {
        return canSelectAll;
    }

    public String getDefaultValueId() {
        return defaultValueId;
    }

    public String getMainFieldValueForDatabase() {
        return mainFieldValueForDatabase;
    }

    public void setMainFieldValueForDatabase(String mainFieldValueForDatabase) {
        this.mainFieldValueForDatabase = mainFieldValueForDatabase;
    }

    public String getValidValuesForDatabase() {
        return validValuesForDatabase;
    }

    public void setValidValuesForDatabase(String validValuesForDatabase) {
        this.validValuesForDatabase = validValuesForDatabase;
    }

    /**
     * Equality depends only on name, so two filters with different values but the same name are
     * equal for contains, indexOf and remove on lists.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof AdsFilter && (name == null ? (((AdsFilter) o).getName() == null) : (name.equals(((AdsFilter) o).getName())));
    }

    @Override
    public String toString() {
        return "AdsFilter{" +
                "name='" + name + '\'' +
                "chosenValue='" + chosenValue + '\'' +
                "chosenValueName='" + chosenValueName + '\'' +
                "fromValue='" + fromValue + '\'' +
                "toValue='" + toValue + '\'' +
                '}';
    }

    /**
     * Each half of the condition is a null-aware test for whether that bound differs. Saving
     * happens only for range filters, as "from;to" with a null bound written as "null". For
     * example, setting from "100" while to stays null stores "100;null".
     */
    public void setFromToValues(String fromValue, String toValue, boolean saveToPreferences, boolean sendBroadcast) {
        // если новое значение отличается от того что есть, то оповестим об этом
        if (!((this.fromValue == null || this.fromValue.equals(fromValue)) && (this.fromValue != null || fromValue == null)) ||
                !((this.toValue == null || this.toValue.equals(toValue)) && (this.toValue != null || toValue == null))) {
            if (sendBroadcast) {
                App.getContext().sendBroadcast(new Intent(INTENT_FILTER_CHANGED));
            }
            if (saveToPreferences && isRangeFilter()) {
                SharedPreferences.Editor sharedPreferencesEditor = App.getContext().getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE).edit();
                sharedPreferencesEditor.putString(name, fromValue + ";" + toValue);
                sharedPreferencesEditor.commit();
            }
        }
        this.fromValue = fromValue;
        this.toValue = toValue;
        checkFilterRemoved();
    }

    public void setFromToValues(String fromValue, String toValue, boolean saveToPreferences) {
        setFromToValues(fromValue, toValue, saveToPreferences, false);
    }

    /**
     * Depends on the from and to labels, not on the values, so a range filter stays a range filter
     * while its bounds are empty.
     */
    public boolean isRangeFilter() {
        return from != null || to != null;
    }

    /**
     * Counts comma-separated names: "Red,Blue" splits into 2 parts and gives true, and "Red" gives
     * false.
     */
    public boolean isMultiSelected() {
        return multiple && StringUtils.isNotEmpty(getChosenValueName()) && getChosenValueName().split(",").length > 1;
    }
}
