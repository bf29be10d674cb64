package com.obvalin.listener;

import android.view.View;

import com.obvalin.model.CustomField;
import com.obvalin.model.ImageListItem;
import com.obvalin.model.Task;

import java.util.ArrayList;

/**
 * The task screen that hosts the custom-field views: it holds the task they edit, learns which
 * field is active, counts the uploads still running, and takes over the screen-level actions
 * (captions, barcode scanning, deletions, stopping the audio player, a deleted task).
 * A Java getter, so callers may read it as currentTask or getCurrentTask().
 */
public interface CustomViewListener {
    Task getCurrentTask();

    void setCustomFieldPosition(CustomField customFieldViewPosition);

    void setBarcodeRequestCode(int barcodeRequestCode);

    void setBarcodeView(View view);

    void increaseHitCount(String message, String uniqueId, int fieldType);

    void decreaseHitCount(String uniqueId);

    void openAddCaptionsActivity(ArrayList<ImageListItem> imageListItems, int requestCode);

    void deleteCustomFieldImage(int position);

    void deleteCustomFieldDocument(int position);

    void scanBarcodePopup(String message);

    void stopPlayer();

    void onTaskDeleted(String message);
}
