/*
 * One field of the ad creation form, possibly with nested child fields, carried between screens as
 * a Parcelable. The long constructor normalizes its input: it decodes quote entities in value,
 * replaces null validValues and hints with empty ones, and puts a space in front of the measure
 * unit. writeToParcel and the Parcel constructor share a fixed layout: 15 strings, 5 booleans, 4
 * ints, hints, children, then a count followed by valid-value pairs. toUrlParameter and
 * toShortJSON walk the child tree recursively to serialize entered values.
 */
package ru.melsatix.android.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.melsatix.android.model.utils.StringUtils;
import ru.melsatix.android.model.utils.server.RequestsToServer;

/**
 * Перечисляемый класс, в который будет попадать отображаемое на форме поле
 */
public class CreateAdFormField implements Parcelable {

    public static final String SHARED_PREFERENCE_NAME = "shared_create_ad_fields";
    public static final String TYPE_VALUE_ATTACH_FILE = "file";
    public static final String TYPE_VALUE_CHECKBOX = "checkBox";
    public static final String TYPE_VALUE_PRICE = "price";
    public static final String TYPE_VALUE_SELECT = "select";
    public static final String TYPE_VALUE_AUTOCOMPLETE = "autocomplete";
    public static final String TYPE_VALUE_INPUT = "input";
    public static final String TYPE_VALUE_TWO_BUTTONS = "twoButtons";
    public static final String TYPE_VALUE_CONTACTS = "contacts";
    public static final String TYPE_VALUE_RADIO_BUTTON = "radio";
    public static final String TYPE_VALUE_SUBMIT = "submit";
    public static final String CONTENT_TYPE_INTEGER_NUMBER = "ЧИСЛО_ЦЕЛОЕ";
    public static final String CONTENT_TYPE_FLOAT_NUMBER = "ЧИСЛО_ДРОБНОЕ";
    public static final String CONTENT_TYPE_EMAIL = "e-mail";
    public JSONArray autoGenerateTemplate;
    public final boolean multipleLines;
    public final String contentType;
    public final String name;
    public final String property;
    public final String type;
    public final boolean required;
    public final String url;
    public final String mainField;
    public final String anotherProperty;
    public final String anotherName;
    public final boolean returnInValues;
    public final String dependsJSON;
    public final int maxSize;
    public final int maxCount;
    public final int group;
    public String value;
    public String anotherValue;
    public boolean multiple;
    public String showConditionsJSON;
    public LinkedHashMap<String, String> validValues;
    public boolean selected;
    public ArrayList<CreateAdFormField> children;
    public String text;
    public String[] hints;
    public String measureUnit;
    /**
     * Позиция элемента, который становится неактивным.
     */
    public int disabledItemPosition;

    /**
     * Fills every option it does not take with a neutral value: no property, content type or
     * children, all flags false, group 0, and both maxCount and disabledItemPosition set to -1.
     */
    public CreateAdFormField(String name, int maxSize, boolean required, String value, String type, LinkedHashMap<String, String> validValues) {
        this(name, null, maxSize, type, required, value, validValues, null, null, null, null, null, false, null, false, null, null, null, -1, false, null, 0, null, -1, null, false, null);
    }

    public CreateAdFormField(final String fieldName, final String property, final int maxMaxSize, final String type, final boolean required, final String value,
                             final LinkedHashMap<String, String> validValues, final String fieldTypeValue, final String mainField, final String anotherName,
                             final String anotherValue, final String anotherProperty, final boolean returnInValues, final String url,
                             final boolean selected, final ArrayList<CreateAdFormField> children, final JSONArray autoGenerateTemplate, final String fieldText,
                             final int maxCount, final boolean multipleLines, final String dependsJSON, final int group, final String[] hints, final int disabledItemPosition, final String measureUnit, final boolean multiple, final String showConditionsJSON) {
        this.name = fieldName;
        this.property = property;
        this.maxSize = maxMaxSize;
        this.type = type;
        this.required = required;

        // заменяем HTML-код кавычки "&#034;" на саму кавычку
        this.value = value != null ? value.replaceAll("&#034;", "\"") : null;

        // Never null after this constructor. The Parcel constructor, by contrast, leaves it null
        // when zero entries were written.
        this.validValues = validValues == null ? new LinkedHashMap<String, String>(0) : validValues;
        this.contentType = fieldTypeValue;
        this.mainField = mainField;
        this.anotherName = anotherName;
        this.anotherValue = anotherValue;
        this.anotherProperty = anotherProperty;
        this.returnInValues = returnInValues;
        this.url = url;
        this.selected = selected;
        this.children = children;
        this.autoGenerateTemplate = autoGenerateTemplate;
        this.text = fieldText;
        this.maxCount = maxCount;
        this.multipleLines = multipleLines;
        this.dependsJSON = dependsJSON;
        this.group = group;
        this.hints = hints == null ? new String[0] : hints;
        this.disabledItemPosition = disabledItemPosition;
        // Example: "kg" becomes " kg", while null or "" becomes "". The prefixed text is what gets
        // parceled, so it is not prefixed a second time on restore.
        this.measureUnit = StringUtils.isNotEmpty(measureUnit) ? (" " + measureUnit) : "";
        this.multiple = multiple;
        this.showConditionsJSON = showConditionsJSON;
    }

    private CreateAdFormField(Parcel p) {
        // The length must equal the 15 strings written in writeToParcel, and the indexes follow
        // that array's order.
        String[] s = new String[15];
        p.readStringArray(s);
        name = s[0];
        property = s[1];
        type = s[2];
        value = s[3];
        contentType = s[4];
        mainField = s[5];
        anotherName = s[6];
        anotherValue = s[7];
        anotherProperty = s[8];
        url = s[9];
        // A null template is written as "". Parsing "" throws JSONException, so null comes back as
        // null, and so does any unparsable text.
        try {
            autoGenerateTemplate = new JSONArray(s[10]);
        } catch (JSONException e) {
            autoGenerateTemplate = null;
        }
        dependsJSON = s[11];
        measureUnit = s[12];
        showConditionsJSON = s[13];
        text = s[14];

        // Five flags in the order they are written: required, returnInValues, multipleLines,
        // multiple, selected.
        boolean f[] = new boolean[5];
        p.readBooleanArray(f);
        required = f[0];
        returnInValues = f[1];
        multipleLines = f[2];
        multiple = f[3];
        selected = f[4];

        // Four ints in written order: maxSize, maxCount, group, disabledItemPosition.
        int i[] = new int[4];
        p.readIntArray(i);
        maxSize = i[0];
        maxCount = i[1];
        group = i[2];
        disabledItemPosition = i[3];

        hints = p.createStringArray();
        // Children are rebuilt recursively with this same CREATOR; a list written as null comes
        // back as null.
        children = p.createTypedArrayList(CREATOR);

        // Zero covers both a null map and an empty one on the write side; after the count, keys
        // and values alternate.
        int validValuesSize = p.readInt();
        if (validValuesSize != 0) {
            validValues = new LinkedHashMap<>(validValuesSize);
            for (int n = 0; n < validValuesSize; n++) {
                // Inserting in read order keeps the LinkedHashMap's original order.
                validValues.put(p.readString(), p.readString());
            }
        }
    }

    public static final Creator<CreateAdFormField> CREATOR = new Creator<CreateAdFormField>() {
        @Override
        public CreateAdFormField createFromParcel(Parcel p) {
            return new CreateAdFormField(p);
        }

        @Override
        public CreateAdFormField[] newArray(int size) {
            return new CreateAdFormField[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringArray(new String[] {
                name,
                property,
                type,
                value,
                contentType,
                mainField,
                anotherName,
                anotherValue,
                anotherProperty,
                url,
                autoGenerateTemplate == null ? "" : autoGenerateTemplate.toString(),
                dependsJSON,
                measureUnit,
                showConditionsJSON,
                text});

        // Arrays and order must stay in step with the Parcel constructor; adding a field means
        // changing both the length and the index there.
        dest.writeBooleanArray(new boolean[] {required, returnInValues, multipleLines, multiple, selected});
        dest.writeIntArray(new int[] {maxSize, maxCount, group, disabledItemPosition});

        dest.writeStringArray(hints);
        dest.writeTypedList(children);

        if (validValues == null || validValues.isEmpty()) {
            dest.writeInt(0);
        } else {
            dest.writeInt(validValues.size());
            for (Map.Entry<String, String> e : validValues.entrySet()) {
                dest.writeString(e.getKey());
                dest.writeString(e.getValue());
            }
        }
    }

    public String getNameWithStar() {
        // Returns HTML, not plain text. Example: for a required field, "Price" becomes
        // "Price&nbsp;<font color="#ff0000">*</font>".
        return required ? (name + "&nbsp;<font color=\"#ff0000\">*</font>") : name;
    }

    public String getHintsString() {
        StringBuilder hintsStr = new StringBuilder();
        // Null or empty hints are skipped, and each remaining hint is rendered from HTML to text,
        // one per line. Example: ["a", "", "<b>b</b>"] gives "a\nb".
        if (hints != null) {
            for (String currentHint : hints) {
                if (StringUtils.isNotEmpty(currentHint)) {
                    if (hintsStr.length() > 0) {
                        hintsStr.append("\n");
                    }
                    hintsStr.append(Html.fromHtml(currentHint));
                }
            }
        }

        return hintsStr.toString();
    }

    public String getFirstHint() {
        // Returns the first hint as it is, without HTML rendering and even if it is empty; returns
        // "" when there are no hints.
        return (hints != null && hints.length > 0) ? hints[0] : "";
    }

    /**
     * Сериализация поля и всех вложенных в него полей в параметры строки запроса.
     *
     * @return строка параметров
     */
    public String toUrlParameter() {
        StringBuilder buff = new StringBuilder("");
        // This property always sends the selected flag as "true" or "false" and ignores value.
        if ("order.needNotify".equals(property)) {
            buff.append(RequestsToServer.encodeParameter(property, String.valueOf(selected)));
        } else {
            // A checkbox sends its value only when selected; every other type sends it whenever it
            // is non-empty.
            if (!StringUtils.isEmpty(value) && (!TYPE_VALUE_CHECKBOX.equals(type) || selected)) {
                // Если проперти не задано, то значение указывается просто так
                if (StringUtils.isEmpty(property)) {
                    // With no property, the value is appended raw after '&' and does not pass
                    // through encodeParameter.
                    buff.append('&');
                    buff.append(value);
                } else {
                    buff.append(RequestsToServer.encodeParameter(property, value));
                }
            }
        }
        // anotherValue is sent independently of value and of checkbox state.
        if (!StringUtils.isEmpty(anotherValue)) {
            buff.append(RequestsToServer.encodeParameter(anotherProperty, anotherValue));
        }

        // Children come after the parent's own parameters, depth first.
        if (children != null) {
            for (CreateAdFormField currentField : children) {
                buff.append(currentField.toUrlParameter());
            }
        }

        return buff.toString();
    }

    /**
     * Сохраняет заполненное поле в виде JSON-объекта и возвращает список этих объектов для данного
     * поля и всех вложенных в него полей.
     *
     * @return список объектов JSON или пустой список.
     */
    public ArrayList<JSONObject> toShortJSON() {
        ArrayList<JSONObject> jsonObjects = new ArrayList<>(1);
        // An empty value returns an empty list at once, so the children are not visited even if
        // they hold values.
        if (StringUtils.isEmpty(value)) {
            return jsonObjects;
        }

        JSONObject fieldJson = new JSONObject();
        try {
            fieldJson.put(JSON_FIELD_NAME_PROPERTY, property);
            // For a multiple field, value must be JSON array text, e.g. "[\"1\",\"2\"]"; otherwise
            // it is wrapped as one item, so "5" becomes ["5"].
            fieldJson.put(JSON_FIELD_NAME_VALUE, multiple ? new JSONArray(value) : new JSONArray().put(value));
        } catch (JSONException e) {
            Report.sendExceptionReport(e);
        }

        // Added even if the put calls above failed partway, in which case the object holds only
        // the keys that were set before the error.
        jsonObjects.add(fieldJson);

        if (children != null) {
            for (CreateAdFormField currentField : children) {
                jsonObjects.addAll(currentField.toShortJSON());
            }
        }

        return jsonObjects;
    }

    /**
     * Имена полей в формате JSON
     */
    public static final String JSON_FIELD_NAME_PROPERTY = "property";
    /**
     * This key and the property key are the two that toShortJSON writes.
     */
    public static final String JSON_FIELD_NAME_VALUE = "value";

    /**
     * Keys of a field's description in JSON.
     */
    public static final String JSON_FIELD_NAME_NAME = "name";
    public static final String JSON_FIELD_NAME_MAX_SIZE = "maxSize";
    public static final String JSON_FIELD_NAME_TYPE = "type";
    public static final String JSON_FIELD_NAME_REQUIRED = "required";
    public static final String JSON_FIELD_NAME_CONTENT_TYPE = "contentType";
    public static final String JSON_FIELD_NAME_RETURN_IN_VALUES = "returnInValues";
    public static final String JSON_FIELD_NAME_SELECTED = "selected";
    public static final String JSON_FIELD_NAME_TEXT = "text";
    public static final String JSON_FIELD_NAME_MAX_COUNT = "maxCount";
    public static final String JSON_FIELD_NAME_MULTIPLE_LINES = "multipleLines";
    public static final String JSON_FIELD_NAME_DEPENDS = "depends";
    public static final String JSON_FIELD_NAME_GROUP = "group";
    public static final String JSON_FIELD_NAME_VALID_VALUES = "validValues";
    public static final String JSON_FIELD_NAME_VALID_VALUE_NAME = "name";
    public static final String JSON_FIELD_NAME_VALID_VALUE_VALUE = "value";
    public static final String JSON_FIELD_NAME_MAIN_FIELD = "mainField";
    public static final String JSON_FIELD_NAME_FIELDS = "fields";
    public static final String JSON_FIELD_NAME_ANOTHER_NAME = "anotherName";
    public static final String JSON_FIELD_NAME_ANOTHER_VALUE = "anotherValue";
    public static final String JSON_FIELD_NAME_ANOTHER_PROPERTY = "anotherProperty";
    public static final String JSON_FIELD_NAME_URL = "url";
    public static final String JSON_FIELD_NAME_HINTS = "hints";
    public static final String JSON_FIELD_NAME_CHILDREN = "children";
    public static final String JSON_FIELD_NAME_AUTO_GENERATE_TEMPLATE = "autoGenerateTemplate";
    public static final String JSON_FIELD_NAME_DISABLED_ITEM = "disabledItem";
    public static final String JSON_FIELD_NAME_MEASURE_UNIT = "measureUnit";
    public static final String JSON_FIELD_NAME_MULTIPLE_VALUE = "multiple";
    public static final String JSON_FIELD_NAME_SHOW_CONDITIONS = "showConditions";

    // Для depends
    public static final String JSON_FIELD_NAME_DEPENDS_THIS_PROPERTY_NAME = "thisPropertyName";
    /**
     * Keys inside the dependsJSON structure.
     */
    public static final String JSON_FIELD_NAME_DEPENDS_THIS_PROPERTY_VALUE = "thisPropertyValue";
    public static final String JSON_FIELD_NAME_DEPENDS_URL = "url";
    public static final String JSON_FIELD_NAME_DEPENDS_ADDITIONAL_URL_PROPERTIES = "additionUrlProperties";
    public static final String JSON_FIELD_NAME_DEPENDS_ADDITIONAL_URL_PROPERTIES_NAME = "name";
    public static final String JSON_FIELD_NAME_DEPENDS_ADDITIONAL_URL_PROPERTIES_VALUE = "value";
    public static final String JSON_FIELD_NAME_DEPENDS_MAIN_FIELDS = "mainFields";
    public static final String JSON_FIELD_NAME_DEPENDS_MAIN_FIELDS_FIELD_PROPERTY = "fieldProperty";
    public static final String JSON_FIELD_NAME_DEPENDS_MAIN_FIELDS_URL_PROPERTY = "urlProperty";
}
