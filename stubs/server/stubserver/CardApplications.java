/*
 * Card applications of the backend stand-in (see StubServer): uploaded photos (stored, served at
 * the URL the upload answers), the aged/army card annual review (validity by card number from the
 * seed file, submissions per user with their status) and new IC card applications with their
 * deposit orders (Cards orders: unpaid until a test's own call to Cards.pay() pays them).
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class CardApplications {
    private final StubServer server;
    /** Uploaded files by the URL the upload answered. */
    public final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    /** Aged/army card review submissions, oldest first; each names its user under "userId". */
    public final List<Map<String, Object>> reviews = new CopyOnWriteArrayList<>();
    /** New IC card applications with their orders, oldest first. */
    public final List<Map<String, Object>> newCards = new CopyOnWriteArrayList<>();
    private int nextId = 1;

    CardApplications(StubServer server) {
        this.server = server;
    }

    static void register(StubServer server) {
        CardApplications area = server.applications;
        server.on("app/upload/uploadFileAndroid.do", area::upload);
        server.on("app/agedManCard/queryValidity.do", area::validity);
        server.on("app/agedManCard/new_submit.do", req -> area.submitReview(req, "老年卡"));
        server.on("app/supportArmyCard/new_submit.do", req -> area.submitReview(req, "拥军卡"));
        server.on("app/agedManCard/queryProgress.do", req -> area.list(req, area.reviews));
        server.on("app/newCard/query_newCardData.do", area::newCardData);
        server.on("app/newCard/makeOrder.do", req -> area.order(req, false));
        server.on("app/newCard/wxPay.do", req -> area.order(req, true));
        server.on("app/newCard/queryProgress.do", req -> area.list(req, area.newCards));
    }

    private Object upload(Req req) {
        req.user(req.get("code"));
        byte[] file = req.files.isEmpty() ? null : req.files.values().iterator().next();
        if (file == null || file.length == 0) {
            return StubServer.fail("没有收到文件");
        }
        String path = "app/upload/files/" + UUID.randomUUID() + ".jpg";
        server.on(path, r -> new Reply(200, "image/jpeg", file));
        uploads.put(server.baseUrl() + path, file);
        return StubServer.ok(server.baseUrl() + path);
    }

    private Object validity(Req req) {
        req.user(req.get("code"));
        for (JsonElement element : server.seed.getAsJsonArray("agedCards")) {
            JsonObject card = element.getAsJsonObject();
            if (card.get("cardNo").getAsString().equals(req.get("cardNo"))) {
                int days = card.get("daysLeft").getAsInt();
                Map<String, Object> obj = new LinkedHashMap<>();
                obj.put("days", days);
                obj.put("expireDate", LocalDate.now().plusDays(days).toString());
                return StubServer.ok(obj);
            }
        }
        return StubServer.fail("未查询到该卡信息");
    }

    private Object submitReview(Req req, String cardType) throws Exception {
        JsonObject data = req.data();
        Accounts.User user = req.user(StubServer.text(data, "code"));
        if (!uploaded(data, "idCardFront") || !uploaded(data, "idCardBack") || !uploaded(data, "faceData")) {
            return StubServer.fail("请上传身份证正反面及人脸照片");
        }
        Map<String, Object> review = addReview(user.id, StubServer.text(data, "name"), StubServer.text(data, "cardNo"), cardType);
        review.put("idNo", StubServer.text(data, "idNo"));
        review.put("expireDate", StubServer.text(data, "expireDate"));
        Map<String, Object> reply = StubServer.ok(review.get("id"));
        reply.put("msg", "提交成功，请等待审核结果");
        return reply;
    }

    /** Stores a review submission of a user, status "0" (submitted). */
    public synchronized Map<String, Object> addReview(int userId, String name, String cardNo, String cardType) {
        Map<String, Object> review = record(userId, name);
        review.put("cardNum", cardNo);
        review.put("cardType", cardType);
        reviews.add(review);
        return review;
    }

    private Object newCardData(Req req) {
        req.user(req.get("code"));
        return StubServer.ok(server.seed.getAsJsonObject("newCard"));
    }

    private Object order(Req req, boolean weChat) throws Exception {
        JsonObject data = req.data();
        Accounts.User user = req.user(StubServer.text(data, "code"));
        if (!uploaded(data, "idCardFront") || !uploaded(data, "idCardBack")) {
            return StubServer.fail("请上传身份证正反面照片");
        }
        if ("老年卡".equals(StubServer.text(data, "cardType")) && !uploaded(data, "faceData")) {
            return StubServer.fail("办理老年卡时，证件照为必填项");
        }
        for (String field : new String[] {"name", "idno", "phone", "cardType", "address"}) {
            if (StubServer.text(data, field).isEmpty()) {
                return StubServer.fail("请填写完整的申请信息");
            }
        }
        Map<String, Object> application = record(user.id, StubServer.text(data, "name"));
        application.put("payFlag", "0");
        for (String field : new String[] {"idno", "phone", "address", "userAddress", "cardType", "deposit", "idCardFront",
                "idCardBack", "faceData"}) {
            application.put(field, StubServer.text(data, field));
        }
        synchronized (server.cards) {
            Map<String, Object> reply = server.cards.order(weChat ? "0" : "1", StubServer.text(data, "deposit"),
                    paid -> application.put("payFlag", "1"));
            application.put("orderNo", server.cards.lastOrder().orderNo);
            newCards.add(application);
            return reply;
        }
    }

    private Object list(Req req, List<Map<String, Object>> records) {
        Accounts.User user = req.user(req.get("code"));
        List<Map<String, Object>> mine = new ArrayList<>();
        for (Map<String, Object> record : records) {
            if (record.get("userId").equals(user.id)) {
                mine.add(0, record);
            }
        }
        return StubServer.ok(StubServer.page(mine, req.get("page"), req.get("rows")));
    }

    private synchronized Map<String, Object> record(int userId, String name) {
        Map<String, Object> record = new ConcurrentHashMap<>();
        record.put("id", String.valueOf(nextId++));
        record.put("userId", userId);
        record.put("name", name);
        record.put("createTime", System.currentTimeMillis());
        record.put("status", "0");
        record.put("statusTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        return record;
    }

    private boolean uploaded(JsonObject data, String field) {
        return uploads.containsKey(StubServer.text(data, field));
    }
}
