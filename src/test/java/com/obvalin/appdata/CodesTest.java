package com.obvalin.appdata;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CodesTest {

    @Test
    public void statusCodeGetMapsTheServerCodesAndFallsBackToNone() {
        assertEquals(Codes.StatusCode.ACTION_COMPLETE, Codes.StatusCode.get(200));
        assertEquals(Codes.StatusCode.SHOW_ERROR_MESSAGE, Codes.StatusCode.get(201));
        assertEquals(Codes.StatusCode.BILLING_PLAN_EXPIRED, Codes.StatusCode.get(401));
        assertEquals(Codes.StatusCode.TASK_DELETED, Codes.StatusCode.get(501));
        // 101 stands for both the invalid token and the expired session: the first one is taken
        assertEquals(Codes.StatusCode.INVALID_ACCESS_TOKEN, Codes.StatusCode.get(101));
        assertEquals(Codes.StatusCode.NONE, Codes.StatusCode.get(999));
    }
}
