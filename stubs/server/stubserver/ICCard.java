/*
 * IC cards of the backend stand-in (see StubServer): the holder of a card number (seed "icCards")
 * and recharge orders for a card, unpaid until a test's own call to Cards.pay() marks them paid,
 * which leaves the amount pending on the card (written to it at the next reader); each order is
 * also kept among the user's orders, which the recharge records list.
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

public class ICCard {
    /** Paid recharges not yet written to each card, by card number. */
    public final Map<String, BigDecimal> pending = new LinkedHashMap<>();

    static JsonObject find(StubServer server, String cardNo) {
        for (JsonElement card : server.seed.getAsJsonArray("icCards")) {
            if (card.getAsJsonObject().get("cardNo").getAsString().equals(cardNo)) {
                return card.getAsJsonObject();
            }
        }
        return null;
    }

    static void register(StubServer server) {
        server.on("app/entityCard/query_cardInfo.do", req -> {
            JsonObject card = find(server, req.get("cardNo"));
            if (card == null) {
                return StubServer.fail("卡号不存在");
            }
            Map<String, Object> holder = new LinkedHashMap<>();
            holder.put("name", card.get("name").getAsString());
            holder.put("idcard", card.get("idcard").getAsString());
            return StubServer.ok(holder);
        });
        StubServer.Handler order = req -> {
            JsonObject data = req.data();
            Accounts.User user = req.user(StubServer.text(data, "code"));
            String cardNo = StubServer.text(data, "cardNum").trim();
            if (find(server, cardNo) == null) {
                return StubServer.fail("卡号不存在");
            }
            String payType = req.path.endsWith("wxPay.do") ? "0" : "1";
            // the user's record of the order (the recharge records list it): unpaid until paid
            Map<String, Object> record = new LinkedHashMap<>();
            synchronized (server.cards) {
                Map<String, Object> reply = server.cards.order(payType, StubServer.text(data, "price"), paid -> {
                    synchronized (server.cards.icCards) {
                        server.cards.icCards.pending.merge(cardNo, paid.amount, BigDecimal::add);
                    }
                    record.put("thirdStatus", 1);
                });
                Cards.Order created = server.cards.lastOrder();
                record.put("id", created.orderNo);
                record.put("orderType", Integer.parseInt(StubServer.text(data, "orderType")));
                record.put("cardNo", cardNo);
                record.put("thirdStatus", 0);
                record.put("sumPrice", created.amount.toPlainString());
                record.put("payTime", System.currentTimeMillis());
                user.orders.add(0, record);
                return reply;
            }
        };
        server.on("app/order/makeOrder.do", order);
        server.on("app/order/wxPay.do", order);
    }
}
