/* Part of the stand-in for the karaoke box (see KtvBoxStub): its player. */
package ktvbox;

import com.google.gson.JsonArray;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Player state: current media, queue, recent list, downloads, volume and vocal. A media row is
 * [type, "id", "name", "location", "extra", "singer"] (1 HDD song, 3 USB file, 6 YouTube,
 * 7 SoundCloud, 8 MixCloud). The caller serialises access.
 */
final class BoxPlayer {

    private static final int RECENT_MAX = 50;

    private final BoxData data;
    private final List<JsonArray> queue = new ArrayList<>();
    private final List<JsonArray> recent = new ArrayList<>();
    private final Map<Integer, Integer> downloads = new LinkedHashMap<>();
    private JsonArray current;
    private int playState;
    private int volume;
    private int vocal;

    BoxPlayer(BoxData data) {
        this.data = data;
        this.volume = data.player.get("volume").getAsInt();
        this.vocal = data.player.get("vocal").getAsInt();
    }

    static JsonArray row(int type, String id, String name, String location, String extra, String singer) {
        JsonArray row = new JsonArray();
        row.add(type);
        row.add(id);
        row.add(name);
        row.add(location);
        row.add(extra);
        row.add(singer);
        return row;
    }

    /** YouTube (6) and MixCloud (8) rows carry a throwaway id, so they match on extra (video id, url). */
    static boolean same(JsonArray a, JsonArray b) {
        int type = a.get(0).getAsInt();
        if (type != b.get(0).getAsInt()) return false;
        int key = (type == 6 || type == 8) ? 4 : 1;
        return a.get(key).getAsString().equals(b.get(key).getAsString());
    }

    /** Reply 13: [playState, volume, vocal, status, current row when something plays]. */
    JsonArray footer() {
        JsonArray footer = new JsonArray();
        footer.add(playState);
        footer.add(volume);
        footer.add(vocal);
        footer.add(0); // status
        if (current != null) footer.add(current);
        return footer;
    }

    JsonArray queueRows() {
        return rows(queue);
    }

    JsonArray recentRows() {
        return rows(recent);
    }

    private static JsonArray rows(List<JsonArray> list) {
        JsonArray rows = new JsonArray();
        for (JsonArray row : list) rows.add(row);
        return rows;
    }

    /** Reply 18: [[[9 song fields], position], ...]. */
    JsonArray downloadRows() {
        JsonArray rows = new JsonArray();
        for (Map.Entry<Integer, Integer> d : downloads.entrySet()) {
            JsonArray row = new JsonArray();
            row.add(data.songRow(data.song(d.getKey())));
            row.add(d.getValue());
            rows.add(row);
        }
        return rows;
    }

    int downloadCount() {
        return downloads.size();
    }

    /** Moves every download on by step percent; returns [["id", position], ...] for 57 pushes. */
    List<JsonArray> advanceDownloads(int step) {
        List<JsonArray> progress = new ArrayList<>();
        Iterator<Map.Entry<Integer, Integer>> it = downloads.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Integer> d = it.next();
            int position = Math.min(100, d.getValue() + step);
            JsonArray item = new JsonArray();
            item.add(String.valueOf(d.getKey()));
            item.add(position);
            progress.add(item);
            if (position < 100) {
                d.setValue(position);
            } else {
                data.song(d.getKey()).local = 1;
                it.remove();
            }
        }
        return progress;
    }

    void playPause() {
        if (current == null) {
            next();
        } else {
            playState = 1 - playState;
        }
    }

    void replay() {
        if (current != null) playState = 1;
    }

    /** The head of the queue becomes current; the old current goes to the recent list. */
    void next() {
        play(queue.isEmpty() ? null : queue.remove(0));
    }

    void setVolume(int value) {
        volume = Math.max(0, Math.min(100, value));
    }

    void toggleVocal() {
        vocal = 1 - vocal;
    }

    /** Opcode 8: removes the media when queued, else appends it; starts it when nothing plays. */
    void toggleQueued(JsonArray media) {
        int index = indexOf(media);
        if (index >= 0) {
            queue.remove(index);
            forgetDownload(media);
        } else {
            queue.add(media);
            startDownload(media);
        }
        if (current == null && !queue.isEmpty()) next();
    }

    /** Appends the media unless it is queued already; starts it when nothing plays. */
    void queue(JsonArray media) {
        if (indexOf(media) < 0) {
            queue.add(media);
            startDownload(media);
        }
        if (current == null && !queue.isEmpty()) next();
    }

    /** Opcode 6: plays the media now, taking it out of the queue. */
    void playNow(JsonArray media) {
        int index = indexOf(media);
        if (index >= 0) media = queue.remove(index);
        play(media);
    }

    /** Opcode 100: cancels the download and drops the song from the queue. */
    void cancelDownload(int songId) {
        downloads.remove(songId);
        JsonArray media = row(1, String.valueOf(songId), "", "", "", "");
        int index = indexOf(media);
        if (index >= 0) queue.remove(index);
    }

    private void play(JsonArray media) {
        if (current != null) {
            recent.add(0, current);
            if (recent.size() > RECENT_MAX) recent.remove(RECENT_MAX);
        }
        current = media;
        playState = media == null ? 0 : 1;
    }

    private int indexOf(JsonArray media) {
        for (int i = 0; i < queue.size(); i++) {
            if (same(queue.get(i), media)) return i;
        }
        return -1;
    }

    private void startDownload(JsonArray media) {
        BoxData.Song song = hddSong(media);
        if (song != null && song.local == 0) downloads.putIfAbsent(song.id, 0);
    }

    private void forgetDownload(JsonArray media) {
        BoxData.Song song = hddSong(media);
        if (song != null) downloads.remove(song.id);
    }

    private BoxData.Song hddSong(JsonArray media) {
        if (media.get(0).getAsInt() != 1) return null;
        return data.song(Integer.parseInt(media.get(1).getAsString()));
    }
}
