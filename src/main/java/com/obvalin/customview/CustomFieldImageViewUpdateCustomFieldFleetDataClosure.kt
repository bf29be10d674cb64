/*
 * Captures the type ArrayList<String> so Gson can deserialize a string list.
 */
package com.obvalin.customview

import com.google.gson.reflect.TypeToken

import java.util.ArrayList

class CustomFieldImageViewUpdateCustomFieldFleetDataClosure internal constructor() : TypeToken<ArrayList<String>>()
