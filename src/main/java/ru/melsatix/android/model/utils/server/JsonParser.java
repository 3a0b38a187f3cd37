/*
 * Turns the org.json arrays and objects the server returns into the app's model objects. Most
 * public list methods walk a JSONArray by index, hand each element from optJSONObject to a
 * matching single-object parser, and keep only the non-null results. A null array gives back an
 * empty list rather than null. Form fields nest through children, rubrics carry their ad types,
 * and saved filter groups carry a rubric, so the single-object parsers call one another.
 * parseServerResponse wraps a top-level reply into a ServerResponse, and parseCross groups ad
 * arrays by numeric position through parseAds. The class holds no state, so any method can be
 * called at any time.
 */
package ru.melsatix.android.model.utils.server;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.melsatix.android.model.ContactFormField;
import ru.melsatix.android.model.CreateAdFormField;
import ru.melsatix.android.model.Rubric;
import ru.melsatix.android.model.SimpleFormField;
import ru.melsatix.android.model.ads.Ad;
import ru.melsatix.android.model.ads.AdAbstract;
import ru.melsatix.android.model.ads.AdContact;
import ru.melsatix.android.model.ads.AdCross;
import ru.melsatix.android.model.ads.AdType;
import ru.melsatix.android.model.ads.UserAdsType;
import ru.melsatix.android.model.banner.Banner;
import ru.melsatix.android.model.filters.SavedFiltersGroup;
import ru.melsatix.android.model.utils.AdsFilter;

/**
 * Статический класс для парсинга JSONArray, JSONObject
 * Имеет конструктор, запрещающий создавать новые экземпляры класс
 */
public final class JsonParser {

    /**
     * The private constructor stops instances from being created, so every member is reached
     * statically.
     */
    private JsonParser() {

    }

    /**
     * A null ads array returns an empty list even when userAds has entries. Otherwise userAds
     * entries come first, then ads, each in JSON order. For example, 2 user ads and 3 ads give 5
     * items, with the user ads at indexes 0 and 1. Elements that are not objects, are empty
     * objects, or make Ad.refreshFromJSON return null are dropped.
     */
    public static LinkedList<AdAbstract> parseAds(JSONArray ads, JSONArray userAds) {
        LinkedList<AdAbstract> result = new LinkedList<AdAbstract>();
        if (ads == null) {
            return result;
        }
        if (userAds != null && userAds.length() > 0) {
            for (int i = 0; i < userAds.length(); i++) {
                AdAbstract ad = parseAd(userAds.optJSONObject(i));
                if (ad != null) {
                    result.add(ad);
                }
            }
        }
        for (int i = 0; i < ads.length(); i++) {
            AdAbstract ad = parseAd(ads.optJSONObject(i));
            if (ad != null) {
                result.add(ad);
            }
        }
        return result;
    }

    /**
     * The whole loop is inside one try. If Banner.refreshFromJSON throws, for example at index 2
     * of 5, the loop stops and only the banners already added (at most 2) are returned, with no
     * error reported.
     */
    public static List<Banner> parseBanners(JSONArray banners) {
        List<Banner> result = new ArrayList<Banner>();
        if (banners != null && banners.length() > 0) {
            try {
                for (int i = 0; i < banners.length(); i++) {
                    Banner b = Banner.refreshFromJSON(banners.optJSONObject(i));
                    if (b != null) {
                        result.add(b);
                    }
                }
            } catch (Exception ex) {
            }
        }
        return result;
    }

    /**
     * Returns null for a missing or empty object ({} has length 0), so parseAds can skip it; any
     * other object is passed to Ad.refreshFromJSON.
     */
    private static Ad parseAd(JSONObject adObject) {
        Ad result = null;
        if (adObject != null && adObject.length() != 0) {
            result = Ad.refreshFromJSON(adObject, false, true);
        }
        return result;
    }

    /**
     * Missing keys take the opt defaults, false for selected and an empty string for type and
     * name. The list capacity is set to the array length.
     */
    public static ArrayList<UserAdsType> parseUserAdsTypes(JSONArray adsTypesJSONArray) {
        if (adsTypesJSONArray == null) {
            return new ArrayList<UserAdsType>(0);
        }
        ArrayList<UserAdsType> adsTypes = new ArrayList<UserAdsType>(adsTypesJSONArray.length());
        for (int i = 0; i < adsTypesJSONArray.length(); i++) {
            JSONObject object = adsTypesJSONArray.optJSONObject(i);
            adsTypes.add(new UserAdsType(object.optBoolean("selected"), object.optString("type"), object.optString("name")));
        }
        return adsTypes;
    }

    /**
     * Elements that are not JSON objects are skipped. Missing string fields become empty strings
     * rather than null.
     */
    public static ArrayList<AdContact> parseAdContacts(JSONArray adContactsJSONArray) {
        if (adContactsJSONArray == null) {
            return new ArrayList<AdContact>(0);
        }
        ArrayList<AdContact> adContacts = new ArrayList<AdContact>(adContactsJSONArray.length());
        for (int i = 0; i < adContactsJSONArray.length(); i++) {
            JSONObject object = adContactsJSONArray.optJSONObject(i);
            if (object != null) {
                adContacts.add(new AdContact(object.optString("comment"), object.optString("value"), object.optString("type"), object.optString("text")));
            }
        }
        return adContacts;
    }

    /**
     * With a null array the result is Collections.emptyList(), which cannot be modified; a
     * non-null array yields a modifiable ArrayList.
     */
    public static List<Rubric> parseRubrics(JSONArray rubricsJSONArray) {
        if (rubricsJSONArray == null) {
            return Collections.emptyList();
        }

        ArrayList<Rubric> rubrics = new ArrayList<Rubric>(rubricsJSONArray.length());

        for (int i = 0; i < rubricsJSONArray.length(); i++) {
            Rubric rubric = parseRubric(rubricsJSONArray.optJSONObject(i));
            if (rubric != null) {
                rubrics.add(rubric);
            }
        }
        return rubrics;
    }

    /**
     * Missing fields fall back to defaults: id 0, countByRubrics -1, url an empty string. adTypes
     * is set after construction and stays null when the object has no "types" array.
     */
    public static Rubric parseRubric(JSONObject jsonObject) {
        if (jsonObject == null)
            return null;

        Rubric newNode = new Rubric(jsonObject.optString("name"), jsonObject.optLong("id"), jsonObject.optBoolean("hasChildren"),
                jsonObject.optString("imageURL"), jsonObject.optInt("countByRubrics", -1), jsonObject.optString("url", ""));
        newNode.adTypes = parseAdTypes(jsonObject.optJSONArray("types"));

        return newNode;
    }

    /**
     * Same pattern as parseRubrics: null gives an immutable empty list, and entries that are not
     * objects are skipped.
     */
    public static List<SavedFiltersGroup> parseSavedFiltersGroups(JSONArray savedFiltersJSONArray) {
        if (savedFiltersJSONArray == null) {
            return Collections.emptyList();
        }

        ArrayList<SavedFiltersGroup> savedFilters = new ArrayList<SavedFiltersGroup>(savedFiltersJSONArray.length());

        for (int i = 0; i < savedFiltersJSONArray.length(); i++) {
            SavedFiltersGroup savedFiltersGroup = parseSavedFiltersGroup(savedFiltersJSONArray.optJSONObject(i));
            if (savedFiltersGroup != null) {
                savedFilters.add(savedFiltersGroup);
            }
        }
        return savedFilters;
    }

    /**
     * The nested rubric goes through parseRubric, so it is null when "rubric" is absent or not an
     * object. The id, count and subscribeType fields default to 0 when missing.
     */
    public static SavedFiltersGroup parseSavedFiltersGroup(JSONObject jsonObject) {
        if (jsonObject == null)
            return null;

        SavedFiltersGroup newNode = new SavedFiltersGroup(jsonObject.optInt("id"), jsonObject.optString("urlParams"),
                parseRubric(jsonObject.optJSONObject("rubric")), jsonObject.optString("rubricPath"), jsonObject.optString("name"),
                jsonObject.optString("createDate"), jsonObject.optString("lastUsingDate"), jsonObject.optString("device"),
                jsonObject.optInt("allAdsCount"), jsonObject.optInt("newAdsCount"), jsonObject.optInt("subscribeType"));

        return newNode;
    }

    /**
     * A missing array gives null, not an empty array. Otherwise the result has exactly the JSON
     * length, and a slot whose element is not an object stays null, so indexes keep matching JSON
     * positions. For example, [obj, 5, obj] becomes [AdType, null, AdType]. Code reading
     * Rubric.adTypes must allow both a null array and null elements.
     */
    private static AdType[] parseAdTypes(JSONArray typesJSONArray) {
        if (typesJSONArray == null)
            return null;
        AdType[] adTypes = new AdType[typesJSONArray.length()];
        for (int i = 0; i < typesJSONArray.length(); i++) {
            AdType adType = parseAdType(typesJSONArray.optJSONObject(i));
            if (adType != null) {
                adTypes[i] = adType;
            }
        }
        return adTypes;
    }

    public static AdType parseAdType(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        return new AdType(jsonObject.optString("name"), jsonObject.optString("property"), jsonObject.optString("value"),
                jsonObject.optBoolean("free"), jsonObject.optString("notFreeMessage"));
    }

    /**
     * A non-null array yields a list wrapped by Collections.synchronizedList. A null array yields
     * a plain unsynchronized ArrayList.
     */
    public static List<AdsFilter> parseRubricFilters(JSONArray filtersJSONArray) {
        if (filtersJSONArray == null) {
            return new ArrayList<AdsFilter>(0);
        }

        List<AdsFilter> filters = Collections.synchronizedList(new ArrayList<AdsFilter>(filtersJSONArray.length()));

        for (int i = 0; i < filtersJSONArray.length(); i++) {
            AdsFilter filter = parseRubricFilter(filtersJSONArray.optJSONObject(i));
            if (filter != null) {
                filters.add(filter);
            }
        }
        return filters;
    }

    /**
     * Builds one AdsFilter from a filter object and its "values" and "mainFieldValue" arrays.
     */
    public static AdsFilter parseRubricFilter(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        // The values map is keyed by each option's "value" text and maps it to its "id".
        // LinkedHashMap keeps the JSON order. When two options share a text, the later id replaces
        // the earlier one, but the key keeps its first position. For example,
        // [{value:"Red",id:"1"},{value:"Red",id:"2"}] gives {"Red"→"2"}.
        JSONArray valuesJSONArray = jsonObject.optJSONArray("values");
        LinkedHashMap<String, String> values = new LinkedHashMap<String, String>(10);
        if (valuesJSONArray != null) {
            for (int i = 0; i < valuesJSONArray.length(); i++) {
                JSONObject valueJSONObject = valuesJSONArray.optJSONObject(i);
                if (valueJSONObject != null) {
                    values.put(valueJSONObject.optString("value"), valueJSONObject.optString("id"));
                }
            }
        }
        // The result is never null: it is a zero-length array when the key is missing or empty.
        // Non-string elements are turned into text by optString.
        JSONArray jsonArray = jsonObject.optJSONArray("mainFieldValue");
        String[] mainFieldValues = new String[0];
        if (jsonArray != null && jsonArray.length() > 0) {

            mainFieldValues = new String[jsonArray.length()];
            for (int i = 0; i < jsonArray.length(); i++) {
                mainFieldValues[i] = jsonArray.optString(i);
            }
        }

        // from and to are read through has(), so a missing bound becomes null instead of an empty
        // string. canSelectAll defaults to true when absent, and multiple defaults to false.
        AdsFilter adsFilter = new AdsFilter(jsonObject.optString("name"), values, null, null, jsonObject.optString("newType"),
                jsonObject.has("from") ? jsonObject.optString("from") : null, null, jsonObject.has("to") ? jsonObject.optString("to") : null, null,
                jsonObject.optString("text"), jsonObject.optString("mainField"), mainFieldValues, jsonObject.optBoolean("canSelectAll", true),
                jsonObject.optString("defaultValueId"), jsonObject.optBoolean("specialFilter"), jsonObject.optBoolean("multiple", false));

        return adsFilter;
    }

    /**
     * This method and parseCreateAdFormField call each other, one level per nested "children"
     * array. A field with no children gets an empty list here, which ends the recursion.
     */
    public static ArrayList<CreateAdFormField> parseCreateAdFormFields(JSONArray fieldsJSONArray) {
        if (fieldsJSONArray == null) {
            return new ArrayList<CreateAdFormField>(0);
        }

        ArrayList<CreateAdFormField> fields = new ArrayList<CreateAdFormField>(fieldsJSONArray.length());

        for (int i = 0; i < fieldsJSONArray.length(); i++) {
            CreateAdFormField field = parseCreateAdFormField(fieldsJSONArray.optJSONObject(i));
            if (field != null) {
                fields.add(field);
            }
        }
        return fields;
    }

    /**
     * Builds one form field, including its option map, its hint strings and, through
     * parseCreateAdFormFields, its child fields.
     */
    private static CreateAdFormField parseCreateAdFormField(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        // validValues maps each option's "name" to its "value" in JSON order. A repeated name
        // keeps the last value. The map stays empty, not null, when the key is missing.
        JSONArray validValuesJSONArray = jsonObject.optJSONArray("validValues");
        LinkedHashMap<String, String> validValues = new LinkedHashMap<String, String>(0);
        if (validValuesJSONArray != null) {
            validValues = new LinkedHashMap<String, String>(validValuesJSONArray.length());
            for (int i = 0; i < validValuesJSONArray.length(); i++) {
                JSONObject validValueJSONObject = validValuesJSONArray.optJSONObject(i);
                if (validValueJSONObject != null) {
                    validValues.put(validValueJSONObject.optString("name"), validValueJSONObject.optString("value"));
                }
            }
        }
        // The hints array is always non-null. Elements are copied by index, so the hint order
        // follows the JSON.
        JSONArray hintsJSONArray = jsonObject.optJSONArray("hints");
        String[] hints = new String[0];
        if (hintsJSONArray != null && hintsJSONArray.length() > 0) {
            hints = new String[hintsJSONArray.length()];
            for (int i = 0, end = hintsJSONArray.length(); i < end; ++i) {
                hints[i] = hintsJSONArray.optString(i);
            }
        }
        // autoGenerateTemplate is passed on as the raw JSONArray and is null when absent.
        // disabledItem defaults to -1, while the other numbers default to 0.
        return new CreateAdFormField(jsonObject.optString("name"), jsonObject.optString("property"), jsonObject.optInt("maxSize"),
                jsonObject.optString("type"), jsonObject.optBoolean("required"), jsonObject.optString("value"), validValues,
                jsonObject.optString("contentType"), jsonObject.optString("mainField"), jsonObject.optString("anotherName"),
                jsonObject.optString("anotherValue"), jsonObject.optString("anotherProperty"), jsonObject.optBoolean("returnInValues"),
                jsonObject.optString("url"), jsonObject.optBoolean("selected"), parseCreateAdFormFields(jsonObject.optJSONArray("children")),
                jsonObject.optJSONArray("autoGenerateTemplate"), jsonObject.optString("text"), jsonObject.optInt("maxCount"),
                jsonObject.optBoolean("multipleLines"), jsonObject.optString("depends"), jsonObject.optInt("group"), hints,
                jsonObject.optInt("disabledItem", -1), jsonObject.optString("measureUnit"), jsonObject.optBoolean("multiple"),
                jsonObject.optString("showConditions"));
    }

    /**
     * Same walk as parseCreateAdFormFields, but simple fields have no children, so there is no
     * recursion.
     */
    public static ArrayList<SimpleFormField> parseSimpleFormFields(JSONArray fieldsJSONArray) {
        if (fieldsJSONArray == null) {
            return new ArrayList<SimpleFormField>(0);
        }

        ArrayList<SimpleFormField> fields = new ArrayList<SimpleFormField>(fieldsJSONArray.length());

        for (int i = 0; i < fieldsJSONArray.length(); i++) {
            SimpleFormField field = parseSimpleFormField(fieldsJSONArray.optJSONObject(i));
            if (field != null) {
                fields.add(field);
            }
        }
        return fields;
    }

    private static SimpleFormField parseSimpleFormField(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        // A missing validValues array is replaced with an empty JSONArray, so the loop below runs
        // zero times and the field gets an empty map instead of null.
        JSONArray validValuesJSONArray = jsonObject.optJSONArray("validValues");
        if (validValuesJSONArray == null) {
            validValuesJSONArray = new JSONArray();
        }

        LinkedHashMap<String, String> validValues = new LinkedHashMap<String, String>(validValuesJSONArray.length());

        for (int i = 0; i < validValuesJSONArray.length(); i++) {
            JSONObject validValueJSONObject = validValuesJSONArray.optJSONObject(i);
            if (validValueJSONObject != null) {
                validValues.put(validValueJSONObject.optString("name"), validValueJSONObject.optString("value"));
            }
        }

        // contentType is split on a literal '|', since the backslashes escape the regex
        // alternation character. For example, "image/jpeg|image/png" becomes ["image/jpeg",
        // "image/png"].
        return new SimpleFormField(jsonObject.optString("property"), jsonObject.optString("text"), jsonObject.optBoolean("required"),
                jsonObject.optString("comment"), jsonObject.optString("url"), jsonObject.optString("value"),
                jsonObject.optString("contentType").split("\\|"), jsonObject.optString("type"), validValues);
    }

    public static ArrayList<ContactFormField> parseContactFormFields(JSONArray fieldsJSONArray) {
        if (fieldsJSONArray == null) {
            return new ArrayList<ContactFormField>(0);
        }
        ArrayList<ContactFormField> fields = new ArrayList<ContactFormField>(fieldsJSONArray.length());
        for (int i = 0; i < fieldsJSONArray.length(); i++) {
            ContactFormField field = parseContactFormField(fieldsJSONArray.optJSONObject(i));
            if (field != null) {
                fields.add(field);
            }
        }
        return fields;
    }

    /**
     * Parsed the same way as parseSimpleFormField, with an extra forAuth flag read first.
     */
    private static ContactFormField parseContactFormField(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        // An empty JSONArray stands in for a missing validValues array, giving an empty
        // name-to-value map rather than null.
        JSONArray validValuesJSONArray = jsonObject.optJSONArray("validValues");
        if (validValuesJSONArray == null) {
            validValuesJSONArray = new JSONArray();
        }

        LinkedHashMap<String, String> validValues = new LinkedHashMap<String, String>(validValuesJSONArray.length());

        for (int i = 0; i < validValuesJSONArray.length(); i++) {
            JSONObject validValueJSONObject = validValuesJSONArray.optJSONObject(i);
            if (validValueJSONObject != null) {
                validValues.put(validValueJSONObject.optString("name"), validValueJSONObject.optString("value"));
            }
        }

        // contentType is split on '|' the same way as in parseSimpleFormField.
        return new ContactFormField(jsonObject.optBoolean("forAuth"), jsonObject.optString("property"), jsonObject.optString("text"),
                jsonObject.optBoolean("required"), jsonObject.optString("comment"), jsonObject.optString("url"), jsonObject.optString("value"),
                jsonObject.optString("contentType").split("\\|"), jsonObject.optString("type"), validValues);
    }

    /**
     * A null object becomes CODE_JSON_PARSE_ERROR (210), so callers always get a ServerResponse. A
     * missing "status" reads as 0, which matches no ServerResponse code. A missing or non-object
     * "response" leaves data null, so hasData() is false.
     */
    public static ServerResponse parseServerResponse(JSONObject jsonObj) {
        if (jsonObj == null) {
            return new ServerResponse(ServerResponse.CODE_JSON_PARSE_ERROR);
        }
        int parsedCode = jsonObj.optInt(ServerResponse.JSON_FIELD_NAME_STATUS);

        JSONObject parsedData = jsonObj.optJSONObject(ServerResponse.JSON_FIELD_NAME_RESPONSE_JSON);

        // Writes the full response payload to the debug log under the CAMELOID tag.
        Log.d("CAMELOID", "parsedCode - " + parsedCode + "\n parsedData " + parsedData);

        return new ServerResponse(parsedData, parsedCode);
    }

    /**
     * 
     * Helper/extension to {@link JSONArray}. Appends the second {@link JSONArray} object
     * to the first {@link JSONArray} object.
     * 
     * 
     * @param a1 - The first {@link JSONArray}. If this is {@code null}, a new local {@link JSONArray} object is
     *           created and the appended items are not visible to the caller.
     * @param a2 - The second {@link JSONArray} is appended to the first one. This parameter could be {@code null}.
     * @throws JSONException - {@link JSONArray#getJSONObject(int)}
     */
    public static void arrayAppend(JSONArray a1, JSONArray a2) throws JSONException {
        // This assignment changes only the local parameter, as the javadoc notes, so a null first
        // array leaves the caller's reference unchanged.
        if (a1 == null)
            a1 = new JSONArray();

        if (a2 != null && a2.length() > 0) {
            // Elements are read with getJSONObject, so a non-object element stops the copy with a
            // JSONException. Elements before it have already been appended. For example, if index
            // 2 fails, items 0 and 1 stay in a1.
            for (int i = 0; i < a2.length(); i++) {
                a1.put(a2.getJSONObject(i));
            }
        }
    }

    /**
     * 
     * Parse JSON structure
     * <code>{"pos":[{...},{...},...,{...}],...}</code> to {@link TreeMap} structure.
     * 
     * @param crossJSONObj
     * @return {@link TreeMap}<positionOffset, crossList>
     */
    public static TreeMap<Integer, AdCross> parseCross(JSONObject crossJSONObj) {
        // Keys are parsed to int and stored in a TreeMap, so positions come out in numeric order.
        // For example, keys "10" and "2" iterate as 2, then 10.
        TreeMap<Integer, AdCross> crossMap = new TreeMap<Integer, AdCross>();

        if (crossJSONObj != null) {
            for (Iterator<?> it = crossJSONObj.keys(); it.hasNext();) {
                String keyPos = (String) it.next();
                // A key that is not an integer, or a value that is not an array, throws inside
                // this try. That position is skipped and the rest are still parsed.
                try {
                    int position = Integer.parseInt(keyPos);
                    LinkedList<AdAbstract> result = parseAds(crossJSONObj.getJSONArray(keyPos), null);
                    // A position whose ads all get filtered out by parseAds is left out of the map
                    // instead of holding an empty AdCross.
                    if (result.size() > 0) {
                        crossMap.put(position, new AdCross(result));
                    }
                } catch (Exception ex) {
                }
            }
        }
        return crossMap;
    }
}
