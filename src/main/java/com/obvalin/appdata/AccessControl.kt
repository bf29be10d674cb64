/*
 * Answers permission questions by reading a rule definition from a map keyed by integer action
 * type: key 1 for task rules, 2 for agent rules and 7 for schedule rules. Every check calls the
 * shared lookup again and then reads one flag from the rule it gets back. When no rule is found,
 * six checks return false, two fall back to the fleet info held by AppManager, and the
 * schedule-update check returns a default supplied by the caller.
 */
package com.obvalin.appdata

import android.content.Context
import com.obvalin.model.userdata.RuleDefinition

object AccessControl {
	private  fun getTaskRules(context: Context): RuleDefinition? {
		return getAccessControlRules(context, 1)
	}

	 fun getAgentRules(context: Context): RuleDefinition? {
		return getAccessControlRules(context, 2)
	}

	 private fun getScheduleRules(context: Context): RuleDefinition? {
		return getAccessControlRules(context, 7)
	}

	 /**
	  * Returns the rule stored under the given key, or null when the dependencies or their
	  * action-type map are absent. Every check below goes through this lookup.
	  */
	 private fun getAccessControlRules(context: Context, ActionType: Int): RuleDefinition? {
		val ruleDefinationLocal = Dependencies.getActionType(context)
		if (ruleDefinationLocal?.mapActionType != null) {
			return ruleDefinationLocal.mapActionType!![ActionType]
		}
		return null
	}

	/**
	 * With no task rule, creation falls back to the fleet info's create-task flag, and is false if
	 * fleet info is null too.
	 */
	@JvmStatic
	fun isCreateTask(context: Context): Boolean {
		val isCreateTask: Boolean
		val accessRules=getTaskRules(context)
		isCreateTask = if (null!=accessRules) {
			accessRules.isCreate
		} else {
			AppManager.getInstance().fleetInfo != null && AppManager.getInstance().fleetInfo!!.isCreateTaskEnable
		}
		return isCreateTask
	}
	@JvmStatic
	fun isUpdateTask(context: Context): Boolean {
		 val accessRules = getTaskRules(context)
		 // Unlike creation, a missing task rule means no permission here, with no fleet fallback.
		 return accessRules?.isUpdate ?: false
	 }
	 fun isUpdateCustomField(context: Context): Boolean {
		 val accessRules = getTaskRules(context)
		 return accessRules?.isUpdateCustomField ?: false
	 }
	 fun isUpdateProfilePic(context: Context): Boolean {
		val accessRules = getAgentRules(context)
		return accessRules?.isUpdateProfilePic ?: false
	}
	fun isUpdateProfileData(context: Context): Boolean {
		val accessRules = getAgentRules(context)
		return accessRules?.isUpdate ?: false
	}
	/**
	 * With no schedule rule, reading falls back to the fleet info's view-schedule flag, and is
	 * false if fleet info is null.
	 */
	@JvmStatic
	fun isReadSchedule(context: Context): Boolean {
		 val isReadSchedule: Boolean
		 val accessRules = getScheduleRules(context)
		if (accessRules != null) {
			 isReadSchedule = accessRules.isRead
		} else {
			 isReadSchedule = AppManager.getInstance().fleetInfo != null  && AppManager.getInstance().fleetInfo!!.isViewSchedule
		}
		return isReadSchedule
	}
	 /**
	  * For example, isUpdateSchedule(context, true) returns true when no rule exists under key 7.
	  */
	 fun isUpdateSchedule(context: Context, defaultValue: Boolean): Boolean {
		 val accessRules = getScheduleRules(context)
		 return accessRules?.isUpdate ?: defaultValue
	 }
	@JvmStatic
	 fun isChangeJobStatus(context: Context): Boolean {
		 // Job status changes are governed by the task rule under key 1, not by a rule of their
		 // own.
		 val accessRules = getTaskRules(context)
		 return accessRules?.isChangeJobStatus ?: false
	 }
	 fun isCreateUnassignedTask(context: Context): Boolean {
		 val accessRules = getTaskRules(context)
		 return accessRules?.issCreateUnassignedTask ?: false
	 }
}
