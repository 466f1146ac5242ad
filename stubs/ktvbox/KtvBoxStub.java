/*
 * Stand-in for the karaoke box. The box is a device and is not rebuilt; this program plays its
 * part for the remote app. Every reply is computed from the data file (stubs/box-data.json) and
 * from what the app sends: the queue, player and downloads live in memory.
 *
 * TCP frame: 12-byte little-endian header (u16 magic 0x22C3, i16 opcode, i32 commandId, i32 body
 * length in UTF-8 bytes), then the UTF-8 body. HTTP: see BoxHttp.
 *
 * Run: java ktvbox.KtvBoxStub [tcpPort=1688] [httpPort=8081] [dataFile=stubs/box-data.json]
 */
package ktvbox;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class KtvBoxStub {

    private static final int MAGIC = 0x22C3;
    private static final int HEADER = 12;

    private final BoxData data;
    private final BoxPlayer player;
    private final BoxAdmin admin;
    private final ServerSocket server;
    private final BoxHttp http;
    private final List<Client> clients = new CopyOnWriteArrayList<>();
    private ScheduledExecutorService ticker;
    private boolean recording;
    private JsonArray copying;
    private int copied;
    private boolean inGame;
    private float wheelAngle;
    private final java.util.Random random = new java.util.Random();

    /** Ports of 0 pick a free port. The data file gives the catalogue and settings. */
    public KtvBoxStub(int tcpPort, int httpPort, String dataFile) throws IOException {
        data = BoxData.load(dataFile);
        player = new BoxPlayer(data);
        admin = new BoxAdmin(data);
        InetAddress bind = bindAddress();
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(bind, tcpPort));
        http = new BoxHttp(data, new InetSocketAddress(bind, httpPort));
    }

    public static void main(String[] args) throws IOException {
        int tcpPort = args.length > 0 ? Integer.parseInt(args[0]) : 1688;
        int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 8081;
        String dataFile = args.length > 2 ? args[2] : "stubs/box-data.json";
        KtvBoxStub box = new KtvBoxStub(tcpPort, httpPort, dataFile);
        box.start();
        System.out.println("KtvBoxStub listening: tcp " + box.getTcpPort() + ", http " + box.getHttpPort());
    }

    public void start() {
        http.start();
        Thread acceptor = new Thread(this::acceptLoop, "ktvbox-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        long tick = data.player.get("downloadTickMs").getAsLong();
        ticker = Executors.newSingleThreadScheduledExecutor();
        ticker.scheduleAtFixedRate(this::tickDownloads, tick, tick, TimeUnit.MILLISECONDS);
        long copyTick = data.player.get("copyTickMs").getAsLong();
        ticker.scheduleAtFixedRate(this::tickCopy, copyTick, copyTick, TimeUnit.MILLISECONDS);
        long jobTick = data.admin.get("jobTickMs").getAsLong();
        ticker.scheduleAtFixedRate(this::tickAdmin, jobTick, jobTick, TimeUnit.MILLISECONDS);
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException ignored) {
            // already closed
        }
        dropClients();
        http.stop();
        if (ticker != null) ticker.shutdownNow();
    }

    public int getTcpPort() {
        return server.getLocalPort();
    }

    public int getHttpPort() {
        return http.port();
    }

    /** Closes every client connection; the box keeps listening, so the app can reconnect. */
    public void dropClients() {
        for (Client c : clients) c.close();
    }

    public int getClientCount() {
        return clients.size();
    }

    /** The box's current value of one admin setting (box-data.json "admin", else "system"), e.g. "screenMode". */
    public JsonElement adminSetting(String key) {
        return admin.get(key);
    }

    /** Whether the app is on the game tab: it sent 124 and no 125 since. */
    public boolean isInGame() {
        return inGame;
    }

    /** The app update the maker's server offers (appUpdate in the data); tests may change it. */
    public com.google.gson.JsonObject appUpdate() {
        return data.appUpdate;
    }

    /** An empty bindAddress in the data means all interfaces. */
    private InetAddress bindAddress() throws IOException {
        String address = BoxData.text(data.system, "bindAddress");
        return address.isEmpty() ? null : InetAddress.getByName(address);
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Client client = new Client(server.accept());
                clients.add(client);
                Thread reader = new Thread(client::readLoop, "ktvbox-client");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                // server closed
            }
        }
    }

    /** One frame from one client. Add an opcode here. */
    private synchronized void handle(Client from, int op, String body) {
        switch (op) {
            case 16: from.reply(16, ""); break;
            case 13: case 14: case 18: case 105: from.reply(op, state(op)); break;
            case 115: from.reply(115, data.settings.toString()); break;
            case 66: from.reply(66, data.systemInfo().toString()); break;
            case 1: player.playPause(); push(13, 14, 105); break;
            case 2: player.replay(); push(13); break;
            case 3: player.next(); push(13, 14, 105); break;
            case 4: player.setVolume(Integer.parseInt(body.trim())); push(13); break;
            case 10: player.toggleVocal(); push(13); break;
            case 8: addOrRemove(body); break;
            case 6: playNow(body); break;
            case 100: player.cancelDownload(json(body).get(0).getAsInt()); push(18, 14); break;
            case 102: playUsb(json(body).get(1).getAsInt()); break;
            case 101: from.reply(101, data.usbPage(json(body)).toString()); break;
            case 139: from.reply(139, data.favouriteReply(json(body).get(0).getAsString(), "").toString()); break;
            case 140: from.reply(140, data.removeFavourite(json(body)).toString()); break;
            case 141: from.reply(141, data.addFavourite(json(body)).toString()); break;
            case 45: queueAll(json(body)); break;
            case 124: inGame = true; break;
            case 125: inGame = false; break;
            case 126: if (inGame) from.reply(126, spin().toString()); break;
            case 116: from.reply(116, data.songPage(json(body)).toString()); break;
            case 117: from.reply(117, data.singerPage(json(body)).toString()); break;
            case 118: from.reply(118, data.namedList(json(body), data.categories).toString()); break;
            case 119: from.reply(119, data.namedList(json(body), data.languages).toString()); break;
            case 111: from.reply(111, data.youtubePage(json(body), from.imageRoot()).toString()); break;
            case 112: from.reply(112, data.suggestions(json(body)).toString()); break;
            case 113: from.reply(113, data.trackPage(json(body), "soundcloud").toString()); break;
            case 114: from.reply(114, data.trackPage(json(body), "mixcloud").toString()); break;
            case 20: from.reply(20, body.equals(BoxData.text(data.system, "adminPassword")) ? "1" : "0"); break;
            case 129: from.reply(129, record(json(body)).toString()); break;
            case 21: case 42: case 43: case 61: case 69: case 71: case 86: case 90: case 91: case 92: case 93: case 96:
                from.reply(op, admin.reply(op, body, from.address())); break;
            case 99: for (JsonElement line : admin.yougoLines()) from.reply(99, line.getAsString()); break;
            case 28: case 29: case 30: case 40: case 94: case 74: case 64: case 62: case 46: case 47:
            case 49: case 87: case 88: // the DB update (62) is answered in a 46 frame, as the app reads it
                from.reply(op == 62 ? 46 : op, admin.reply(op, body, from.address())); break;
            case 95: case 97: for (String reply : admin.diagnostic(op, json(body))) from.reply(op, reply); break;
            case 50: case 51: case 98: admin.power(op); break;
            case 130: from.reply(130, data.recordRows().toString()); break;
            case 131: from.reply(131, deleteRecords(json(body)).toString()); break;
            case 132: from.reply(132, startCopy(json(body)).toString()); break;
            default: System.out.println("KtvBoxStub: ignored opcode " + op + " body " + body);
        }
    }

    /** Record: [1] asks, [2,1] starts, [2,0] stops; the reply is [action, recording, message]. */
    private JsonArray record(JsonArray request) {
        int action = request.get(0).getAsInt();
        String message = "";
        if (action == 2) {
            boolean start = request.get(1).getAsInt() == 1;
            if (recording && !start) message = "Recording saved";
            recording = start;
        }
        JsonArray reply = new JsonArray();
        reply.add(action);
        reply.add(recording ? 1 : 0);
        reply.add(message);
        return reply;
    }

    /** Delete recordings: ["name", ...]; the reply is [deleted, message]. */
    private JsonArray deleteRecords(JsonArray names) {
        int deleted = data.deleteRecords(names);
        return result(deleted, "Deleted " + deleted + " file(s)");
    }

    /** Copy recordings to USB: ["name", ...]; the reply is [started 1|0, message], then pushes 134 and 135. */
    private JsonArray startCopy(JsonArray names) {
        if (copying != null) return result(0, "A copy is running");
        if (names.size() == 0) return result(0, "No file chosen");
        copying = names;
        copied = 0;
        return result(1, "");
    }

    /** Progress 134 [percent, "n/total name"] each tick; at 100 % the copy ends with 135 [1, message]. */
    private synchronized void tickCopy() {
        if (copying == null) return;
        copied = Math.min(100, copied + data.player.get("copyStep").getAsInt());
        int total = copying.size();
        int file = Math.min(total, copied * total / 100 + 1);
        JsonArray progress = new JsonArray();
        progress.add(copied);
        progress.add(file + "/" + total + " " + copying.get(file - 1).getAsString());
        sendAll(134, progress.toString());
        if (copied == 100) {
            sendAll(135, result(1, "Copied " + total + " file(s) to USB").toString());
            copying = null;
        }
    }

    /** The admin's HDD scan and DB download move on; their progress goes to every app. */
    private synchronized void tickAdmin() {
        admin.tick(this::sendAll);
    }

    private static JsonArray result(int code, String message) {
        JsonArray reply = new JsonArray();
        reply.add(code);
        reply.add(message);
        return reply;
    }

    /**
     * Game spin (126, only between 124 and 125): [startAngle, speed, deceleration]. The wheel
     * starts where the last spin stopped and turns speed / deceleration seconds, slowing evenly.
     */
    private JsonArray spin() {
        int speed = 360 + random.nextInt(720);
        int deceleration = speed;
        JsonArray reply = new JsonArray();
        reply.add(wheelAngle);
        reply.add(speed);
        reply.add(deceleration);
        wheelAngle = (wheelAngle + speed * speed / (2f * deceleration)) % 360;
        return reply;
    }

    /** Opcode 45: [[9 song fields], ...]; queues every song not queued yet. */
    private void queueAll(JsonArray rows) {
        for (int i = 0; i < rows.size(); i++) {
            JsonArray media = hddSong(rows.get(i).getAsJsonArray().get(0).getAsString());
            if (media != null) player.queue(media);
        }
        push(13, 14, 18);
    }

    /** The body of a state reply or push (13, 14, 18, 105). */
    private String state(int op) {
        switch (op) {
            case 13: return player.footer().toString();
            case 14: return player.queueRows().toString();
            case 18: return player.downloadRows().toString();
            default: return player.recentRows().toString();
        }
    }

    private void addOrRemove(String body) {
        JsonArray media = media(body);
        if (media == null) return;
        player.toggleQueued(media);
        push(13, 14, 18);
    }

    private void playNow(String body) {
        JsonArray media = media(body);
        if (media == null) return;
        player.playNow(media);
        push(13, 14, 105);
    }

    private void playUsb(int fileId) {
        BoxData.UsbFile file = data.usbFile(fileId);
        if (file == null) return;
        player.playNow(data.mediaRow(file));
        push(13, 105);
    }

    /** A bare song id, or [type, "id", "name", "", "extra", "singer"]; HDD songs come from the data. */
    private JsonArray media(String body) {
        String text = body.trim();
        if (!text.startsWith("[")) return hddSong(text);
        JsonArray row = json(text);
        if (row.get(0).getAsInt() == 1) return hddSong(row.get(1).getAsString());
        return BoxPlayer.row(row.get(0).getAsInt(), row.get(1).getAsString(), row.get(2).getAsString(),
                row.get(3).getAsString(), row.get(4).getAsString(), row.get(5).getAsString());
    }

    private JsonArray hddSong(String id) {
        BoxData.Song song = BoxData.isNumber(id) ? data.song(Integer.parseInt(id)) : null;
        if (song == null) System.out.println("KtvBoxStub: unknown song " + id);
        return song == null ? null : data.mediaRow(song);
    }

    private synchronized void tickDownloads() {
        int before = player.downloadCount();
        List<JsonArray> progress = player.advanceDownloads(data.player.get("downloadStep").getAsInt());
        for (JsonArray p : progress) sendAll(57, p.toString());
        if (player.downloadCount() != before) push(18);
    }

    private void push(int... ops) {
        for (int op : ops) sendAll(op, state(op));
    }

    private void sendAll(int op, String body) {
        for (Client c : clients) c.send(op, body);
    }

    private static JsonArray json(String body) {
        return JsonParser.parseString(body).getAsJsonArray();
    }

    static byte[] frame(int op, int commandId, String body) {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ByteBuffer buf = ByteBuffer.allocate(HEADER + bytes.length).order(ByteOrder.LITTLE_ENDIAN);
        buf.putShort((short) MAGIC).putShort((short) op).putInt(commandId).putInt(bytes.length).put(bytes);
        return buf.array();
    }

    /** One connected app; its reader thread handles frames in arrival order. */
    private final class Client {
        private final Socket socket;
        private int requestId;

        Client(Socket socket) {
            this.socket = socket;
        }

        void readLoop() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                byte[] header = new byte[HEADER];
                while (true) {
                    in.readFully(header);
                    ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
                    if ((h.getShort() & 0xffff) != MAGIC) break;
                    int op = h.getShort();
                    requestId = h.getInt();
                    byte[] body = new byte[Math.max(h.getInt(), 0)];
                    in.readFully(body);
                    handleSafely(op, new String(body, StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                // client gone
            }
            close();
        }

        private void handleSafely(int op, String body) {
            try {
                handle(this, op, body);
            } catch (RuntimeException e) {
                System.out.println("KtvBoxStub: bad body for opcode " + op + ": " + body);
            }
        }

        /** The box's HTTP root as this client reaches it, for image URLs in replies. */
        String imageRoot() {
            return "http://" + socket.getLocalAddress().getHostAddress() + ":" + http.port() + "/";
        }

        /** The box's address as this client reaches it. */
        String address() {
            return socket.getLocalAddress().getHostAddress();
        }

        /** A reply carries the commandId of the request being handled. */
        void reply(int op, String body) {
            send(op, requestId, body);
        }

        /** A push carries commandId 0. */
        void send(int op, String body) {
            send(op, 0, body);
        }

        private synchronized void send(int op, int commandId, String body) {
            try {
                OutputStream out = socket.getOutputStream();
                out.write(frame(op, commandId, body));
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            clients.remove(this);
            try {
                socket.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }
}
