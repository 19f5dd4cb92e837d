/* Plain pages and images of the backend stand-in (see StubServer): agreement, privacy lists, QR and images. */
package stubserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

class Pages {
    static void register(StubServer server) {
        page(server, "app/privacy/privacy.do", "用户协议与隐私政策");
        page(server, "app/privacy/user_guide.do", "用户指南");
        page(server, "app/privacy/chengchema_guide.do", "乘车码使用指南");
        page(server, "app/privacy/gerenxinxi.do", "个人信息收集清单");
        page(server, "app/privacy/disanfang.do", "第三方SDK共享清单");
        server.on("app/qrcode.png", req -> png(new Color(0x21, 0x21, 0x21)));
        server.seed.getAsJsonObject("images").entrySet().forEach(image -> server.on("app/images/" + image.getKey(),
                req -> png(new Color(Integer.parseInt(image.getValue().getAsString(), 16)))));
    }

    private static void page(StubServer server, String path, String title) {
        server.on(path, req -> "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1><p>type=" + req.get("type") + "</p></body></html>");
    }

    /** A plain image: one solid colour. */
    static Reply png(Color color) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 64, 64);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return new Reply(200, "image/png", out.toByteArray());
    }
}
