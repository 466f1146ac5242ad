package vn.garrifen.ktvremote.model2;

/**
 * One media item the box can queue or play: an HDD song (type 1), a USB file (3), a YouTube video
 * (6), a SoundCloud track (7) or a MixCloud mix (8). Callers use both its properties and its
 * getters and setters, so it is a plain Java bean.
 */
public class MediaInfo {
    private int type;
    private String id = "";
    private String name = "";
    private String location = "";
    private String extra = "";
    private String singer = "";
    // Download percent, -1 when not downloading
    private int position = -1;
    // Place in the queue, -1 when not queued, -2 while playing
    private int index = -1;
    // 1 when the song is on the box
    private int localState;
    private int singerId;

    public MediaInfo() {
    }

    public MediaInfo(int type, String id, String name, String location, String extra, String singer) {
        this.type = type;
        this.id = id;
        this.name = name;
        this.location = location;
        this.extra = extra;
        this.singer = singer;
    }

    /**
     * The same media: YouTube videos by their video id in extra, since their ids are made up on
     * the app; everything else by type and id.
     */
    public boolean isSameMedia(MediaInfo other) {
        if (other == null || other.type != type) return false;
        return type == 6 ? extra.equals(other.extra) : id.equals(other.id);
    }

    public boolean matches(String id, int type) {
        return this.type == type && this.id.equals(id);
    }

    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getLocation() { return location; }
    public void setLocation(String location) { this.location = location; }
    public String getExtra() { return extra; }
    public void setExtra(String extra) { this.extra = extra; }
    public String getSinger() { return singer; }
    public void setSinger(String singer) { this.singer = singer; }
    public int getPosition() { return position; }
    public void setPosition(int position) { this.position = position; }
    public int getIndex() { return index; }
    public void setIndex(int index) { this.index = index; }
    public int getLocalState() { return localState; }
    public void setLocalState(int localState) { this.localState = localState; }
    public int getSingerId() { return singerId; }
    public void setSingerId(int singerId) { this.singerId = singerId; }
}
