/*
 * Captures the type ArrayList<String> so Gson can deserialize a string list.
 */
package com.obvalin.customview

import com.google.gson.reflect.TypeToken

class CustomFieldImageViewRenderClosure internal constructor() : TypeToken<java.util.ArrayList<String>>()
