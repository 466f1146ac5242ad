package ktvbox;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The admin settings (21, 42, 43, 61, 69, 71, 86, 90-93, 96, 98, 99, 50, 51): an empty body asks
 * for the values, a body saves them; the box keeps what it was last sent. Starts from "admin" in
 * box-data.json.
 */
final class BoxAdmin {

    private final BoxData data;
    private final JsonObject admin;
    private int pings;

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
            default: return "";
        }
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
