/* A reply of the backend stand-in (see StubServer). */
package stubserver;

import java.nio.charset.StandardCharsets;

public class Reply {
    final int status;
    final String contentType;
    final byte[] body;

    public Reply(int status, String contentType, byte[] body) {
        this.status = status;
        this.contentType = contentType;
        this.body = body;
    }

    public static Reply text(String contentType, String text) {
        return new Reply(200, contentType + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    static Reply of(Object result) {
        if (result instanceof Reply) {
            return (Reply) result;
        }
        if (result instanceof String) {
            return text("text/html", (String) result);
        }
        return text("application/json", StubServer.GSON.toJson(result));
    }
}
