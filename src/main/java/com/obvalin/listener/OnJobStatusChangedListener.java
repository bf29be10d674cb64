package com.obvalin.listener;

import com.obvalin.model.NewTask;

/**
 * Hears the accept and decline buttons of a freelancer task row.
 */
public interface OnJobStatusChangedListener {
    void changeJobStatus(boolean isAccept, NewTask task, int position);
}
