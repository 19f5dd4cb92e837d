/*
 * The all-in-one card (全国一卡通) of the backend stand-in (see StubServer): the card held for each
 * verified user to claim, the claimed cards with their state and balance, the ride code of a card
 * (or the state that stops it), rides (some unpaid), recharges, supplement payments and refunds.
 * Orders stay unpaid until a test's own call to Cards.pay() marks them paid.
 */
package stubserver;

import com.google.gson.JsonObject;

import java.awt.Color;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class AllInOne {
    public static class Card {
        public final String cardNo;
        public final int userId;
        public BigDecimal balance = BigDecimal.ZERO.setScale(2);
        /** "normal", "refunding", "cancelled" (208), "banned" (210) or "abnormal" (211). */
        public String state = "normal";
        public final List<Map<String, Object>> rides = new ArrayList<>();
        public final List<Map<String, Object>> recharges = new ArrayList<>();

        public Card(String cardNo, int userId) {
            this.cardNo = cardNo;
            this.userId = userId;
        }
    }

    /** Claimed cards by card number. */
    public final Map<String, Card> cards = new LinkedHashMap<>();
    private final Random random = new Random();

    /** The number of the card held for a user to claim. */
    static String issuedNo(Accounts.User user) {
        return String.format("3100%012d", user.id);
    }

    synchronized List<Card> cardsOf(Accounts.User user) {
        List<Card> found = new ArrayList<>();
        for (Card card : cards.values()) {
            if (card.userId == user.id && !"cancelled".equals(card.state)) {
                found.add(card);
            }
        }
        return found;
    }

    /** A ride taken with a card: paid from the balance, or left unpaid (status "2") when it is short. */
    public synchronized Map<String, Object> ride(Card card, String line, BigDecimal fare, boolean paid) {
        Map<String, Object> ride = new LinkedHashMap<>();
        ride.put("lineNum", line);
        ride.put("createTime", System.currentTimeMillis());
        ride.put("orderNumber", "R" + (100000 + random.nextInt(900000)));
        ride.put("amount", fare.toPlainString());
        ride.put("status", paid ? "1" : "2");
        if (paid) {
            card.balance = card.balance.subtract(fare);
        }
        card.rides.add(0, ride);
        return ride;
    }

    static void register(StubServer server) {
        AllInOne allInOne = server.cards.allInOne;
        server.on("app/yikatongCollect/yikatongList.do", req -> {
            Accounts.User user = req.user(req.get("code"));
            List<Map<String, Object>> issued = new ArrayList<>();
            if (user.idNumber != null && allInOne.cardsOf(user).isEmpty()) {
                Map<String, Object> card = new LinkedHashMap<>();
                card.put("name", user.name);
                card.put("cardNumber", issuedNo(user));
                card.put("photoUrl", "app/yikatongCollect/photo.do?cardNumber=" + issuedNo(user));
                issued.add(card);
            }
            return StubServer.ok(issued);
        });
        server.on("app/yikatongCollect/photo.do", req -> Pages.png(new Color(0x90, 0xA4, 0xAE)));
        server.on("app/yikatongCollect/yikatongCollect.do", req -> {
            JsonObject data = req.data();
            Accounts.User user = req.user(StubServer.text(data, "code"));
            if (user.idNumber == null || !issuedNo(user).equals(StubServer.text(data, "cardNumber"))) {
                return StubServer.fail("没有可领取的卡");
            }
            synchronized (allInOne) {
                allInOne.cards.put(issuedNo(user), new Card(issuedNo(user), user.id));
            }
            return StubServer.ok(null);
        });
        server.on("app/yikatongCollect/cardList.do", req -> {
            Accounts.User user = req.user(req.get("code"));
            List<Map<String, Object>> list = new ArrayList<>();
            for (Card card : allInOne.cardsOf(user)) {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("cardNo", card.cardNo);
                item.put("balance", card.balance.toPlainString());
                list.add(item);
            }
            return StubServer.ok(list);
        });
        server.on("app/yikatongOrder/generatingCode.do", req -> {
            JsonObject data = req.data();
            Accounts.User user = req.user(StubServer.text(data, "code"));
            synchronized (allInOne) {
                Card card = allInOne.cards.get(StubServer.text(data, "cardNo"));
                if (user.idNumber == null) {
                    return StubServer.reply(false, "未实名认证", "205");
                }
                if (card == null || card.userId != user.id) {
                    return StubServer.reply(false, "未领卡", "206");
                }
                String[][] states = {{"cancelled", "208", "卡片已注销"}, {"refunding", "209", "退卡中"},
                        {"banned", "210", "已禁码"}, {"abnormal", "211", "状态异常"}};
                for (String[] state : states) {
                    if (state[0].equals(card.state)) {
                        return StubServer.reply(false, state[2], state[1]);
                    }
                }
                for (Map<String, Object> ride : card.rides) {
                    if ("2".equals(ride.get("status"))) {
                        return StubServer.reply(false, "有未支付订单", "212");
                    }
                }
                if (card.balance.compareTo(Cards.FARE) < 0) {
                    return StubServer.reply(false, "余额不足", "213");
                }
                byte[] code = new byte[48];
                allInOne.random.nextBytes(code);
                Map<String, Object> obj = new LinkedHashMap<>();
                obj.put("codeContent", "0x" + org.bouncycastle.util.encoders.Hex.toHexString(code));
                return StubServer.ok(obj);
            }
        });
        server.on("app/yikatongRefund/yikatongRefund.do", req -> setState(server, req, "normal", "refunding",
                "退卡申请已提交"));
        server.on("app/yikatongRefund/yikatongCancleRefund.do", req -> setState(server, req, "refunding", "normal",
                "已撤销退卡"));
        server.on("app/yikatongOrder/yikatongRechargeAmountList.do", req -> {
            req.user(req.get("code"));
            return StubServer.ok(Cards.amounts(server));
        });
        server.on("app/yikatongOrder/yikatongRecharge.do", req -> {
            JsonObject data = req.data();
            Accounts.User user = req.user(StubServer.text(data, "code"));
            Card card;
            synchronized (allInOne) {
                card = allInOne.cards.get(StubServer.text(data, "cardNo"));
            }
            if (card == null || card.userId != user.id) {
                return StubServer.fail("未领卡");
            }
            return server.cards.order(StubServer.text(data, "payType"), StubServer.text(data, "price"), order -> {
                synchronized (allInOne) {
                    card.balance = card.balance.add(order.amount);
                    Map<String, Object> recharge = new LinkedHashMap<>();
                    recharge.put("lineNum", ("1".equals(order.payType) ? "支付宝" : "微信") + "充值 " + card.cardNo);
                    recharge.put("createTime", System.currentTimeMillis());
                    recharge.put("amount", order.amount.toPlainString());
                    card.recharges.add(0, recharge);
                }
            });
        });
        server.on("app/yikatongOrder/yikatongPaymentOrder.do", req -> {
            JsonObject data = req.data();
            Accounts.User user = req.user(StubServer.text(data, "code"));
            synchronized (allInOne) {
                for (Card card : allInOne.cardsOf(user)) {
                    for (Map<String, Object> ride : card.rides) {
                        if (ride.get("orderNumber").equals(StubServer.text(data, "orderNumber")) && "2".equals(ride.get("status"))) {
                            return server.cards.order(StubServer.text(data, "payType"), (String) ride.get("amount"),
                                    order -> ride.put("status", "1"));
                        }
                    }
                }
            }
            return StubServer.fail("没有待补交的订单");
        });
        server.on("app/yikatongOrder/orderList.do", req -> records(server, req, true));
        server.on("app/yikatongOrder/rechargeRecord.do", req -> records(server, req, false));
    }

    /** Rides of the card "cardNo", or recharges of all the user's cards, a page at a time. */
    private static Object records(StubServer server, Req req, boolean rides) {
        Accounts.User user = req.user(req.get("code"));
        List<Map<String, Object>> records = new ArrayList<>();
        synchronized (server.cards.allInOne) {
            for (Card card : server.cards.allInOne.cardsOf(user)) {
                if (!rides) {
                    records.addAll(card.recharges);
                } else if (card.cardNo.equals(req.get("cardNo"))) {
                    records.addAll(card.rides);
                }
            }
        }
        return StubServer.ok(StubServer.page(records, req.get("page"), req.get("rows")));
    }

    private static Object setState(StubServer server, Req req, String from, String to, String msg) throws Exception {
        JsonObject data = req.data();
        Accounts.User user = req.user(StubServer.text(data, "code"));
        synchronized (server.cards.allInOne) {
            Card card = server.cards.allInOne.cards.get(StubServer.text(data, "cardNo"));
            if (card == null || card.userId != user.id || !from.equals(card.state)) {
                return StubServer.fail("卡片状态不符");
            }
            card.state = to;
        }
        return StubServer.reply(true, msg, "0");
    }
}
