/*
 * Gson type token for a checklist item list, used when parsing non-empty fleet_data.
 */
package com.obvalin.activities

import com.google.gson.reflect.TypeToken
import com.obvalin.model.CustomFieldCheckListItem

import java.util.ArrayList

internal class CheckListActivityGetChecklist3 : TypeToken<ArrayList<CustomFieldCheckListItem>>()
