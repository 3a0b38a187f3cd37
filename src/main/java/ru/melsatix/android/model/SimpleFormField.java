/*
 * Holds one field of a form described by JSON, with its type, content types, allowed values and
 * required flag. The public constructor turns absent values into empty ones. For captcha fields,
 * it also appends a hint string from resources to the comment. The Parcel constructor restores the
 * fields in writeToParcel's order and does not repeat that normalization or add the hint again.
 */
package ru.melsatix.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedHashMap;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.model.utils.StringUtils;

public class SimpleFormField implements Parcelable {

  /**
   * Keys under which the field's parts appear in JSON.
   */
  public static final String JSON_FIELD_NAME_VALUE = "value";
  public static final String JSON_FIELD_NAME_TYPE = "type";
  public static final String JSON_FIELD_NAME_VALID_VALUES = "validValues";
  public static final String JSON_FIELD_NAME_COMMENT = "comment";
  public static final String JSON_FIELD_NAME_REQUIRED = "required";
  public static final String JSON_FIELD_NAME_PROPERTY = "property";
  public static final String JSON_FIELD_NAME_CONTENT_TYPE = "contentType";
  public static final String JSON_FIELD_NAME_TEXT = "text";
  public static final String JSON_FIELD_NAME_URL = "url";

  public static final String FIELD_NAME_VALID_VALUES_NAME = "name";
  public static final String FIELD_NAME_VALID_VALUES_VALUE = "value";

  /**
   * Values the type field can hold; they are compared with equals, as in the captcha check in the
   * constructor.
   */
  public static final String FIELD_TYPE_HIDDEN = "hidden";
  public static final String FIELD_TYPE_INPUT = "input";
  public static final String FIELD_TYPE_TEXT = "text";
  public static final String FIELD_TYPE_SELECT = "select";
  public static final String FIELD_TYPE_CAPTCHA = "captcha";
  public static final String FIELD_TYPE_LINK = "link";
  public static final String FIELD_TYPE_CHECKBOX = "checkBox";
  public static final String FIELD_TYPE_RADIO = "radio";

  public static final String CONTENT_TYPE_EMAIL = "e-mail";
  public static final String CONTENT_TYPE_PASSWORD = "password";
  public static final String CONTENT_TYPE_DISABLED = "disabled";
  public static final String CONTENT_TYPE_TEXT = "text";
  public static final String CONTENT_TYPE_SINGLE_LINE = "singleLine";

  /**
   * property, name, url and required are final and set once per construction; the other fields
   * remain mutable.
   */
  public final String property;
  public final String name;
  public String comment;
  public String value;
  public final String url;
  public String[] contentTypes;
  public final boolean required;
  // Тип HTML-поля.
  public String type;
  // Для select- и checkBox-полей.
  public LinkedHashMap<String, String> validValues;

  /**
   * contentTypes, validValues and comment never end up null here: nulls become an empty array, an
   * empty map and "" respectively.
   */
  public SimpleFormField(String property, String name, boolean required, String comment, String url, String value, String[] contentTypes,
                  String type, LinkedHashMap<String, String> validValues) {
    this.property = property;
    this.name = name;
    this.required = required;
    this.url = url;
    this.value = value;
    this.type = type;
    this.contentTypes = contentTypes != null ? contentTypes : new String[0];
    this.validValues = validValues != null ? validValues : new LinkedHashMap<>(0);
    this.comment = StringUtils.isEmpty(comment) ? "" : comment;

    // The separator is added only when a comment was given. "Type the code" becomes "Type the
    // code. " followed by the hint, while a null or empty comment becomes the hint alone.
    if (FIELD_TYPE_CAPTCHA.equals(type)) {
      this.comment = this.comment + (!StringUtils.isEmpty(comment) ? ". " : "") +
        App.getContext().getString(R.string.captcha_field_comment);
    }
  }

  protected SimpleFormField(Parcel parcel) {
    // The string array must have exactly six slots to match what writeToParcel writes.
    String[] stringData = new String[6];
    parcel.readStringArray(stringData);
    property = stringData[0];
    name = stringData[1];
    comment = stringData[2];
    url = stringData[3];
    value = stringData[4];
    type = stringData[5];
    // The count is read first so the target array has the written length before readStringArray
    // fills it.
    contentTypes = new String[parcel.readInt()];
    parcel.readStringArray(contentTypes);
    boolean[] booleanData = new boolean[1];
    parcel.readBooleanArray(booleanData);
    required = booleanData[0];
    validValues = new LinkedHashMap<>();
    // Filling a LinkedHashMap keeps the entries in the order they were written, so the allowed
    // values keep their insertion order.
    parcel.readMap(validValues, String.class.getClassLoader());
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    parcel.writeStringArray(new String[]{property, name, comment, url, value, type});
    // A null contentTypes is written as a count of 0 plus an empty array, so it is read back as an
    // empty array.
    parcel.writeInt(contentTypes == null ? 0 : contentTypes.length);
    parcel.writeStringArray(contentTypes == null ? new String[0] : contentTypes);
    parcel.writeBooleanArray(new boolean[]{required});
    parcel.writeMap(validValues);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Creator<SimpleFormField> CREATOR = new Creator<SimpleFormField>() {
    @Override
    public SimpleFormField createFromParcel(Parcel parcel) {
      return new SimpleFormField(parcel);
    }

    @Override
    public SimpleFormField[] newArray(int size) {
      return new SimpleFormField[size];
    }
  };
}
