/* News, notices and banners of the backend stand-in (see StubServer), from the seed file. */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class News {
    static void register(StubServer server) {
        server.on("app/news/news_list.do", req -> {
            String localLineId = req.get("localLineId");
            List<Map<String, Object>> found = new ArrayList<>();
            for (JsonElement element : server.seed.getAsJsonArray("news")) {
                JsonObject news = element.getAsJsonObject();
                if (news.get("msgType").getAsString().equals(req.get("msgType"))
                        && (localLineId == null || localLineId.equals(StubServer.text(news, "localLineId")))) {
                    Map<String, Object> item = new LinkedHashMap<>();
                    item.put("id", news.get("id").getAsString());
                    item.put("type", news.get("msgType").getAsString());
                    item.put("title", news.get("title").getAsString());
                    item.put("newstime", System.currentTimeMillis() - news.get("daysAgo").getAsLong() * 86400000L);
                    item.put("content", StubServer.text(news, "content"));
                    String image = StubServer.text(news, "image");
                    item.put("imageUrl", image.isEmpty() ? "" : server.baseUrl() + "app/images/" + image);
                    item.put("jumpUrl", StubServer.text(news, "jumpPath").isEmpty() ? "" : server.baseUrl() + StubServer.text(news, "jumpPath"));
                    found.add(item);
                }
            }
            found.sort((a, b) -> Long.compare((Long) b.get("newstime"), (Long) a.get("newstime")));
            return StubServer.ok(StubServer.page(found, req.get("page"), req.get("rows")));
        });
        server.on("app/banner/banner_list.do", req -> {
            List<Map<String, Object>> found = new ArrayList<>();
            for (JsonElement element : server.seed.getAsJsonArray("banners")) {
                JsonObject banner = element.getAsJsonObject();
                if (banner.get("model").getAsString().equals(req.get("model"))) {
                    Map<String, Object> item = new LinkedHashMap<>();
                    item.put("id", banner.get("id").getAsString());
                    item.put("photoUrl", "app/images/" + banner.get("image").getAsString());
                    found.add(item);
                }
            }
            return StubServer.ok(found);
        });
    }
}
