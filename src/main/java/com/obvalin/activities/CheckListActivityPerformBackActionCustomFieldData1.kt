/*
 * Gson type token with a nullable list and nullable items, used when performBackAction serializes
 * the checklist.
 */
package com.obvalin.activities

import com.google.gson.reflect.TypeToken
import com.obvalin.model.CustomFieldCheckListItem

import java.util.ArrayList

internal class CheckListActivityPerformBackActionCustomFieldData1 : TypeToken<ArrayList<CustomFieldCheckListItem?>?>()
