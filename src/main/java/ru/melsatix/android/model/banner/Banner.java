/*
 * Describes where a banner goes in a list: its row, its ad kind and its block string, parsed from
 * a JSON object.
 */
package ru.melsatix.android.model.banner;

import org.json.JSONObject;

import ru.melsatix.android.model.ads.AdKind;

public class Banner {

    private static final String JSON_FIELD_NAME_KIND = "type";
    private static final String JSON_FIELD_NAME_BLOCK = "banner";
    private static final String JSON_FIELD_NAME_ROW = "row";

    public int row;
    public AdKind kind;
    public String block;

    public Banner(int row, AdKind kind, String block) {
        this.row = row;
        this.kind = kind;
        this.block = block;
    }

    /**
     * Returns null for a null object, a missing row or type key, or any parse failure; for example
     * type "banner_yandex" upper-cases to BANNER_YANDEX, while an unknown type or a missing
     * "banner" key throws and yields null.
     */
    public static Banner refreshFromJSON(JSONObject json) {
        if (json == null) return null;
        if (!json.has(JSON_FIELD_NAME_ROW)) return null;
        if (!json.has(JSON_FIELD_NAME_KIND)) return null;
        Banner banner = null;
        try {
            banner = new Banner(json.getInt(JSON_FIELD_NAME_ROW),
                    AdKind.valueOf(
                            json.getString(JSON_FIELD_NAME_KIND).toUpperCase()),
                    json.getString(JSON_FIELD_NAME_BLOCK));
        } catch (Exception e) {
            return null;
        }
        return banner;
    }
}
