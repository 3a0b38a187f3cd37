/*
 * Immutable record of one user ad type choice: whether it is selected, plus its type and name
 * strings, matching the three JSON keys declared below.
 */
package ru.melsatix.android.model.ads;

public class UserAdsType {

    public static final String JSON_FIELD_NAME_SELECTED = "selected";
    public static final String JSON_FIELD_NAME_TYPE = "type";
    public static final String JSON_FIELD_NAME_NAME = "name";

    public final boolean selected;
    public final String type;
    public final String name;

    public UserAdsType(boolean selected, String type, String name) {
        this.selected = selected;
        this.type = type;
        this.name = name;
    }
}
