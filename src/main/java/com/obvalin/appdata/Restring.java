/*
 * Finds a string resource's translation by the resource's entry name, in a map parsed from JSON
 * that Prefs keeps per language; a missing or empty entry falls back to the resource text. The
 * parsed map is cached together with its JSON and reparsed only when the stored JSON changes.
 */
package com.obvalin.appdata;

import android.content.Context;

import androidx.annotation.StringRes;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obvalin.BuildConfig;
import com.obvalin.utility.Prefs;

import java.util.Collections;
import java.util.Map;

/**
 * The app's texts: the server's translation of a string resource (kept per language by
 * AppManager.setLanguageStrings, under the resource's name) for the agent's language, else the
 * resource itself.
 */
public class Restring {
    static final String LANGUAGE = "obvalin_language";
    static final String STRINGS = "obvalin_language_strings_";

    private static String loadedJson;
    private static Map<String, String> loadedStrings = Collections.emptyMap();

    public static String getString(Context context, @StringRes int resourceId) {
        // R.string.ok_text, for example, is looked up under "ok_text".
        String translation = getStrings(context).get(context.getResources().getResourceEntryName(resourceId));
        return translation == null || translation.isEmpty() ? context.getString(resourceId) : translation;
    }

    private static synchronized Map<String, String> getStrings(Context context) {
        Prefs prefs = Prefs.with(context);
        // With language "fr" the key read is "obvalin_language_strings_fr". With no JSON saved,
        // every lookup falls back to resources.
        String json = prefs.getString(STRINGS + prefs.getString(LANGUAGE, BuildConfig.APPLICATION_LANGUAGE), null);
        if (json == null) return Collections.emptyMap();
        if (!json.equals(loadedJson)) {
            loadedStrings = new Gson().fromJson(json, new TypeToken<Map<String, String>>() {}.getType());
            loadedJson = json;
        }
        return loadedStrings;
    }
}
