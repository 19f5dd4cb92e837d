/*
 * IC cards of the backend stand-in (see StubServer): the holder of a card number (seed "icCards")
 * and recharge orders for a card, unpaid until a test's own call to Cards.pay() marks them paid,
 * which leaves the amount pending on the card (written to it at the next reader).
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
            if (server.accounts.byCode(Cards.text(data, "code")) == null) {
                return StubServer.expired();
            }
            String cardNo = Cards.text(data, "cardNum").trim();
            if (find(server, cardNo) == null) {
                return StubServer.fail("卡号不存在");
            }
            String payType = req.path.endsWith("wxPay.do") ? "0" : "1";
            return server.cards.order(payType, Cards.text(data, "price"), paid -> {
                synchronized (server.cards.icCards) {
                    server.cards.icCards.pending.merge(cardNo, paid.amount, BigDecimal::add);
                }
            });
        };
        server.on("app/order/makeOrder.do", order);
        server.on("app/order/wxPay.do", order);
    }
}
