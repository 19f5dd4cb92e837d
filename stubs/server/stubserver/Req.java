/* One request to the backend stand-in (see StubServer): its path, parameters and files. */
package stubserver;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Req {
    final StubServer server;
    /** The path without the leading "/", with "//" collapsed and ";JSESSIONID=..." cut off. */
    public final String path;
    /** The ";JSESSIONID=" value, or null. */
    public final String session;
    /** Query and form parameters. */
    public final Map<String, String> params = new HashMap<>();
    /** Multipart files by part name. */
    public final Map<String, byte[]> files = new HashMap<>();
    public final byte[] body;

    Req(StubServer server, HttpExchange exchange) throws Exception {
        this.server = server;
        // the URI as sent: a path starting with "//" would otherwise parse as a host
        String uri = exchange.getRequestURI().toString();
        String raw = uri.replaceFirst("\\?.*", "").replaceAll("/+", "/").replaceFirst("^/", "");
        int semi = raw.indexOf(";JSESSIONID=");
        session = semi < 0 ? null : raw.substring(semi + ";JSESSIONID=".length());
        path = semi < 0 ? raw : raw.substring(0, semi);
        parseForm(uri.contains("?") ? uri.substring(uri.indexOf('?') + 1) : null);
        body = exchange.getRequestBody().readAllBytes();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            parseMultipart(type.substring(type.indexOf("boundary=") + 9));
        } else if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(body, StandardCharsets.UTF_8));
        }
    }

    public String get(String name) {
        return params.get(name);
    }

    /** The user of a login code; an unknown or expired one ends the request with StubServer.expired() (201). */
    public Accounts.User user(String code) {
        Accounts.User user = server.accounts.byCode(code);
        if (user == null) {
            throw new StubServer.Expired();
        }
        return user;
    }

    /** The JSON that the app sent encrypted as data (AES) and key (the AES key under RSA). */
    public JsonObject data() throws Exception {
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, server.keyPair.getPrivate());
        byte[] aesKey = rsa.doFinal(Base64.getDecoder().decode(get("key")));
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(aesKey));
        String json = new String(aes.doFinal(Base64.getDecoder().decode(get("data"))), StandardCharsets.UTF_8);
        return StubServer.GSON.fromJson(json, JsonObject.class);
    }

    private void parseForm(String form) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private void parseMultipart(String boundary) {
        byte[] delimiter = ("--" + boundary.replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headerStart = start + delimiter.length + 2;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
            int next = indexOf(body, delimiter, headerStart);
            if (headerEnd < 0 || next < 0) {
                return;
            }
            String headers = new String(body, headerStart, headerEnd - headerStart, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headerEnd + 4, next - 2);
            String name = attribute(headers, "name");
            if (attribute(headers, "filename") != null) {
                files.put(name, content);
            } else if (name != null) {
                params.put(name, new String(content, StandardCharsets.UTF_8));
            }
            start = next;
        }
    }

    private static String attribute(String headers, String name) {
        int i = headers.indexOf(" " + name + "=\"");
        if (i < 0) {
            i = headers.indexOf(";" + name + "=\"");
        }
        if (i < 0) {
            return null;
        }
        int from = i + name.length() + 3;
        return headers.substring(from, headers.indexOf('"', from));
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = from; i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

}
