package ru.melsatix.android.model;

import java.util.LinkedHashMap;

public class ContactFormField extends SimpleFormField {
    public static final String JSON_FIELD_NAME_FORAUTH = "forAuth";

    public ContactFormField(Boolean forAuthBoolean, String aName, String aProperty, boolean aRequired, String aType, String aDefaultValue, String aContentType, String[] aHints, String aMeasureUnit, LinkedHashMap<String, String> validValuesList) {
        super(aName, aProperty, aRequired, aType, aDefaultValue, aContentType, aHints, aMeasureUnit, validValuesList);
        forAuth = Boolean.TRUE.equals(forAuthBoolean);
    }

    public boolean forAuth = false;
}
