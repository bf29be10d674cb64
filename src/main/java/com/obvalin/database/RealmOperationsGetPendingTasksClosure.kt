/*
 * Gives Gson the full ArrayList<Task> type for deserializing task lists.
 */
package com.obvalin.database

import com.google.gson.reflect.TypeToken
import com.obvalin.model.Task

import java.util.ArrayList

class RealmOperationsGetPendingTasksClosure internal constructor() : TypeToken<ArrayList<Task>>()
