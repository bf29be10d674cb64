package com.obvalin.listener;

import com.obvalin.retrofit2.CommonParams;

/**
 * Gets the request parameters back once Dependencies.getAdvertisingIDWithParam has added the
 * device's advertising id to them.
 */
public interface AdvertisingIDListener {
    void onSuccess(CommonParams.Builder builder);
}
