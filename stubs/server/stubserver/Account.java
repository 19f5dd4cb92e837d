/*
 * Account endpoints of the backend stand-in (see StubServer): registration, head photo, profile
 * and password changes, account cancellation, the user's recharge orders, notifications and the
 * newest-version check. The "a/sys/user" calls name their user by the ";JSESSIONID=" value,
 * which is the login code.
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class Account {
    static void register(StubServer server) {
        Accounts accounts = server.accounts;
        server.on("a/sys/register/appRegister", req -> accounts.register(req.get("phone"), req.get("name"),
                req.get("loginName"), req.get("password")) == null ? StubServer.fail("该手机号已注册")
                : StubServer.reply(true, "注册成功", "0"));
        server.on("a/sys/user/appUploadHeadPhoto", req -> {
            Accounts.User user = req.user(req.session);
            byte[] photo = req.files.get("file");
            if (photo == null) {
                return StubServer.fail("没有收到图片");
            }
            String path = "app/photos/" + user.id + "_" + System.nanoTime() + ".jpg";
            server.on(path, r -> new Reply(200, "image/jpeg", photo));
            user.photo = server.baseUrl() + path;
            Map<String, Object> reply = StubServer.reply(true, "上传成功", "0");
            reply.put("body", Map.of("photoUrl", user.photo));
            return reply;
        });
        server.on("a/sys/user/infoEdit", req -> {
            Accounts.User user = req.user(req.session);
            if (req.get("phone") != null && !accounts.changePhone(user, req.get("phone"))) {
                return StubServer.fail("该手机号已被使用");
            } else if (req.get("email") != null) {
                user.email = req.get("email");
            }
            return StubServer.reply(true, "修改成功", "0");
        });
        server.on("a/sys/user/appModifyPwd", req -> {
            Accounts.User user = req.user(req.session);
            if (!String.valueOf(user.id).equals(req.get("userId"))) {
                return StubServer.expired();
            } else if (!req.get("oldPassword").equals(user.password)) {
                return StubServer.fail("旧密码错误");
            }
            user.password = req.get("newPassword");
            return StubServer.reply(true, "密码修改成功", "0");
        });
        server.on("app/login/cancelAccount.do", req -> {
            Accounts.User user = req.user(req.data().get("code").getAsString());
            accounts.delete(user);
            return StubServer.reply(true, "账号已注销", "0");
        });
        server.on("app/order/getOrderList.do", req -> {
            return StubServer.ok(StubServer.page(req.user(req.get("code")).orders, req.get("page"), req.get("rows")));
        });
        server.on("a/oa/oaNotify/appGetList", req -> {
            List<JsonElement> notices = new ArrayList<>();
            if (accounts.byId(req.get("currentUser.id")) != null) {
                server.seed.getAsJsonArray("oaNotifies").forEach(notices::add);
            }
            return StubServer.page(notices, req.get("pageNo"), req.get("pageSize"));
        });
        server.on("a/oa/oaNotify/appViewOa", req -> {
            Accounts.User user = accounts.byId(req.get("userId"));
            if (user == null) {
                return StubServer.fail("用户不存在");
            }
            user.read.add(req.get("oaId"));
            return StubServer.reply(true, "已读", "0");
        });
        server.on("app/version/latest.do", req -> {
            JsonObject version = server.seed.getAsJsonObject("version").deepCopy();
            version.addProperty("downloadUrl", server.baseUrl() + version.get("downloadPath").getAsString());
            return StubServer.ok(version);
        });
    }
}
