/*
 * Bus lines, stations, timetables and live buses of the backend stand-in (see StubServer), from the
 * seed file. The live buses come over a WebSocket (Java-WebSocket's server, on a free 127.0.0.1
 * port that runs and tests put into ApiConfig.webSocketUrl): a {"key":"6","lineId":...} message is
 * answered with the buses of that line where they are now. Each bus starts "metres" along its
 * line's stations when the stand-in starts (below 0: not yet departed) and moves at "speed" m/s,
 * starting again from the first station at the end.
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class Buses {
    /** One socket server for every stand-in of this JVM; it answers from the latest one's state. */
    private static BusSocket socket;
    private static volatile Buses current;

    private final StubServer server;
    private final long started = System.currentTimeMillis();

    private Buses(StubServer server) {
        this.server = server;
    }

    static synchronized void register(StubServer server) throws InterruptedException {
        Buses buses = new Buses(server);
        current = buses;
        if (socket == null) {
            socket = new BusSocket();
            socket.start();
            socket.ready.await(10, TimeUnit.SECONDS);
        }
        server.on("app/busLineStation/query_busLineStations.do", buses::nearbyStations);
        server.on("app/busLine/query_busLinesByStation.do", buses::linesByStation);
        server.on("app/busLineStation/busLineStation_list.do", buses::lineStations);
        server.on("app/busLine/change_line.do", buses::oppositeLine);
        server.on("app/busLine/get_bus_plan.do", buses::plan);
    }

    /** The live-bus socket's address, for ApiConfig.webSocketUrl. */
    public static String socketUrl() {
        return "ws://127.0.0.1:" + socket.getPort() + "/transit/mobile/webSocket/webSocketServer.do";
    }

    /** Stations within nearbyMetres of lat/lon, nearest first, paged. */
    private Object nearbyStations(Req req) {
        double lat = Double.parseDouble(req.get("lat"));
        double lon = Double.parseDouble(req.get("lon"));
        List<Map<String, Object>> found = new ArrayList<>();
        for (JsonElement element : server.seed.getAsJsonArray("stations")) {
            JsonObject station = element.getAsJsonObject();
            double distance = metres(lat, lon, station);
            if (distance <= server.seed.get("nearbyMetres").getAsDouble()) {
                List<String> localLineIds = new ArrayList<>();
                for (JsonObject line : linesThrough(station.get("id").getAsInt())) {
                    if (!localLineIds.contains(line.get("localLineId").getAsString())) {
                        localLineIds.add(line.get("localLineId").getAsString());
                    }
                }
                Map<String, Object> item = stationItem(station);
                item.put("localLineIds", String.join(",", localLineIds));
                item.put("distance", distance);
                found.add(item);
            }
        }
        found.sort((a, b) -> Double.compare((Double) a.get("distance"), (Double) b.get("distance")));
        return StubServer.ok(StubServer.page(found, req.get("page"), req.get("rows")));
    }

    /** The lines through stationId (of the local line ids in ids, if given), with the station's distance from lat/lon. */
    private Object linesByStation(Req req) {
        JsonObject station = station(server.seed, Integer.parseInt(req.get("stationId")));
        String ids = req.get("ids") == null ? "" : req.get("ids");
        List<Map<String, Object>> found = new ArrayList<>();
        for (JsonObject line : linesThrough(station.get("id").getAsInt())) {
            if (ids.isEmpty() || Arrays.asList(ids.split(",")).contains(line.get("localLineId").getAsString())) {
                Map<String, Object> item = lineItem(line);
                item.put("distance", metres(Double.parseDouble(req.get("lat")), Double.parseDouble(req.get("lon")), station));
                found.add(item);
            }
        }
        return StubServer.ok(found);
    }

    /** A line's stations in travel order, numbered from 1. */
    private Object lineStations(Req req) {
        JsonObject line = line(Integer.parseInt(req.get("lineId")));
        if (line == null) {
            return StubServer.fail("线路不存在");
        }
        List<Map<String, Object>> found = new ArrayList<>();
        for (JsonObject station : stationsOf(server.seed, line)) {
            Map<String, Object> item = stationItem(station);
            item.put("stationIndex", found.size() + 1);
            found.add(item);
        }
        return StubServer.ok(found);
    }

    /** The other direction of the line. */
    private Object oppositeLine(Req req) {
        JsonObject line = line(Integer.parseInt(req.get("lineId")));
        for (JsonObject other : lines(server.seed)) {
            if (line != null && other.get("localLineId").equals(line.get("localLineId"))
                    && !other.get("localDirection").equals(line.get("localDirection"))) {
                return StubServer.ok(lineItem(other));
            }
        }
        return StubServer.fail("该线路没有反方向");
    }

    /** The line of localLineId in localDirection, and its departure times. */
    private Object plan(Req req) {
        for (JsonObject line : lines(server.seed)) {
            if (line.get("localLineId").getAsString().equals(req.get("localLineId"))
                    && line.get("localDirection").getAsString().equals(req.get("localDirection"))) {
                Map<String, Object> plan = new LinkedHashMap<>();
                plan.put("line", lineItem(line));
                plan.put("shikebiao", line.get("shikebiao"));
                return StubServer.ok(plan);
            }
        }
        return StubServer.fail("暂无时刻表");
    }

    /** Where the buses of the line are now. */
    List<Map<String, Object>> busesOf(int lineId) {
        JsonObject line = line(lineId);
        List<Map<String, Object>> found = new ArrayList<>();
        if (line == null || line.getAsJsonArray("stations").size() == 0) {
            return found;
        }
        List<JsonObject> stations = stationsOf(server.seed, line);
        double length = 0;
        for (int i = 1; i < stations.size(); i++) {
            length += metres(stations.get(i - 1), stations.get(i));
        }
        for (JsonElement element : server.seed.getAsJsonArray("buses")) {
            JsonObject bus = element.getAsJsonObject();
            if (bus.get("lineId").getAsInt() != lineId) {
                continue;
            }
            double travelled = bus.get("metres").getAsDouble()
                    + bus.get("speed").getAsDouble() * (System.currentTimeMillis() - started) / 1000;
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("busPlate", bus.get("busPlate").getAsString());
            double[] at = {stations.get(0).get("lat").getAsDouble(), stations.get(0).get("lon").getAsDouble()};
            double left = length > 0 ? travelled % length : 0;
            for (int i = 1; i < stations.size() && left >= 0; i++) {
                JsonObject a = stations.get(i - 1);
                JsonObject b = stations.get(i);
                double part = Math.min(1, left / metres(a, b));
                at[0] = a.get("lat").getAsDouble() + part * (b.get("lat").getAsDouble() - a.get("lat").getAsDouble());
                at[1] = a.get("lon").getAsDouble() + part * (b.get("lon").getAsDouble() - a.get("lon").getAsDouble());
                left -= metres(a, b);
            }
            item.put("latitude", at[0]);
            item.put("longitude", at[1]);
            item.put("arriveState", travelled < 0 ? 3 : 0);
            item.put("nextSendTime", nextDeparture(line));
            found.add(item);
        }
        return found;
    }

    /** The first of the line's departure times still to come today, else tomorrow's first. */
    private static String nextDeparture(JsonObject line) {
        String now = LocalTime.now().toString();
        for (JsonElement time : line.getAsJsonArray("shikebiao")) {
            if (time.getAsString().compareTo(now) > 0) {
                return time.getAsString();
            }
        }
        return line.getAsJsonArray("shikebiao").get(0).getAsString();
    }

    static List<JsonObject> lines(JsonObject seed) {
        List<JsonObject> lines = new ArrayList<>();
        for (JsonElement element : seed.getAsJsonArray("lines")) {
            lines.add(element.getAsJsonObject());
        }
        return lines;
    }

    private JsonObject line(int id) {
        for (JsonObject line : lines(server.seed)) {
            if (line.get("id").getAsInt() == id) {
                return line;
            }
        }
        return null;
    }

    private List<JsonObject> linesThrough(int stationId) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject line : lines(server.seed)) {
            for (JsonElement id : line.getAsJsonArray("stations")) {
                if (id.getAsInt() == stationId) {
                    found.add(line);
                }
            }
        }
        return found;
    }

    private static JsonObject station(JsonObject seed, int id) {
        for (JsonElement element : seed.getAsJsonArray("stations")) {
            if (element.getAsJsonObject().get("id").getAsInt() == id) {
                return element.getAsJsonObject();
            }
        }
        throw new IllegalArgumentException("no station " + id);
    }

    /** A line's stations in travel order. */
    static List<JsonObject> stationsOf(JsonObject seed, JsonObject line) {
        List<JsonObject> stations = new ArrayList<>();
        for (JsonElement id : line.getAsJsonArray("stations")) {
            stations.add(station(seed, id.getAsInt()));
        }
        return stations;
    }

    private static Map<String, Object> stationItem(JsonObject station) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("id", station.get("id").getAsInt());
        item.put("stationName", station.get("stationName").getAsString());
        item.put("tengxunLatitude", station.get("lat").getAsDouble());
        item.put("tengxunLongitude", station.get("lon").getAsDouble());
        return item;
    }

    private Map<String, Object> lineItem(JsonObject line) {
        List<JsonObject> stations = stationsOf(server.seed, line);
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("id", line.get("id").getAsInt());
        for (String name : new String[] {"lineName", "tickPrice", "operationTime", "localLineId", "localDirection"}) {
            item.put(name, line.get(name).getAsString());
        }
        item.put("stopStationName", stations.get(stations.size() - 1).get("stationName").getAsString());
        return item;
    }

    private static double metres(JsonObject a, JsonObject b) {
        return metres(a.get("lat").getAsDouble(), a.get("lon").getAsDouble(), b);
    }

    /** Great-circle distance in metres, on the same sphere the line screen uses. */
    static double metres(double lat, double lon, JsonObject station) {
        double lat1 = Math.toRadians(lat);
        double lat2 = Math.toRadians(station.get("lat").getAsDouble());
        double dLon = Math.toRadians(lon - station.get("lon").getAsDouble());
        return 2 * 6378137.0 * Math.asin(Math.sqrt(Math.pow(Math.sin((lat1 - lat2) / 2), 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2)));
    }

    private static class BusSocket extends WebSocketServer {
        final CountDownLatch ready = new CountDownLatch(1);

        BusSocket() {
            super(new InetSocketAddress("127.0.0.1", 0));
            setDaemon(true);
            setReuseAddr(true);
        }

        @Override
        public void onStart() {
            ready.countDown();
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            JsonObject asked = StubServer.GSON.fromJson(message, JsonObject.class);
            if (asked.has("key") && asked.get("key").getAsString().equals("6")) {
                conn.send(StubServer.GSON.toJson(StubServer.ok(current.busesOf(asked.get("lineId").getAsInt()))));
            }
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        }

        @Override
        public void onError(WebSocket conn, Exception e) {
            e.printStackTrace();
        }
    }
}
