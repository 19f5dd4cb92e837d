/*
 * Stand-in for the dtchuxing bus-code SDK's manager (see BusCodeView): takes the real name a user
 * hands to the vendor when name, ID number, token and user are all given.
 */
package com.dtchuxing.buscode.sdk.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.dtchuxing.buscode.sdk.code.GetBusCodeResult;
import com.dtchuxing.buscode.sdk.config.BusCodeConfigBuilder;

public class AuthBusCodeManager {
    public interface OnGetBusCodeResultListener {
        void onSucess(String cardNo);

        void onButtonClick(GetBusCodeResult result, String cardNo);

        void onFailure(GetBusCodeResult result, String cardNo);
    }

    public interface OnSetRealMessageResultListener {
        void onSucess(String param);

        void onFailure(GetBusCodeResult result);
    }

    private static final AuthBusCodeManager INSTANCE = new AuthBusCodeManager();

    public static AuthBusCodeManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context, BusCodeConfigBuilder config) {
    }

    /** Takes the user's real name and AES-encrypted ID number (Base64); answers on the main thread. */
    public void setAuthMessage(String realName, String idNumber, String token, String userId,
                               OnSetRealMessageResultListener listener) {
        boolean complete = !TextUtils.isEmpty(realName) && !TextUtils.isEmpty(idNumber) && !TextUtils.isEmpty(token)
                && !TextUtils.isEmpty(userId);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (complete) {
                listener.onSucess(userId);
            } else {
                listener.onFailure(new GetBusCodeResult("10005", "实名信息不完整"));
            }
        });
    }
}
