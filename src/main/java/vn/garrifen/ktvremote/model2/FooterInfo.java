package vn.garrifen.ktvremote.model2;

/**
 * The player state the box reports in opcode 13: play state (1 playing), volume, vocal (1 on), a
 * status and the song now playing, if any.
 */
public class FooterInfo {
    private final int playState;
    private final int volume;
    private final int vocal;
    private final int status;
    private final MediaInfo mediaInfo;

    public FooterInfo(int playState, int volume, int vocal, int status, MediaInfo mediaInfo) {
        this.playState = playState;
        this.volume = volume;
        this.vocal = vocal;
        this.status = status;
        this.mediaInfo = mediaInfo;
    }

    public int getPlayState() { return playState; }
    public int getVolume() { return volume; }
    public int getVocal() { return vocal; }
    public MediaInfo getMediaInfo() { return mediaInfo; }
}
