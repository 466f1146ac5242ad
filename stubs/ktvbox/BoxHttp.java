/* Part of the stand-in for the karaoke box (see KtvBoxStub): its HTTP side. */
package ktvbox;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

import javax.imageio.ImageIO;

/**
 * The box's HTTP side: GET /app/cfg returns the data file's appConfig, and the image folders
 * (/thumb_hdd/<songId>.jpg, /singer/<locationId*1000000+singerId>.jpg, /thumb_online/<id>.jpg)
 * return a small solid-colour PNG for ids found in the data, 404 otherwise. It also plays the
 * app maker's update server: POST /app/update/remote (form field version) compares the version
 * with appUpdate in the data and offers /app/update/file/<file> with the MD5 of its bytes;
 * appUpdate.fault "missing" makes the file 404, "altered" serves bytes other than the MD5's.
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
        server.createContext("/app/update/remote", this::appUpdate);
        server.createContext("/app/update/file/", this::appUpdateFile);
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

    private void appUpdate(HttpExchange ex) throws IOException {
        String version = "0";
        String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : form.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2 && kv[0].equals("version")) version = URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
        }
        JsonObject u = data.appUpdate;
        JsonObject reply = new JsonObject();
        boolean newer = u.get("versionCode").getAsInt() > Integer.parseInt(version.trim());
        reply.addProperty("update", newer ? 1 : 0);
        reply.addProperty("message", newer ? "" : u.get("upToDate").getAsString());
        if (newer) {
            reply.addProperty("version_name", u.get("versionName").getAsString());
            reply.addProperty("version_code", u.get("versionCode").getAsInt());
            reply.addProperty("changelog", u.get("changelog").getAsString());
            reply.addProperty("url", "http://" + ex.getRequestHeaders().getFirst("Host") + "/app/update/file/" + u.get("file").getAsString());
            reply.addProperty("checksum", md5(updateBytes()));
        }
        send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void appUpdateFile(HttpExchange ex) throws IOException {
        JsonObject u = data.appUpdate;
        String fault = u.get("fault").getAsString();
        if (!ex.getRequestURI().getPath().endsWith("/" + u.get("file").getAsString()) || fault.equals("missing")) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] body = updateBytes();
        if (fault.equals("altered")) body[body.length / 2] ^= 1;
        send(ex, 200, "application/vnd.android.package-archive", body);
    }

    /** The update file: appUpdate.size bytes derived from its file name. */
    private byte[] updateBytes() {
        byte[] body = new byte[data.appUpdate.get("size").getAsInt()];
        // The body is pseudo-random bytes seeded by the file name's hash, so each call yields the
        // same bytes and the checksum in the remote reply matches them; unlike a real update
        // server, what is served under the package content type is no installable app.
        new Random(data.appUpdate.get("file").getAsString().hashCode()).nextBytes(body);
        return body;
    }

    private static String md5(byte[] body) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(body)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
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
        // Unlike real cover and singer pictures, each image is one flat colour whose hue comes
        // from the low 16 bits of the name's hash, sent as PNG even for a .jpg path.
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
