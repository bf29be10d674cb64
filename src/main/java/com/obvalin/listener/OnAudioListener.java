package com.obvalin.listener;

/**
 * Hears AudioPlayer: the recording's download started, the player started, and whether the app
 * was still in front when the file was ready.
 */
public interface OnAudioListener {
    void onStartListener();

    void onMediaPlayerStarted();

    void onStatusListener(boolean hasFocus);
}
