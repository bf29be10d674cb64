package com.obvalin.listener;

/**
 * Hears RecordView: recording started, was cancelled, finished after the given milliseconds, or
 * was let go within a second.
 */
public interface OnRecordListener {
    void onStart();

    void onCancel();

    void onFinish(long recordTime);

    void onLessThanSecond();
}
