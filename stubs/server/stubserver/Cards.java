/*
 * Cards and payment orders of the backend stand-in (see StubServer): the ride-code card of each
 * user at the card service (yktService, signed JSON requests), its balance, rides and recharges;
 * recharge orders, which stay unpaid until a test's own call to pay() marks them paid (the payment
 * provider's notice); and the card refund (退卡), which leaves the card refunding.
 */
package stubserver;

import static stubserver.StubServer.text;

import com.fenlazo.encryptionutil.SignUtil;
import com.google.gson.JsonObject;

import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Hex;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import config.ApiConfig;

public class Cards {
    /** What a ride costs; a card holding less cannot show its code. */
    public static final BigDecimal FARE = new BigDecimal("2.00");

    public static class Card {
        public final String cardNo;
        public String name;
        public BigDecimal balance = BigDecimal.ZERO.setScale(2);
        /** "normal", or "refunding" after a refund request. */
        public String state = "normal";
        public final List<Map<String, Object>> rides = new ArrayList<>();
        public final List<Map<String, Object>> recharges = new ArrayList<>();

        public Card(String cardNo) {
            this.cardNo = cardNo;
        }
    }

    public static class Order {
        public final String orderNo = "NO" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        public final String payType;
        public final BigDecimal amount;
        public boolean paid;
        final Consumer<Order> onPaid;

        Order(String payType, BigDecimal amount, Consumer<Order> onPaid) {
            this.payType = payType;
            this.amount = amount;
            this.onPaid = onPaid;
        }
    }

    /** The card service's own settings: the issuer it serves and its keys. */
    final String issuer = ApiConfig.issuer;
    final String signKey = ApiConfig.signKey;
    final String idKey = ApiConfig.idKey;
    /** Ride-code cards at the card service, by card number. */
    public final Map<String, Card> hengyu = new LinkedHashMap<>();
    public final List<Order> orders = new ArrayList<>();
    public final AllInOne allInOne = new AllInOne();
    public final ICCard icCards = new ICCard();
    public final BusCode busCode = new BusCode();

    /** The last order created, for a test to pay. */
    public synchronized Order lastOrder() {
        return orders.isEmpty() ? null : orders.get(orders.size() - 1);
    }

    /** The payment provider's notice that an order is paid: a test's own call. */
    public synchronized void pay(Order order) {
        if (!order.paid) {
            order.paid = true;
            order.onPaid.accept(order);
        }
    }

    /** A ride taken with a card: the fare leaves the balance. */
    public synchronized void ride(Card card, String line, BigDecimal fare) {
        card.balance = card.balance.subtract(fare);
        card.rides.add(record("lineid", line, fare));
    }

    static Map<String, Object> record(String labelName, String label, BigDecimal amount) {
        Map<String, Object> record = new LinkedHashMap<>();
        record.put(labelName, label);
        record.put("datetime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        record.put("payment", amount.toPlainString());
        return record;
    }

    /** Creates an unpaid order; the reply carries what the payment app needs (Alipay: text; WeChat: fields). */
    synchronized Map<String, Object> order(String payType, String price, Consumer<Order> onPaid) {
        Order order = new Order(payType, new BigDecimal(price).setScale(2), onPaid);
        orders.add(order);
        if ("1".equals(payType)) {
            return StubServer.ok("app_id=stub&out_trade_no=" + order.orderNo + "&total_amount="
                    + order.amount.toPlainString() + "&subject=recharge");
        }
        Map<String, Object> prepay = new LinkedHashMap<>();
        prepay.put("partnerid", "stub-partner");
        prepay.put("prepayid", order.orderNo);
        prepay.put("package", "Sign=WXPay");
        prepay.put("noncestr", UUID.randomUUID().toString().replace("-", ""));
        prepay.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        prepay.put("sign", SignUtil.sign(signKey, Hex.toHexString(order.orderNo.getBytes(StandardCharsets.UTF_8))));
        return StubServer.ok(prepay);
    }

    static void register(StubServer server) {
        AllInOne.register(server);
        ICCard.register(server);
        BusCode.register(server);
        Cards cards = server.cards;
        // the card service: JSON bodies signed over issuer, timestamp and cardno (+ idno, ptype)
        cardService(server, "yktService/qrQRCode/v1", (body, card) -> {
            if (card == null) {
                return ykt("0002", "未开卡");
            }
            if ("refunding".equals(card.state)) {
                return ykt("000D", "退卡中");
            }
            if (card.balance.compareTo(FARE) < 0) {
                return ykt("0008", "余额不足");
            }
            Map<String, Object> reply = ykt("0000", "成功");
            reply.put("qrcode", "v1&" + card.cardNo + System.currentTimeMillis() / 1000
                    + UUID.randomUUID().toString().replace("-", ""));
            return reply;
        });
        cardService(server, "yktService/qrRegister/v1", (body, card) -> {
            if (card != null) {
                return ykt("0002", "已开卡");
            }
            card = new Card(text(body, "cardno"));
            card.name = text(body, "name");
            synchronized (cards) {
                cards.hengyu.put(card.cardNo, card);
            }
            return ykt("0000", "开卡成功");
        });
        cardService(server, "yktService/qrBalance/v1", (body, card) -> {
            if (card == null) {
                return ykt("0002", "未开卡");
            }
            Map<String, Object> reply = ykt("0000", "成功");
            reply.put("balance", card.balance.toPlainString());
            return reply;
        });
        cardService(server, "yktService/qrPayRecord/v1", (body, card) -> records(card, card == null ? null : card.rides));
        cardService(server, "yktService/qrRechargeRecord/v1",
                (body, card) -> records(card, card == null ? null : card.recharges));

        // the ride-code orders and refund of the app's own backend
        server.on("app/chengchema/chengchemaRechargeAmountList.do", req -> {
            req.user(req.get("code"));
            return StubServer.ok(amounts(server));
        });
        server.on("app/chengchema/chengchemaRecharge.do", req -> {
            JsonObject data = req.data();
            req.user(text(data, "code"));
            Card card;
            synchronized (cards) {
                card = cards.hengyu.get(text(data, "cardNo"));
            }
            if (card == null) {
                return StubServer.fail("未开卡");
            }
            return cards.order(text(data, "payType"), text(data, "price"), order -> {
                card.balance = card.balance.add(order.amount);
                card.recharges.add(record("cardno", card.cardNo, order.amount));
            });
        });
        server.on("app/chengchemaRefund/chengchemaRefund.do", req -> {
            JsonObject data = req.data();
            req.user(text(data, "code"));
            synchronized (cards) {
                Card card = cards.hengyu.get(text(data, "cardNo"));
                if (card == null) {
                    return StubServer.fail("未开卡");
                }
                if (text(data, "account").isEmpty()) {
                    return StubServer.fail("请提供退款账户");
                }
                card.state = "refunding";
            }
            return StubServer.reply(true, "退卡申请已提交，预计7日内到账", "0");
        });
    }

    interface CardHandler {
        Map<String, Object> handle(JsonObject body, Card card) throws Exception;
    }

    /** A card-service endpoint: checks issuer and signature, then finds the card of "cardno". */
    private static void cardService(StubServer server, String path, CardHandler handler) {
        server.on(path, req -> {
            JsonObject body = StubServer.GSON.fromJson(new String(req.body, StandardCharsets.UTF_8), JsonObject.class);
            Cards cards = server.cards;
            if (!cards.issuer.equals(text(body, "issuer"))) {
                return ykt("0004", "Issuer使用错误");
            }
            String signed = "issuer=" + text(body, "issuer") + "&timestamp=" + text(body, "timestamp") + "&cardno="
                    + text(body, "cardno");
            if (body.has("idno")) {
                signed += "&idno=" + decryptId(cards.idKey, text(body, "idno")) + "&ptype=" + text(body, "ptype");
            }
            String sign = SignUtil.sign(cards.signKey, Hex.toHexString(signed.getBytes(StandardCharsets.UTF_8)));
            if (!sign.equals(text(body, "sign"))) {
                return ykt("0001", "签名错误");
            }
            synchronized (cards) {
                return handler.handle(body, cards.hengyu.get(text(body, "cardno")));
            }
        });
    }

    private static String decryptId(String key, String hex) throws Exception {
        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new SM4Engine());
        cipher.init(false, new KeyParameter(Hex.decode(key)));
        byte[] in = Hex.decode(hex);
        byte[] out = new byte[cipher.getOutputSize(in.length)];
        int length = cipher.processBytes(in, 0, in.length, out, 0);
        length += cipher.doFinal(out, length);
        return new String(out, 0, length, StandardCharsets.UTF_8);
    }

    private static Map<String, Object> records(Card card, List<Map<String, Object>> records) {
        if (card == null) {
            return ykt("0002", "未开卡");
        }
        Map<String, Object> reply = ykt("0000", "成功");
        reply.put("data", new ArrayList<>(records));
        return reply;
    }

    static Map<String, Object> ykt(String code, String message) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("code", code);
        reply.put("message", message);
        return reply;
    }

    /** The recharge amounts offered (seed "amounts"). */
    static List<Map<String, Object>> amounts(StubServer server) {
        List<Map<String, Object>> amounts = new ArrayList<>();
        server.seed.getAsJsonArray("amounts").forEach(amount -> {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("amount", amount.getAsDouble());
            amounts.add(item);
        });
        return amounts;
    }
}
