/*
 * Gives Gson the generic list type needed to parse string arrays.
 */
package com.obvalin.customview

import com.google.gson.reflect.TypeToken

class CustomFieldAudioViewRenderClosure : TypeToken<ArrayList<String>>()
