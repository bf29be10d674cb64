package com.obvalin.listener;

/**
 * Hears a tap on a row of a task-status list: the row and the status it stands for.
 */
public interface OnListItemClickListener {
    void onListItemSelected(int clickedPosition, int selectedStatus);
}
