package com.obvalin.listener;

import com.obvalin.model.Task;

/**
 * Hears the result of a task's OTP check.
 */
public interface OtpListener {
    void onOtpSuccess(Task task);

    void onOtpFailure();
}
