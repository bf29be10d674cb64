package com.obvalin.model;

import android.content.Context;

/**
 * A barcode of the task detail screen, new or read back from the task history ("barcode_added").
 * It is kept like a note: the barcode text is the note.
 */
public class AddBarcodeItem extends AddNoteItem {

    public AddBarcodeItem(String barcode) {
        super(barcode);
    }

    public AddBarcodeItem(TaskHistory taskHistory, Context context) {
        super(taskHistory, context);
    }

    @Override
    public TaskHistory toTaskHistory() {
        return new TaskHistory(getId(), "barcode_added", getNote());
    }
}
