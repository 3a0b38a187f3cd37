/*
 * Holds one ad type option with its name, property, value, free flag and the message for when it
 * is not free, and can pass between Android components as a Parcelable or be serialized. Identity
 * is defined by name, property and value only: two instances differing just in free or
 * notFreeMessage are equal and share a hash code.
 */
package ru.melsatix.android.model.ads;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class AdType implements Parcelable, Serializable {

    public static final String JSON_FIELD_NAME_NAME = "name";
    public static final String JSON_FIELD_NAME_PROPERTY = "property";
    public static final String JSON_FIELD_NAME_VALUE = "value";
    public static final String JSON_FIELD_NAME_FREE = "free";
    public static final String JSON_FIELD_NAME_NOT_FREE_MESSAGE = "notFreeMessage";

    public final String name;
    public final String property;
    public final String value;
    public final String notFreeMessage;
    public final boolean free;

    public AdType(String name, String property, String value, boolean free, String notFreeMessage) {
        this.name = name;
        this.property = property;
        this.value = value;
        this.free = free;
        this.notFreeMessage = notFreeMessage;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The four strings and the flag are written as two arrays; the Parcel constructor reads
        // them back in exactly this order and length, so both must change together.
        dest.writeStringArray(new String[]{name, property, value, notFreeMessage});
        dest.writeBooleanArray(new boolean[]{free});
    }

    /**
     * Android looks up this static CREATOR field by name to rebuild instances from a Parcel.
     */
    public static final Creator CREATOR = new Creator() {

        @Override
        public AdType createFromParcel(Parcel source) {
            return new AdType(source);
        }

        @Override
        public AdType[] newArray(int size) {
            return new AdType[size];
        }
    };

    public AdType(Parcel source) {
        String[] str = new String[4];
        source.readStringArray(str);
        this.name = str[0];
        this.property = str[1];
        this.value = str[2];
        this.notFreeMessage = str[3];
        boolean[] b = new boolean[1];
        source.readBooleanArray(b);
        this.free = b[0];
    }

    @Override
    public boolean equals(Object obj) {
        // Each of the three fields matches when both sides are null or when equals holds, so a
        // null name equals only a null name.
        return (obj instanceof AdType) &&
                (((this.name != null) && (this.name.equals((((AdType) obj).name)))) ||
                        ((this.name == null) && (((AdType) obj).name == null))) &&
                (((this.property != null) && (this.property.equals((((AdType) obj).property)))) ||
                        ((this.property == null) && (((AdType) obj).property == null))) &&
                (((this.value != null) && (this.value.equals((((AdType) obj).value)))) ||
                        ((this.value == null) && (((AdType) obj).value == null)));
    }

    @Override
    public int hashCode() {
        // Combines the same three fields as equals with the usual 31 multiplier, using 0 for null,
        // so equal objects hash alike.
        int result = (name != null) ? name.hashCode() : 0;
        result = 31 * result + ((property != null) ? property.hashCode() : 0);
        result = 31 * result + ((value != null) ? value.hashCode() : 0);
        return result;
    }
}
