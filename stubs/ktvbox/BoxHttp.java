package ktvbox;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

/**
 * The box's HTTP side: GET /app/cfg returns the data file's appConfig, and the image folders
 * (/thumb_hdd/<songId>.jpg, /singer/<locationId*1000000+singerId>.jpg, /thumb_online/<id>.jpg)
 * return a small solid-colour PNG for ids found in the data, 404 otherwise.
 */
final class BoxHttp {

    private static final int IMAGE_SIZE = 64;

    private final BoxData data;
    private final HttpServer server;

    BoxHttp(BoxData data, InetSocketAddress address) throws IOException {
        this.data = data;
        this.server = HttpServer.create(address, 0);
        server.createContext("/app/cfg", this::config);
        server.createContext("/thumb_hdd/", this::image);
        server.createContext("/singer/", this::image);
        server.createContext("/thumb_online/", this::image);
    }

    void start() {
        server.start();
    }

    void stop() {
        server.stop(0);
    }

    int port() {
        return server.getAddress().getPort();
    }

    private void config(HttpExchange ex) throws IOException {
        byte[] body = data.appConfig.toString().getBytes(StandardCharsets.UTF_8);
        send(ex, 200, "application/json; charset=utf-8", body);
    }

    /** The path is /<folder>/<name>.jpg; the colour is derived from the name. */
    private void image(HttpExchange ex) throws IOException {
        String[] parts = ex.getRequestURI().getPath().split("/");
        String file = parts.length == 3 ? parts[2] : "";
        String name = file.endsWith(".jpg") ? file.substring(0, file.length() - 4) : "";
        if (name.isEmpty() || !data.hasImage(parts[1], name)) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(ex, 200, "image/png", png(name));
    }

    private static byte[] png(String name) throws IOException {
        BufferedImage image = new BufferedImage(IMAGE_SIZE, IMAGE_SIZE, BufferedImage.TYPE_INT_RGB);
        float hue = (name.hashCode() & 0xffff) / 65536f;
        int rgb = Color.HSBtoRGB(hue, 0.5f, 0.85f);
        for (int y = 0; y < IMAGE_SIZE; y++) {
            for (int x = 0; x < IMAGE_SIZE; x++) image.setRGB(x, y, rgb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
