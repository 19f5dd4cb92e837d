/* SMS login, login codes and the user's identity of the backend stand-in (see StubServer). */
package stubserver;

import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

class Login {
    static void register(StubServer server) {
        Accounts accounts = server.accounts;
        server.on("app/login/getSmsLoginCode.do", req -> {
            String phone = req.get("phone");
            if (phone == null || phone.trim().isEmpty()) {
                return StubServer.fail("请输入手机号");
            }
            accounts.sendSms(phone.trim());
            return StubServer.ok(null);
        });
        server.on("app/login/appLogin.do", req -> {
            JsonObject data = req.data();
            String phone = data.get("phone").getAsString().trim();
            if (!accounts.checkSms(phone, data.get("smsCode").getAsString().trim())) {
                return StubServer.fail("验证码错误");
            }
            Accounts.User user = accounts.login(phone);
            Map<String, Object> obj = new LinkedHashMap<>();
            obj.put("code", user.code);
            obj.put("userid", user.id);
            obj.putAll(user.profile());
            return StubServer.ok(obj);
        });
        server.on("app/login/updateToken.do", req -> {
            Accounts.User user = req.user(req.data().get("code").getAsString());
            Map<String, Object> obj = new LinkedHashMap<>();
            obj.put("code", accounts.login(user.phone).code);
            return StubServer.ok(obj);
        });
        server.on("app/login/loginout.do", req -> {
            Accounts.User user = req.user(req.data().get("code").getAsString());
            user.code = null;
            return StubServer.ok(null);
        });
    }
}
