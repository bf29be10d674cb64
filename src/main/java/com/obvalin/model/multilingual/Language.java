package com.obvalin.model.multilingual;

import com.google.gson.annotations.SerializedName;

/**
 * A language the app can be shown in: its code, English name and own name.
 */
public class Language {

    private String code;
    private String name;
    @SerializedName("local_name")
    private String localName;

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getLocalName() {
        return localName;
    }
}
