/*
 * System messages and news of the intercity app, and the news site, in the backend stand-in (see
 * StubServer), from the seed file: every user gets the seed's "messages", each unread until that
 * user marks it read; the news are the seed's "news", which the news site also serves (its article
 * ids are theirs), as JSONP with the callback the request names, with the channels of
 * "newsChannels".
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Messages {
    private final StubServer server;

    private Messages(StubServer server) {
        this.server = server;
    }

    static void register(StubServer server) {
        Messages messages = new Messages(server);
        server.on("a/hekasend/hekaSend/listApp", messages::list);
        server.on("a/hekasend/hekaSend/update", messages::markRead);
        server.on("a/news/news/appGetList", messages::newsPage);
        server.on("a/news/news/appGetById", messages::newsItem);
        server.on("app/content.jspx", req -> jsonp(req, messages.article(req.get("contentId"))));
        server.on("h5/channelpage.jspx", req -> jsonp(req, messages.channel(req.get("contentId"))));
    }

    /** The session user's messages, newest first, "已读" or "未读". */
    private synchronized Object list(Req req) {
        Accounts.User user = req.user(req.session);
        List<Map<String, Object>> list = new ArrayList<>();
        for (JsonElement element : server.seed.getAsJsonArray("messages")) {
            JsonObject message = element.getAsJsonObject();
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", message.get("id").getAsString());
            item.put("status", user.read.contains(message.get("id").getAsString()) ? "已读" : "未读");
            item.put("createDate", message.get("createDate").getAsString());
            item.put("hekaId", Map.of("hekaName", message.get("hekaName").getAsString()));
            item.put("content", message.get("content").getAsString());
            list.add(item);
        }
        list.sort((a, b) -> ((String) b.get("createDate")).compareTo((String) a.get("createDate")));
        return Map.of("body", Map.of("page", Map.of("list", list)));
    }

    private synchronized Object markRead(Req req) {
        Accounts.User user = req.user(req.session);
        user.read.add(req.get("id"));
        return StubServer.ok(null);
    }

    /** The seed's news, newest first, pageNo (from 1) of pageSize. */
    private Object newsPage(Req req) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (JsonObject news : news()) {
            Map<String, Object> item = item(news);
            String image = StubServer.text(news, "image");
            item.put("photo", image.isEmpty() ? null : image + "|app/images/" + image);
            item.put("summary", StubServer.text(news, "content").replaceAll("<[^>]*>", ""));
            list.add(item);
        }
        list.sort((a, b) -> ((String) b.get("updateDate")).compareTo((String) a.get("updateDate")));
        return Map.of("body", Map.of("list1", StubServer.page(list, req.get("pageNo"), req.get("pageSize"))));
    }

    /** One news item or message by id; {} when there is none. */
    private Object newsItem(Req req) {
        for (JsonObject news : news()) {
            if (news.get("id").getAsString().equals(req.get("id"))) {
                Map<String, Object> item = item(news);
                String jump = StubServer.text(news, "jumpPath");
                item.put("remarks", jump.isEmpty() ? "" : server.baseUrl() + jump);
                return item;
            }
        }
        for (JsonElement element : server.seed.getAsJsonArray("messages")) {
            JsonObject message = element.getAsJsonObject();
            if (message.get("id").getAsString().equals(req.get("id"))) {
                return Map.of("id", req.get("id"), "title", message.get("hekaName").getAsString(),
                        "content", message.get("content").getAsString(), "remarks", "");
            }
        }
        return Map.of();
    }

    private static Map<String, Object> item(JsonObject news) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("id", news.get("id").getAsString());
        item.put("title", news.get("title").getAsString());
        item.put("content", StubServer.text(news, "content"));
        item.put("updateDate", date(news) + " 08:00:00");
        return item;
    }

    /** The article's text, or no text for a channel (the page then asks for the channel's list). */
    private Object article(String contentId) {
        for (JsonObject news : news()) {
            if (news.get("id").getAsString().equals(contentId)) {
                return Map.of("title", news.get("title").getAsString(), "txt", StubServer.text(news, "content"));
            }
        }
        return Map.of();
    }

    private Object channel(String contentId) {
        List<Map<String, Object>> list = new ArrayList<>();
        JsonObject channel = server.seed.getAsJsonObject("newsChannels").getAsJsonObject(contentId);
        for (JsonElement id : channel == null ? List.<JsonElement>of() : channel.getAsJsonArray("news")) {
            for (JsonObject news : news()) {
                if (news.get("id").getAsString().equals(id.getAsString())) {
                    String image = StubServer.text(news, "image");
                    Map<String, Object> item = new LinkedHashMap<>();
                    item.put("id", id.getAsString());
                    item.put("title", news.get("title").getAsString());
                    item.put("date_time", date(news));
                    item.put("img_url", image.isEmpty() ? "" : "/app/images/" + image);
                    item.put("channelid", contentId);
                    item.put("channelname", channel.get("name").getAsString());
                    list.add(item);
                }
            }
        }
        return Map.of("list_data", list);
    }

    private List<JsonObject> news() {
        List<JsonObject> list = new ArrayList<>();
        server.seed.getAsJsonArray("news").forEach(element -> list.add(element.getAsJsonObject()));
        return list;
    }

    private static String date(JsonObject news) {
        return LocalDate.now().minusDays(news.get("daysAgo").getAsLong()).toString();
    }

    /** callback(json) with the callback the request names. */
    private static Reply jsonp(Req req, Object reply) {
        return Reply.text("application/javascript", req.get("callback") + "(" + StubServer.GSON.toJson(reply) + ")");
    }
}
