package com.obvalin.model.offlinedatabase;

import io.realm.RealmObject;

/**
 * Status records of an offline task, found and removed by {@code taskId} when the task is synced
 * or the agent logs out.
 */
public class RealmTaskStatuses extends RealmObject {

    private String taskId;
}
