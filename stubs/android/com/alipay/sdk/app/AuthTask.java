/*
 * Stand-in for Alipay's AuthTask (a sign-in service: not rebuilt). It answers every authorisation
 * as not authorised (resultStatus "6001", cancelled), unless a test's own call to nextAnswer sets
 * the answer of the next one; an authorised answer carries a fresh auth code.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class AuthTask {
    private static String nextStatus;

    public AuthTask(Activity activity) {
    }

    /** For tests: the resultStatus of the next authorisation only ("9000" = authorised). */
    public static synchronized void nextAnswer(String resultStatus) {
        nextStatus = resultStatus;
    }

    private static synchronized String takeStatus() {
        String status = nextStatus == null ? "6001" : nextStatus;
        nextStatus = null;
        return status;
    }

    public Map<String, String> authV2(String authInfo, boolean isShowLoading) {
        Map<String, String> result = new HashMap<>();
        String status = takeStatus();
        result.put("resultStatus", status);
        if ("9000".equals(status)) {
            result.put("memo", "处理成功");
            result.put("result", "success=true&result_code=200&auth_code=" + UUID.randomUUID().toString().replace("-", ""));
        } else {
            result.put("memo", "用户取消");
            result.put("result", "");
        }
        return result;
    }
}
