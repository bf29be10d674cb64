package com.obvalin.listener;

/**
 * A screen that shows why a login was refused (LoginDataParser tells it the code and message).
 */
public interface OnLoginFailedListener {
    void onLoginFailed(int error, String message);
}
