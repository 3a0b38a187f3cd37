/*
 * Form field that adds a forAuth flag to SimpleFormField. When the field is parceled, the parent's
 * data goes first and then one byte for the flag. Reading follows the same order.
 */
package ru.melsatix.android.model;

import android.os.Parcel;

import java.util.LinkedHashMap;

public class ContactFormField extends SimpleFormField {
    public static final String JSON_FIELD_NAME_FORAUTH = "forAuth";

    public ContactFormField(Boolean forAuthBoolean, String aName, String aProperty, boolean aRequired, String aType, String aDefaultValue, String aContentType, String[] aHints, String aMeasureUnit, LinkedHashMap<String, String> validValuesList) {
        super(aName, aProperty, aRequired, aType, aDefaultValue, aContentType, aHints, aMeasureUnit, validValuesList);
        // A null Boolean counts as false.
        forAuth = Boolean.TRUE.equals(forAuthBoolean);
    }

    public boolean forAuth = false;

    private ContactFormField(Parcel parcel) {
        super(parcel);
        // Read only after super(parcel) has taken the parent's data, matching the write order; any
        // non-zero byte means true.
        forAuth = parcel.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeByte((byte) (forAuth ? 1 : 0));
    }

    public static final Creator<ContactFormField> CREATOR = new Creator<ContactFormField>() {
        @Override
        public ContactFormField createFromParcel(Parcel parcel) {
            return new ContactFormField(parcel);
        }

        @Override
        public ContactFormField[] newArray(int size) {
            return new ContactFormField[size];
        }
    };
}
