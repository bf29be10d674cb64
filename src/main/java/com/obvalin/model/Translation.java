package com.obvalin.model;

import java.util.HashMap;

/**
 * The app's strings in one language (getTranslations): string name to text.
 */
public class Translation extends HashMap<String, String> {
}
