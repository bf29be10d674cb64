package com.obvalin.listener;

/**
 * Hears a list of radio buttons: the checked row and its text, or the list being cancelled.
 */
public interface OnItemCheckedListener {
    void onItemChecked(int checkedItemPosition, String checkedItemText);

    void onCancel();
}
