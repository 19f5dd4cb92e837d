/*
 * Transfer plans of the backend stand-in (see StubServer), computed from the seed's lines and
 * stations: board at a station within "walkMetres" of the start, ride one line, or two with a
 * change at a shared station (another line number), and leave at a station within "walkMetres" of
 * the end. One plan per route pair, the cheapest (walking, stops ridden, a change); plans without a
 * change first; five at most.
 */
package stubserver;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Transfer {
    private final JsonObject seed;
    private final double walkMetres;
    private final double[] start;
    private final double[] end;
    /** Cheapest plan and its cost by route names. */
    private final Map<String, Object[]> plans = new HashMap<>();

    private Transfer(StubServer server, Req req) {
        seed = server.seed;
        walkMetres = seed.get("walkMetres").getAsDouble();
        start = new double[] {Double.parseDouble(req.get("startLat")), Double.parseDouble(req.get("startLon"))};
        end = new double[] {Double.parseDouble(req.get("endLat")), Double.parseDouble(req.get("endLon"))};
    }

    static void register(StubServer server) {
        server.on("app/guihua", req -> new Transfer(server, req).plans());
    }

    private Object plans() {
        List<JsonObject> lines = Buses.lines(seed);
        for (JsonObject first : lines) {
            List<JsonObject> ride = Buses.stationsOf(seed, first);
            for (int i = 0; i < ride.size(); i++) {
                double walkIn = Buses.metres(start[0], start[1], ride.get(i));
                for (int j = i + 1; j < ride.size() && walkIn <= walkMetres; j++) {
                    add(walkIn, j - i, 0, ride.get(i), first, ride.get(j), null, null);
                    for (JsonObject second : lines) {
                        List<JsonObject> next = Buses.stationsOf(seed, second);
                        int change = next.indexOf(ride.get(j));
                        for (int k = change + 1; change >= 0 && k < next.size() && !same(first, second); k++) {
                            add(walkIn, j - i + k - change, 1, ride.get(i), first, ride.get(j), second, next.get(k));
                        }
                    }
                }
            }
        }
        List<Object[]> found = new ArrayList<>(plans.values());
        found.sort((a, b) -> Double.compare((Double) a[0], (Double) b[0]));
        List<Object> lineList = new ArrayList<>();
        for (int i = 0; i < Math.min(5, found.size()); i++) {
            lineList.add(found.get(i)[1]);
        }
        return Map.of("body", Map.of("lineList", lineList));
    }

    /** A plan from board on first to change (then on second to leave, if second is given), if the end is near. */
    private void add(double walkIn, int stops, int changes, JsonObject board, JsonObject first, JsonObject change,
            JsonObject second, JsonObject leave) {
        JsonObject last = second == null ? change : leave;
        double walkOut = Buses.metres(end[0], end[1], last);
        if (walkOut > walkMetres) {
            return;
        }
        double cost = changes * 1e6 + walkIn + walkOut + stops * 500.0;
        Map<String, Object> plan = new LinkedHashMap<>();
        plan.put("site1Name", board.get("stationName").getAsString());
        plan.put("site2Name", change.get("stationName").getAsString());
        plan.put("route1Name", first.get("localLineId").getAsString());
        if (second != null) {
            plan.put("site3Name", leave.get("stationName").getAsString());
            plan.put("route2Name", second.get("localLineId").getAsString());
        }
        String key = plan.get("route1Name") + "|" + plan.get("route2Name");
        if (!plans.containsKey(key) || (Double) plans.get(key)[0] > cost) {
            plans.put(key, new Object[] {cost, plan});
        }
    }

    private static boolean same(JsonObject line, JsonObject other) {
        return line.get("localLineId").equals(other.get("localLineId"));
    }
}
