/*
 * The bus-code SDK's side of the backend stand-in (see StubServer): the token a user's code is
 * drawn from (one per login), and the card number the SDK reported for a user.
 */
package stubserver;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BusCode {
    /** Tokens by login code. */
    final Map<String, String> tokens = new LinkedHashMap<>();
    /** The SDK card number saved for each user id. */
    public final Map<Integer, String> cardNos = new LinkedHashMap<>();

    static void register(StubServer server) {
        BusCode busCode = server.cards.busCode;
        server.on("app/dtdream/getQrCodeToken.do", req -> {
            Accounts.User user = req.user(req.get("code"));
            synchronized (busCode) {
                return StubServer.ok(busCode.tokens.computeIfAbsent(user.code,
                        code -> "dt" + user.id + "-" + UUID.randomUUID().toString().replace("-", "")));
            }
        });
        server.on("app/card/getCards.do", req -> {
            Accounts.User user = req.user(req.get("code"));
            List<Map<String, Object>> cards = new ArrayList<>();
            synchronized (busCode) {
                if (busCode.cardNos.containsKey(user.id)) {
                    cards.add(Map.of("cardNum", busCode.cardNos.get(user.id)));
                }
            }
            return StubServer.ok(cards);
        });
        server.on("app/card/save.do", req -> {
            JsonObject data = req.data();
            Accounts.User user = req.user(StubServer.text(data, "code"));
            synchronized (busCode) {
                busCode.cardNos.put(user.id, StubServer.text(data, "cardNo"));
            }
            return StubServer.reply(true, "卡号已保存", "0");
        });
    }
}
