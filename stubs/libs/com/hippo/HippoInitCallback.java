// Stand-in for the Hippo chat SDK's HippoInitCallback (com.hippochat:hippo, not served here).
package com.hippo;

public interface HippoInitCallback {
    void onPutUserResponse();

    void hasData();

    void onErrorResponse();
}
