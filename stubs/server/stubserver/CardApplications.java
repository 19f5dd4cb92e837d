/*
 * Card applications of the backend stand-in (see StubServer): uploaded photos (stored, served at
 * the URL the upload answers), the aged/army card annual review (validity by card number from the
 * seed file, submissions per user with their status) and new IC card applications with their
 * deposit orders. An order stays unpaid unless a test's own call to markPaid pays it.
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class CardApplications {
    private static final Map<StubServer, CardApplications> BY_SERVER = Collections.synchronizedMap(new WeakHashMap<>());

    private final StubServer server;
    /** Uploaded files by the URL the upload answered. */
    public final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    /** Aged/army card review submissions, oldest first; each names its user under "userId". */
    public final List<Map<String, Object>> reviews = new CopyOnWriteArrayList<>();
    /** New IC card applications with their orders, oldest first. */
    public final List<Map<String, Object>> newCards = new CopyOnWriteArrayList<>();
    private int nextId = 1;

    private CardApplications(StubServer server) {
        this.server = server;
    }

    /** The card applications of a running stand-in. */
    public static CardApplications of(StubServer server) {
        return BY_SERVER.get(server);
    }

    static void register(StubServer server) {
        CardApplications area = new CardApplications(server);
        BY_SERVER.put(server, area);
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
        if (server.accounts.byCode(req.get("code")) == null) {
            return StubServer.expired();
        }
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
        if (server.accounts.byCode(req.get("code")) == null) {
            return StubServer.expired();
        }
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
        Accounts.User user = server.accounts.byCode(News.string(data, "code"));
        if (user == null) {
            return StubServer.expired();
        }
        if (!uploaded(data, "idCardFront") || !uploaded(data, "idCardBack") || !uploaded(data, "faceData")) {
            return StubServer.fail("请上传身份证正反面及人脸照片");
        }
        Map<String, Object> review = addReview(user.id, News.string(data, "name"), News.string(data, "cardNo"), cardType);
        review.put("idNo", News.string(data, "idNo"));
        review.put("expireDate", News.string(data, "expireDate"));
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
        if (server.accounts.byCode(req.get("code")) == null) {
            return StubServer.expired();
        }
        return StubServer.ok(server.seed.getAsJsonObject("newCard"));
    }

    private synchronized Object order(Req req, boolean weChat) throws Exception {
        JsonObject data = req.data();
        Accounts.User user = server.accounts.byCode(News.string(data, "code"));
        if (user == null) {
            return StubServer.expired();
        }
        if (!uploaded(data, "idCardFront") || !uploaded(data, "idCardBack")) {
            return StubServer.fail("请上传身份证正反面照片");
        }
        if ("老年卡".equals(News.string(data, "cardType")) && !uploaded(data, "faceData")) {
            return StubServer.fail("办理老年卡时，证件照为必填项");
        }
        for (String field : new String[] {"name", "idno", "phone", "cardType", "address"}) {
            if (News.string(data, field).isEmpty()) {
                return StubServer.fail("请填写完整的申请信息");
            }
        }
        Map<String, Object> application = record(user.id, News.string(data, "name"));
        String orderNo = "NC" + System.currentTimeMillis() + application.get("id");
        application.put("orderNo", orderNo);
        application.put("payType", weChat ? "1" : "2");
        application.put("payFlag", "0");
        application.put("address", News.string(data, "address"));
        for (String field : new String[] {"idno", "phone", "userAddress", "cardType", "deposit", "idCardFront", "idCardBack", "faceData"}) {
            application.put(field, News.string(data, field));
        }
        newCards.add(application);
        if (!weChat) {
            return StubServer.ok("out_trade_no=" + orderNo + "&total_amount=" + News.string(data, "deposit") + "&subject=新卡办理押金");
        }
        Map<String, Object> prepay = new LinkedHashMap<>();
        prepay.put("partnerid", "stub-partner");
        prepay.put("prepayid", orderNo);
        prepay.put("package", "Sign=WXPay");
        prepay.put("noncestr", UUID.randomUUID().toString().replace("-", ""));
        prepay.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        prepay.put("sign", new BigInteger(1, MessageDigest.getInstance("MD5").digest(prepay.toString().getBytes("UTF-8"))).toString(16));
        return StubServer.ok(prepay);
    }

    /** Marks the order of a new-card application paid, as the payment service would. */
    public void markPaid(String orderNo) {
        for (Map<String, Object> application : newCards) {
            if (orderNo.equals(application.get("orderNo"))) {
                application.put("payFlag", "1");
            }
        }
    }

    private Object list(Req req, List<Map<String, Object>> records) {
        Accounts.User user = server.accounts.byCode(req.get("code"));
        if (user == null) {
            return StubServer.expired();
        }
        List<Map<String, Object>> mine = new ArrayList<>();
        for (Map<String, Object> record : records) {
            if (record.get("userId").equals(user.id)) {
                mine.add(0, record);
            }
        }
        return StubServer.ok(StubServer.page(mine, req.get("page"), req.get("rows")));
    }

    private Map<String, Object> record(int userId, String name) {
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
        return uploads.containsKey(News.string(data, field));
    }
}
