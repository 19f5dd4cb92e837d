/*
 * Real-name verification and third-party accounts of the backend stand-in (see StubServer): the SMS
 * code for verification, the verification itself, the identity it stores, and the Alipay / WeChat
 * account of a user (the stand-in's own ids, derived from the user).
 */
package stubserver;

import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

class Identity {
    static void register(StubServer server) {
        Accounts accounts = server.accounts;
        server.on("app/login/getSmsAuthCode.do", req -> {
            Accounts.User user = req.user(req.get("code"));
            accounts.sendSms(user.phone);
            return StubServer.ok(null);
        });
        server.on("app/login/authentication.do", req -> {
            JsonObject data = req.data();
            Accounts.User user = req.user(StubServer.text(data, "code"));
            if (!accounts.checkSms(user.phone, StubServer.text(data, "smsCode"))) {
                return StubServer.fail("验证码错误");
            }
            user.name = StubServer.text(data, "name");
            user.idNumber = StubServer.text(data, "idNo");
            return StubServer.ok(null);
        });
        server.on("app/login/getUserIdentity.do", req -> {
            Accounts.User user = req.user(req.get("code"));
            Map<String, Object> identity = new LinkedHashMap<>();
            identity.put("name", user.name);
            identity.put("idNumber", user.idNumber);
            identity.put("photoUrl", user.photo);
            return StubServer.ok(identity);
        });
        server.on("app/login/getAliAuth.do", req -> {
            Accounts.User user = req.user(req.get("code"));
            return StubServer.ok("apiname=com.alipay.account.auth&method=alipay.open.auth.sdk.code.get"
                    + "&scope=kuaijie&target_id=" + user.id);
        });
        server.on("app/login/getAliUserInfo.do", req -> account(accounts, req, "userId", "2088%012d"));
        server.on("app/login/getWxUserInfo.do", req -> account(accounts, req, "openid", "wx-openid-%08d"));
    }

    /** Exchanges an authorisation code (a plain token) for the user's account id on the other service. */
    private static Object account(Accounts accounts, Req req, String field, String format) {
        Accounts.User user = req.user(req.get("code"));
        String authCode = req.get("auth_code");
        if (authCode == null || !authCode.matches("\\w+") || "null".equals(authCode)) {
            return StubServer.fail("授权码无效");
        }
        Map<String, Object> account = new LinkedHashMap<>();
        account.put(field, String.format(format, user.id));
        return StubServer.ok(account);
    }
}
