package com.obvalin.listener;

/**
 * Hears how a file upload (AppManager.updateImage) ended: the stored file's URL, or why it failed.
 */
public interface AWSUploadListener {
    void onUploaded(String url);

    void onError(String error);
}
