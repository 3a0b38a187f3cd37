/*
 * Stores a set of ad filters together with a rubric as one row of "saved_filters", with the
 * filters kept in a foreign collection of AdsFilter rows. The constructor flattens each filter's
 * array and map values into strings for the database. It also joins the filters' parameter texts
 * into filterText, which is the unique, non-null key of the row. incUsesCount updates the use
 * counter and timestamp when a saved filter is reused.
 */
package ru.melsatix.android.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.melsatix.android.model.utils.AdsFilter;

@DatabaseTable (tableName = "saved_filters")
public class SavedFilter {
  
  private static final String COLUMN_NAME_ID = "id";
  public static final String COLUMN_NAME_FILTER_TEXT = "filter_text";
  public static final String COLUMN_NAME_USES_COUNT = "uses_count";
  public static final String COLUMN_NAME_LAST_USE_DATE = "last_use_date";
  private static final String COLUMN_NAME_FILTERS = "filters";
  private static final String COLUMN_NAME_RUBRIC = "rubric";
  
  @DatabaseField(columnName = COLUMN_NAME_ID, generatedId = true)
  public Long id;
  
  @DatabaseField(columnName = COLUMN_NAME_FILTER_TEXT, unique = true, canBeNull = false)
  public String filterText;
  
  @DatabaseField(columnName = COLUMN_NAME_USES_COUNT)
  private int usesCount;
  
  @DatabaseField(columnName = COLUMN_NAME_LAST_USE_DATE)
  private long lastUseDate;

  @ForeignCollectionField(columnName = COLUMN_NAME_FILTERS)
  public Collection<AdsFilter> filters;
  
  // ORMLite inserts the referenced Rubric on save if it is not yet stored, and reloads it whenever
  // a SavedFilter is read.
  @DatabaseField(columnName = COLUMN_NAME_RUBRIC, foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
  public Rubric rubric;
  
  public SavedFilter() { }

  // Changes the passed filters in place by writing their database string fields. If filters is
  // null or empty, filterText stays null and lastUseDate stays 0, while usesCount is still 1.
  public SavedFilter(List<AdsFilter> filters, Rubric rubric) {
    this.filters = filters;
    usesCount = 1;
    this.rubric = rubric;
    StringBuilder stringBuilder = new StringBuilder("");
    if (filters != null) {
      if (!filters.isEmpty()) {
        // A non-empty mainFieldValue array is stored in its Arrays.toString form; for example, the
        // elements 3 and 5 become "[3, 5]".
        for (AdsFilter filter : filters) {
          // store main field's value as string for the database
          if (filter.mainFieldValue != null && filter.mainFieldValue.length > 0)
            filter.setMainFieldValueForDatabase(Arrays.toString(filter.mainFieldValue));
          // put validValues as JSON array
          if (filter.validValues != null) {
            // Each validValues entry becomes an object with "key" and "value", so a map of "1" to
            // "New" is stored as [{"key":"1","value":"New"}].
            JSONArray jsonArray = new JSONArray();
            for (Map.Entry<String, String> stringEntry : filter.validValues.entrySet()) {
              JSONObject jsonObject = new JSONObject();
              try {
                jsonObject.put("key", stringEntry.getKey());
                jsonObject.put("value", stringEntry.getValue());
              } catch (JSONException e) {
                // A failed put is reported, and the possibly incomplete object is still added to
                // the array.
                Report.sendExceptionReport(e);
              }
              jsonArray.put(jsonObject);
            }
            filter.setValidValuesForDatabase(jsonArray.toString());
          }
          // The texts are appended without a separator, so filterText is their plain concatenation
          // in list order.
          stringBuilder.append(filter.getFilterParamsText());
        }
        filterText = stringBuilder.toString();
        lastUseDate = System.currentTimeMillis();
      }
    }
  }

  // Returns this so the call can be chained, and moves lastUseDate to the current time.
  public SavedFilter incUsesCount() {
    ++usesCount;
    lastUseDate = System.currentTimeMillis();
    return this;
  }

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public String getFilterText() {
    return filterText;
  }

  public void setFilterText(String filterText) {
    this.filterText = filterText;
  }

  public int getUsesCount() {
    return usesCount;
  }

  public void setUsesCount(int usesCount) {
    this.usesCount = usesCount;
  }

  public ArrayList<AdsFilter> getFilters() {
    // Returns a new list, which is empty when the collection is null, so changes a caller makes to
    // it do not alter the stored collection.
    return filters != null ? new ArrayList<>(filters) : new ArrayList<>(0);
  }

  public void setFilters(Collection<AdsFilter> filters) {
    this.filters = filters;
  }

  public Rubric getRubric() {
    return rubric;
  }

  public void setRubric(Rubric rubric) {
    this.rubric = rubric;
  }

  public long getLastUseDate() {
    return lastUseDate;
  }

  public void setLastUseDate(long lastUseDate) {
    this.lastUseDate = lastUseDate;
  }

}
