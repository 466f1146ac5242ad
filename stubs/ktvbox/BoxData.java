/* Part of the stand-in for the karaoke box (see KtvBoxStub): its data file. */
package ktvbox;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The box's catalogue as read from box-data.json, and the list queries (116-119) computed from it.
 */
final class BoxData {

    static final class Song {
        int id;
        String name;
        int[] singers;
        int category;
        int language;
        int local;
        @SerializedName("new") int isNew;
        int hot;
    }

    static final class Singer {
        int id;
        String name;
        int location;
    }

    static final class Named {
        int id;
        String name;
    }

    static final class UsbFile {
        int id;
        String name;
        String path;
    }

    static final class RecordFile {
        String name;
        long createdAt;
        int duration;
        boolean converting;
    }

    static final class Track {
        String id;
        String title;
        String user;
        String thumb;
    }

    JsonObject settings;
    JsonObject player;
    JsonObject system;
    JsonObject appConfig;
    JsonObject appUpdate;
    JsonObject admin;
    List<Named> categories;
    List<Named> languages;
    List<Singer> singers;
    List<Song> songs;
    List<UsbFile> usbFiles;
    List<RecordFile> recordFiles;
    Map<String, List<Integer>> favourites;
    Map<String, List<Track>> online;

    static BoxData load(String path) throws IOException {
        try (Reader in = Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(in, BoxData.class);
        }
    }

    Song song(int id) {
        for (Song s : songs) {
            if (s.id == id) return s;
        }
        return null;
    }

    Singer singer(int id) {
        for (Singer s : singers) {
            if (s.id == id) return s;
        }
        return null;
    }

    /** Reply 130: [[name, createdAt (epoch ms), duration (s), converting 1|0], ...]. */
    JsonArray recordRows() {
        JsonArray rows = new JsonArray();
        for (RecordFile f : recordFiles) {
            JsonArray row = new JsonArray();
            row.add(f.name);
            row.add(f.createdAt);
            row.add(String.valueOf(f.duration));
            row.add(f.converting ? 1 : 0);
            rows.add(row);
        }
        return rows;
    }

    /** Removes the named recordings; returns how many there were. */
    int deleteRecords(JsonArray names) {
        int before = recordFiles.size();
        recordFiles.removeIf(f -> names.contains(new JsonPrimitive(f.name)));
        return before - recordFiles.size();
    }

    UsbFile usbFile(int id) {
        for (UsbFile f : usbFiles) {
            if (f.id == id) return f;
        }
        return null;
    }

    String singerName(Song song, int index) {
        if (index >= song.singers.length) return "";
        Singer singer = singer(song.singers[index]);
        return singer == null ? "" : singer.name;
    }

    int singerId(Song song, int index) {
        return index < song.singers.length ? song.singers[index] : 0;
    }

    /** [id, name, singerId, singerId2, singerId3, singerName, singerName2, singerName3, local] */
    JsonArray songRow(Song s) {
        JsonArray row = new JsonArray();
        row.add(s.id);
        row.add(s.name);
        for (int i = 0; i < 3; i++) row.add(singerId(s, i));
        for (int i = 0; i < 3; i++) row.add(singerName(s, i));
        row.add(s.local);
        return row;
    }

    /** Queue row of an HDD song: [1, "id", "name", "location", "extra", "singer"]. */
    JsonArray mediaRow(Song s) {
        return BoxPlayer.row(1, String.valueOf(s.id), s.name, "", "", singerName(s, 0));
    }

    /** Queue row of a USB file: [3, "id", "name", "", "path", ""]. */
    JsonArray mediaRow(UsbFile f) {
        return BoxPlayer.row(3, String.valueOf(f.id), f.name, "", f.path, "");
    }

    /** Query 116: [rid, keyword, category, language, singerId, sort, listType, [ids], perPage, offset]. */
    JsonArray songPage(JsonArray q) {
        String keyword = fold(q.get(1).getAsString());
        Set<Integer> ids = new HashSet<>();
        for (JsonElement e : q.get(7).getAsJsonArray()) ids.add(e.getAsInt());
        List<JsonArray> rows = new ArrayList<>();
        for (Song s : songs) {
            if (matches(s, keyword, q.get(2).getAsInt(), q.get(3).getAsInt(), q.get(4).getAsInt(),
                    q.get(6).getAsInt(), ids)) {
                rows.add(songRow(s));
            }
        }
        return pageReply(q.get(0), rows, q.get(8).getAsInt(), q.get(9).getAsInt());
    }

    private boolean matches(Song s, String keyword, int category, int language, int singerId,
                            int listType, Set<Integer> ids) {
        if (!keyword.isEmpty() && !fold(s.name + " " + singerNames(s)).contains(keyword)) return false;
        if (category >= 0 && s.category != category) return false;
        if (language >= 0 && s.language != language) return false;
        if (singerId >= 0 && !hasSinger(s, singerId)) return false;
        if (listType == 1 && s.hot == 0) return false;
        if (listType == 3 && s.isNew == 0) return false;
        return ids.isEmpty() || ids.contains(s.id);
    }

    private boolean hasSinger(Song s, int singerId) {
        for (int id : s.singers) {
            if (id == singerId) return true;
        }
        return false;
    }

    private String singerNames(Song s) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < s.singers.length; i++) names.append(singerName(s, i)).append(' ');
        return names.toString();
    }

    /** Query 101: [offset, count]; reply [offset, 1, n, n file names], or [offset, 0, 0] past the end. */
    JsonArray usbPage(JsonArray q) {
        int offset = q.get(0).getAsInt();
        int end = Math.min(usbFiles.size(), offset + q.get(1).getAsInt());
        JsonArray reply = new JsonArray();
        reply.add(offset);
        reply.add(offset < end ? 1 : 0);
        reply.add(Math.max(end - offset, 0));
        for (int i = offset; i < end; i++) reply.add(usbFiles.get(i).name);
        return reply;
    }

    /** The favourites of a phone number (139, 140): [0, message, [[9 song fields], ...]]. */
    JsonArray favouriteReply(String phone, String message) {
        JsonArray rows = new JsonArray();
        for (int id : favourites.getOrDefault(phone, new ArrayList<>())) {
            Song s = song(id);
            if (s != null) rows.add(songRow(s));
        }
        JsonArray reply = new JsonArray();
        reply.add(0);
        reply.add(message);
        reply.add(rows);
        return reply;
    }

    /** Query 140: [phone, songId]; the list without the song. */
    JsonArray removeFavourite(JsonArray q) {
        String phone = q.get(0).getAsString();
        List<Integer> ids = favourites.get(phone);
        if (ids != null) ids.remove(Integer.valueOf(q.get(1).getAsInt()));
        return favouriteReply(phone, "Removed from favourites");
    }

    /** Query 141: [phone, songId]; reply [code, message], 0 when added. */
    JsonArray addFavourite(JsonArray q) {
        int id = q.get(1).getAsInt();
        List<Integer> ids = favourites.computeIfAbsent(q.get(0).getAsString(), k -> new ArrayList<>());
        JsonArray reply = new JsonArray();
        if (song(id) == null) {
            reply.add(1);
            reply.add("Unknown song");
        } else if (ids.contains(id)) {
            reply.add(2);
            reply.add("Already in favourites");
        } else {
            ids.add(id);
            reply.add(0);
            reply.add("Added to favourites");
        }
        return reply;
    }

    /** Query 117: [rid, keyword, perPage, offset]; rows [id, "name", locationId]. */
    JsonArray singerPage(JsonArray q) {
        String keyword = fold(q.get(1).getAsString());
        List<JsonArray> rows = new ArrayList<>();
        for (Singer s : singers) {
            if (fold(s.name).contains(keyword)) {
                JsonArray row = new JsonArray();
                row.add(s.id);
                row.add(s.name);
                row.add(s.location);
                rows.add(row);
            }
        }
        return pageReply(q.get(0), rows, q.get(2).getAsInt(), q.get(3).getAsInt());
    }

    /** Queries 118 and 119: [rid]; rows [id, "name"]. */
    JsonArray namedList(JsonArray q, List<Named> items) {
        List<JsonArray> rows = new ArrayList<>();
        for (Named n : items) {
            JsonArray row = new JsonArray();
            row.add(n.id);
            row.add(n.name);
            rows.add(row);
        }
        return pageReply(q.get(0), rows, rows.size(), 0);
    }

    /** [rid, 1, total, rows from offset]. */
    private static JsonArray pageReply(JsonElement rid, List<JsonArray> all, int perPage, int offset) {
        JsonArray page = new JsonArray();
        for (int i = Math.max(offset, 0); i < all.size() && i < offset + perPage; i++) {
            page.add(all.get(i));
        }
        JsonArray reply = new JsonArray();
        reply.add(rid);
        reply.add(1);
        reply.add(all.size());
        reply.add(page);
        return reply;
    }

    /** Online tracks of a source whose title or user holds every word of the keyword. */
    List<Track> tracks(String source, String keyword) {
        List<Track> found = new ArrayList<>();
        for (Track t : online.get(source)) {
            String text = fold(t.title + " " + t.user);
            boolean all = true;
            for (String word : fold(keyword).trim().split("\\s+")) all &= text.contains(word);
            if (all) found.add(t);
        }
        return found;
    }

    /**
     * Query 111: [keyword, pageToken, perPage]; reply [nextPageToken, [id, title, thumbUrl]...].
     * The token is the offset of the next page ("" is the first).
     */
    JsonArray youtubePage(JsonArray q, String imageRoot) {
        List<Track> found = tracks("youtube", q.get(0).getAsString());
        String token = q.get(1).getAsString();
        int offset = token.isEmpty() ? 0 : Integer.parseInt(token);
        int end = Math.min(found.size(), offset + q.get(2).getAsInt());
        JsonArray reply = new JsonArray();
        reply.add(String.valueOf(Math.max(end, offset)));
        for (int i = offset; i < end; i++) {
            JsonArray row = new JsonArray();
            row.add(found.get(i).id);
            row.add(found.get(i).title);
            row.add(imageRoot + found.get(i).thumb);
            reply.add(row);
        }
        return reply;
    }

    /** Query 112: [text]; the titles of the YouTube tracks that match it. */
    JsonArray suggestions(JsonArray q) {
        JsonArray titles = new JsonArray();
        for (Track t : tracks("youtube", q.get(0).getAsString())) titles.add(t.title);
        return titles;
    }

    /**
     * Queries 113 (SoundCloud) and 114 (MixCloud): [keyword, offset, perPage]; rows {id, title,
     * username, url}, where a SoundCloud id is a number and a MixCloud url is its id.
     */
    JsonArray trackPage(JsonArray q, String source) {
        List<Track> found = tracks(source, q.get(0).getAsString());
        int offset = q.get(1).getAsInt();
        JsonArray page = new JsonArray();
        for (int i = Math.max(offset, 0); i < found.size() && i < offset + q.get(2).getAsInt(); i++) {
            Track t = found.get(i);
            JsonObject row = new JsonObject();
            if (isNumber(t.id)) row.addProperty("id", Integer.parseInt(t.id));
            row.addProperty("title", t.title);
            row.addProperty("username", t.user);
            row.addProperty("url", t.id);
            page.add(row);
        }
        return page;
    }

    /** Reply 66: ten strings; index 3 is "1" when HDD songs are on, index 9 the box language. */
    JsonArray systemInfo() {
        JsonArray info = new JsonArray();
        info.add(text(system, "name"));
        info.add(text(system, "version"));
        info.add(text(system, "model"));
        info.add(settings.get("enableHddSongs").getAsBoolean() ? "1" : "0");
        info.add(String.valueOf(songs.size()));
        info.add(String.valueOf(singers.size()));
        info.add(text(system, "serial"));
        info.add(text(system, "mac"));
        info.add(text(system, "build"));
        info.add(text(system, "language"));
        return info;
    }

    /** True when an image named by the HTTP path exists in the data, e.g. "thumb_hdd/1001". */
    boolean hasImage(String folder, String name) {
        if (folder.equals("thumb_hdd")) return isNumber(name) && song(Integer.parseInt(name)) != null;
        if (folder.equals("singer")) return isNumber(name) && singerByImageNumber(Integer.parseInt(name));
        if (folder.equals("thumb_online")) return hasTrack(name);
        return false;
    }

    /** The app names singer images locationId * 1000000 + singerId. */
    private boolean singerByImageNumber(int number) {
        Singer s = singer(number % 1000000);
        return s != null && s.location == number / 1000000;
    }

    private boolean hasTrack(String id) {
        for (List<Track> tracks : online.values()) {
            for (Track t : tracks) {
                if (t.id.equals(id)) return true;
            }
        }
        return false;
    }

    static String text(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsString() : "";
    }

    static boolean isNumber(String s) {
        return s.matches("\\d{1,9}");
    }

    /** Lower case without Vietnamese accents, so "mua" finds "Mưa". */
    static String fold(String s) {
        String plain = Normalizer.normalize(s.toLowerCase(Locale.ROOT), Normalizer.Form.NFD);
        return plain.replaceAll("\\p{M}", "").replace('đ', 'd');
    }
}
