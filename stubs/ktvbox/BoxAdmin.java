/* Part of the stand-in for the karaoke box (see KtvBoxStub): its admin settings and jobs. */
package ktvbox;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

/**
 * The admin settings (21, 42, 43, 61, 69, 71, 86, 90-93, 96, 98, 99, 50, 51; part 2: 28-30, 40,
 * 94, 74, 64, 62, 46, 47, 49, 87, 88, 95, 97): an empty body asks
 * for the values, a body saves them; the box keeps what it was last sent. Starts from "admin" in
 * box-data.json.
 */
final class BoxAdmin {

    private final BoxData data;
    private final JsonObject admin;
    private int pings;
    /** Percent of the running HDD scan and DB download, -1 when none runs. */
    private int scanned = -1;
    private int downloaded = -1;
    private int downloadOp;
    private String downloadName;

    BoxAdmin(BoxData data) {
        this.data = data;
        this.admin = data.admin;
    }

    /** The current value of one admin setting, e.g. "screenMode", or of the system ("adminPassword"). */
    JsonElement get(String key) {
        return admin.has(key) ? admin.get(key) : data.system.get(key);
    }

    /** The reply to a settings opcode; address is the box's address as the app reaches it. */
    String reply(int op, String body, String address) {
        boolean ask = body.trim().isEmpty();
        switch (op) {
            case 21: return password(body);
            case 42: return BoxData.text(data.system, "language");
            case 43: return language(body);
            case 61: admin.addProperty("updateRequest", body); return "52428800|52428800|" + admin.getAsJsonObject("update").get(body.equals("2") ? "beta" : "stable").getAsString();
            case 69: return ask ? values("audio") : save("audio", json(body));
            case 71: return ask ? values("welcome") : save("welcome", json(body));
            case 86: return ask ? values("hotspot") : saveHotspot(json(body));
            case 90: return ask ? values("otherSettings") : save("otherSettings", json(body));
            case 91: return ask ? values("record") : saveRecord(json(body));
            case 92: return systemInfo(address);
            case 93: return admin.get("licence").toString();
            case 96: return ask ? pingList() : saveManualServer(body.trim());
            case 28: return autoplayRows().toString();
            case 29: return editAutoplay(Integer.parseInt(body.trim()), true);
            case 30: return editAutoplay(Integer.parseInt(body.trim()), false);
            case 40: return removeSongs(json(body));
            case 94: return cleanHdd(json(body));
            case 74: return ask ? values("musicStore") : saveMusicStore(json(body));
            case 64: return scanHdd(body.trim());
            case 62: case 46: case 47: return songDb(op, body.trim());
            case 49: return ask ? values("online") : save("online", json(body));
            case 87: return onlinePings().toString();
            case 88: return ask ? values("youtube") : saveYoutube(json(body));
            default: return "";
        }
    }

    /** Autoplay list (28): the song rows of the ids in "autoplay". */
    private JsonArray autoplayRows() {
        JsonArray rows = new JsonArray();
        for (JsonElement id : admin.getAsJsonArray("autoplay")) {
            BoxData.Song song = data.song(id.getAsInt());
            if (song != null) rows.add(data.songRow(song));
        }
        return rows;
    }

    /** 29 adds, 30 removes a song id; "1" when the list changed, else "0". */
    private String editAutoplay(int id, boolean add) {
        JsonArray list = admin.getAsJsonArray("autoplay");
        JsonPrimitive value = new JsonPrimitive(id);
        if (add == list.contains(value) || data.song(id) == null) return "0";
        if (add) list.add(value); else list.remove(value);
        return "1";
    }

    /** 40 [1, [ids]] removes the songs, [2, [ids]] only their files (no longer local); replies [action, n, message]. */
    private String removeSongs(JsonArray request) {
        int action = request.get(0).getAsInt();
        int n = 0;
        for (JsonElement id : request.get(1).getAsJsonArray()) {
            BoxData.Song song = data.song(id.getAsInt());
            if (song == null) continue;
            if (action == 1) data.songs.remove(song); else song.local = 0;
            n++;
        }
        JsonArray reply = new JsonArray();
        reply.add(action);
        reply.add(n);
        reply.add((action == 1 ? "Songs removed: " : "Files removed: ") + n);
        return reply.toString();
    }

    /**
     * 94 [1]: [status, [[languageId, name, localSongs], ...]]; [2, count, [languages]] starts a
     * clean-up ([2, 1, text], running); [3] cancels it ([2, 0, text]). The last request is kept in
     * "hddClean".
     */
    private String cleanHdd(JsonArray request) {
        int code = request.get(0).getAsInt();
        JsonArray reply = new JsonArray();
        if (code == 1) {
            JsonArray languages = new JsonArray();
            int total = 0;
            for (BoxData.Named language : data.languages) {
                int count = 0;
                for (BoxData.Song song : data.songs) {
                    if (song.language == language.id && song.local == 1) count++;
                }
                total += count;
                JsonArray row = new JsonArray();
                row.add(language.id);
                row.add(language.name);
                row.add(count);
                languages.add(row);
            }
            reply.add("HDD: " + total + " songs");
            reply.add(languages);
            return reply.toString();
        }
        admin.addProperty("hddClean", request.toString());
        reply.add(2);
        reply.add(code == 2 ? 1 : 0);
        reply.add(code == 2 ? "Cleaning " + request.get(1).getAsInt() + " files" : "Clean-up cancelled");
        return reply.toString();
    }

    /** 74 save ["password", hddSongs, undownload, onHdd]; the HDD-songs switch is also in the settings (115). */
    private String saveMusicStore(JsonArray sent) {
        data.settings.add("enableHddSongs", sent.get(1));
        return save("musicStore", sent);
    }

    /**
     * 64 "" starts a scan ("type|message|percent|x"; type 1 while it runs, 0 when it ends, 2 when
     * cancelled); "2" cancels it. Kept in "scan"; the box's clock moves it on (tick).
     */
    private String scanHdd(String body) {
        boolean cancel = body.equals("2");
        admin.addProperty("scan", cancel ? "cancelled" : "scanning");
        scanned = cancel ? -1 : 0;
        return cancel ? "2|Scan cancelled|0|0" : scanLine();
    }

    private String scanLine() {
        if (scanned < 100) return "1|Scanning HDD " + scanned + "%|" + scanned + "|0";
        int local = 0;
        for (BoxData.Song song : data.songs) local += song.local;
        return "0|Scan complete: " + local + " songs on the HDD|100|0";
    }

    /**
     * 62 updates the song DB (done at once), 46 "1"-"3" downloads a DB, "4" cancels, 47 downloads
     * the user DB; replies [op, 0, status (1 running, 2 done, 0 cancelled), text], a download
     * moving on by the box's clock (tick). The last request is kept in "db".
     */
    private String songDb(int op, String body) {
        admin.addProperty("db", op + ":" + body);
        if (op == 62) return dbLine(op, 2, "Song database is up to date");
        if (body.equals("4")) {
            downloaded = -1;
            return dbLine(op, 0, "Download cancelled");
        }
        downloadOp = op;
        downloadName = op == 47 ? "user database" : "database " + body;
        downloaded = 0;
        return downloadLine();
    }

    private String downloadLine() {
        if (downloaded < 100) return dbLine(downloadOp, 1, "Downloading " + downloadName + " " + downloaded + "%");
        return dbLine(downloadOp, 2, "Downloaded " + downloadName);
    }

    private static String dbLine(int op, int status, String text) {
        JsonArray reply = new JsonArray();
        reply.add(op);
        reply.add(0);
        reply.add(status);
        reply.add(text);
        return reply.toString();
    }

    /** One tick of the box's clock: a running scan (64) and DB download (46, 47) move on by "jobStep" %, pushing their progress, and end at 100 %. */
    void tick(java.util.function.BiConsumer<Integer, String> push) {
        int step = admin.get("jobStep").getAsInt();
        if (scanned >= 0) {
            scanned = Math.min(100, scanned + step);
            push.accept(64, scanLine());
            if (scanned == 100) {
                scanned = -1;
                admin.addProperty("scan", "done");
            }
        }
        if (downloaded >= 0) {
            downloaded = Math.min(100, downloaded + step);
            push.accept(downloadOp, downloadLine());
            if (downloaded == 100) downloaded = -1;
        }
    }

    /** 87: [[domain, "NN ms"], ...]; each request pings again. */
    private JsonArray onlinePings() {
        pings++;
        JsonArray rows = new JsonArray();
        int base = 30;
        for (JsonElement domain : admin.getAsJsonArray("onlineDomains")) {
            rows.add(pingRow(domain.getAsString(), base + pings % 7));
            base += 10;
        }
        return rows;
    }

    /** 88 save ["output", cache, "cacheQuality", mixSongs, maxCacheGb] into "youtube" after its chip. */
    private String saveYoutube(JsonArray sent) {
        JsonArray kept = admin.getAsJsonArray("youtube");
        for (int i = 0; i < sent.size(); i++) kept.set(i + 1, sent.get(i));
        return saved();
    }

    /**
     * 95 [site, keyword, true]: one reply [key, site, id, log, body]; "ping" answers with a log
     * only, a search wraps its result JSON in RESULT markers. 97 [site, id, true]: the download
     * replies [site, log, body]: two progress lines, then the file as JSON.
     */
    java.util.List<String> diagnostic(int op, JsonArray request) {
        String site = request.get(0).getAsString();
        java.util.List<String> replies = new java.util.ArrayList<>();
        if (op == 97) {
            String id = request.get(1).getAsString();
            for (String body : new String[]{"Download progress: 50%", "Download progress: 100%",
                    "{\"file\":\"/hdd/online/" + id + ".mp4\"}"}) {
                JsonArray reply = new JsonArray();
                reply.add(site);
                reply.add("download " + id);
                reply.add(body);
                replies.add(reply.toString());
            }
            return replies;
        }
        JsonArray reply = new JsonArray();
        reply.add(site);
        reply.add(site);
        reply.add("");
        if (site.equals("ping")) {
            JsonArray ping = onlinePings().get(0).getAsJsonArray();
            reply.add("Ping " + ping.get(0).getAsString() + ": " + ping.get(1).getAsString());
            reply.add("");
        } else {
            reply.add("Searched " + site + " for " + request.get(1).getAsString());
            reply.add("Request sent<br/>RESULT==========><br/>" + searchResult(site, request.get(1).getAsString())
                    + "<br/>RESULT==========>Done");
        }
        replies.add(reply.toString());
        return replies;
    }

    /** The site's own result shape: YouTube {list:[{videoId,title}]}, SoundCloud {collection:[{id,title,user:{username}}]}, MixCloud {data:[{url,name,user:{name}}]}. */
    private String searchResult(String site, String keyword) {
        JsonArray rows = new JsonArray();
        for (BoxData.Track track : data.online.get(site)) {
            if (!track.title.toLowerCase().contains(keyword.toLowerCase())) continue;
            JsonObject row = new JsonObject();
            JsonObject user = new JsonObject();
            if (site.equals("youtube")) {
                row.addProperty("videoId", track.id);
                row.addProperty("title", track.title);
            } else if (site.equals("soundcloud")) {
                row.addProperty("id", Integer.parseInt(track.id));
                row.addProperty("title", track.title);
                user.addProperty("username", track.user);
                row.add("user", user);
            } else {
                row.addProperty("url", track.id);
                row.addProperty("name", track.title);
                user.addProperty("name", track.user);
                row.add("user", user);
            }
            rows.add(row);
        }
        JsonObject result = new JsonObject();
        result.add(site.equals("youtube") ? "list" : site.equals("soundcloud") ? "collection" : "data", rows);
        return result.toString();
    }

    /** The lines the box reports while it downloads its player software (99). */
    JsonArray yougoLines() {
        return admin.getAsJsonArray("yougo");
    }

    /** 98 toggles single/dual screen; 50 reboots and 51 shuts down (recorded only, no reply). */
    void power(int op) {
        if (op == 98) admin.addProperty("screenMode", admin.get("screenMode").getAsInt() == 1 ? 2 : 1);
        else admin.addProperty("power", op == 50 ? "reboot" : "shutdown");
    }

    private String password(String body) {
        if (body.length() != 4) return "0";
        data.system.addProperty("adminPassword", body);
        return "1";
    }

    private String language(String body) {
        if (!body.equals("vi") && !body.equals("en")) return "0";
        data.system.addProperty("language", body);
        return body;
    }

    /** [1, value...] */
    private String values(String key) {
        JsonArray reply = new JsonArray();
        reply.add(1);
        reply.addAll(admin.getAsJsonArray(key));
        return reply.toString();
    }

    /** Keeps the values sent, a null keeping the one before; replies [2, 0, message]. */
    private String save(String key, JsonArray sent) {
        JsonArray kept = admin.getAsJsonArray(key);
        for (int i = 0; i < kept.size() && i < sent.size(); i++) {
            if (!sent.get(i).isJsonNull()) kept.set(i, sent.get(i));
        }
        if (key.equals("audio")) data.settings.add("volumeStep", kept.get(4));
        return saved();
    }

    /** The max-file and volume numbers come as text; the record switch is also in the settings (115). */
    private String saveRecord(JsonArray sent) {
        sent.set(2, JsonParser.parseString(sent.get(2).getAsString().trim()));
        sent.set(3, JsonParser.parseString(sent.get(3).getAsString().trim()));
        save("record", sent);
        data.settings.add("enableRecord", sent.get(0));
        return saved();
    }

    /** The remote code comes as text ("" for none); replies [2, 1]. */
    private String saveHotspot(JsonArray sent) {
        String code = sent.get(4).getAsString().trim();
        sent.set(4, JsonParser.parseString(code.isEmpty() ? "0" : code));
        save("hotspot", sent);
        data.settings.add("hotspotName", sent.get(2));
        JsonArray reply = new JsonArray();
        reply.add(2);
        reply.add(1);
        return reply.toString();
    }

    /** [1, version, hdd, mac, publicIp, yserver, time, uptime, player uptime] */
    private String systemInfo(String address) {
        JsonArray reply = new JsonArray();
        reply.add(1);
        reply.add(BoxData.text(data.system, "version"));
        reply.add(BoxData.text(data.system, "hddStatus"));
        reply.add(BoxData.text(data.system, "mac"));
        reply.add(address);
        reply.add(yserver().get("domains").getAsJsonArray().get(0).getAsString());
        reply.add(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(new java.util.Date()));
        reply.add(admin.get("uptime").getAsString());
        reply.add(admin.get("playerUptime").getAsString());
        return reply.toString();
    }

    /** [1, "", [[domain, ping], ...]]: each request pings again, so the times change. */
    private String pingList() {
        pings++;
        JsonArray rows = new JsonArray();
        int base = 20;
        for (JsonElement domain : yserver().getAsJsonArray("domains")) {
            rows.add(pingRow(domain.getAsString(), base + pings % 7));
            base += 15;
        }
        String manual = yserver().get("manual").getAsString();
        if (!manual.isEmpty()) rows.add(pingRow(manual, base + pings % 7));
        JsonArray reply = new JsonArray();
        reply.add(1);
        reply.add("");
        reply.add(rows);
        return reply.toString();
    }

    private String saveManualServer(String address) {
        yserver().addProperty("manual", address);
        return saved();
    }

    private static JsonArray pingRow(String domain, int ms) {
        JsonArray row = new JsonArray();
        row.add(domain);
        row.add(ms + " ms");
        return row;
    }

    private JsonObject yserver() {
        return admin.getAsJsonObject("yserver");
    }

    private static String saved() {
        JsonArray reply = new JsonArray();
        reply.add(2);
        reply.add(0);
        reply.add("Saved");
        return reply.toString();
    }

    private static JsonArray json(String body) {
        return JsonParser.parseString(body).getAsJsonArray();
    }
}
