package com.obvalin.listener;

import java.io.File;

/**
 * Hears DownloadHelper: the download started, finished into a file, or failed.
 */
public interface OnDownloadListener {
    void onDownloadStartListener();

    void onDownloadComplete(File outputFile);

    void onDownloadFailed();
}
