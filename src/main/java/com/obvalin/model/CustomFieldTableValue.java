package com.obvalin.model;

/**
 * The value of a location cell of a table custom field: the address text and its coordinates.
 */
public class CustomFieldTableValue {

    private final String add;
    private final Object lat;
    private final Object lng;

    public CustomFieldTableValue(String add, Object lat, Object lng) {
        this.add = add;
        this.lat = lat;
        this.lng = lng;
    }

    public String getAdd() {
        return add;
    }

    public Object getLat() {
        return lat;
    }

    public Object getLng() {
        return lng;
    }
}
