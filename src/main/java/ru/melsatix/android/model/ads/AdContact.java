/*
 * Models one contact entry of an ad as an immutable record of type, value, comment and text, and
 * classifies it by its type string to decide which actions apply and which icon to show. Type
 * checks are exact, case-sensitive matches against the constants, so "icq" would not match
 * TYPE_ICQ, and a null type fails every check because the constant is the receiver of equals.
 */
package ru.melsatix.android.model.ads;

import ru.melsatix.R;

public class AdContact {

    public static final String TYPE_PHONE = "phone";
    public static final String TYPE_ICQ = "ICQ";
    public static final String TYPE_SKYPE = "Skype";
    public static final String TYPE_EMAIL = "email";
    public static final String TYPE_SITE = "site";
    public static final String TYPE_ADDRESS = "address";

    public static final String JSON_FIELD_NAME_TYPE = "type";
    public static final String JSON_FIELD_NAME_VALUE = "value";
    public static final String JSON_FIELD_NAME_COMMENT = "comment";
    public static final String JSON_FIELD_NAME_TEXT = "text";

    public final String type;
    public final String value;
    public final String comment;
    public final String text;

    /**
     * Parameter order is comment, value, type, text, which differs from the field order, so
     * callers passing positional strings must follow this signature.
     */
    public AdContact(String comment, String value, String type, String text) {
        this.comment = comment;
        this.value = value;
        this.type = type;
        this.text = text;
    }

    public boolean isForCall() {
        return TYPE_PHONE.equals(this.type) || TYPE_SKYPE.equals(this.type);
    }

    public boolean isForMail() {
        return TYPE_PHONE.equals(this.type) || TYPE_SKYPE.equals(this.type) ||
                TYPE_EMAIL.equals(this.type);
    }

    /**
     * Every known type except ICQ counts as clickable, although ICQ still gets an icon in
     * getIconRes.
     */
    public boolean isClickable() {
        return TYPE_PHONE.equals(this.type) || TYPE_SITE.equals(this.type) ||
                TYPE_SKYPE.equals(this.type) || TYPE_EMAIL.equals(this.type) ||
                TYPE_ADDRESS.equals(this.type);
    }

    /**
     * Returns -1 when the type matches none of the six constants, so callers must check for it
     * before using the result as a drawable id.
     */
    public int getIconRes() {
        return TYPE_PHONE.equals(type) ? R.drawable.ic_phone :
                TYPE_ADDRESS.equals(type) ? R.drawable.ic_address :
                TYPE_EMAIL.equals(type) ? R.drawable.ic_mail :
                TYPE_SITE.equals(type) ? R.drawable.ic_web :
                TYPE_SKYPE.equals(type) ? R.drawable.ic_skype :
                TYPE_ICQ.equals(type) ? R.drawable.ic_icq : -1;
    }

    @Override
    public String toString() {
        return "AdContact{" +
                "type='" + type + '\'' +
                ", value='" + value + '\'' +
                ", comment='" + comment + '\'' +
                ", text='" + text + '\'' +
                '}';
    }
}
