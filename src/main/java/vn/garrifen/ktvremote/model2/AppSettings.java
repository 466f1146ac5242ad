/*
 * Holds the box's feature switches, hotspot name and volume step, with getters only; Gson fills
 * the private fields directly from JSON.
 */
package vn.garrifen.ktvremote.model2;

/**
 * The box's settings as it sends them in opcode 115 (read by Gson).
 */
public class AppSettings {
    /**
     * A key missing from the JSON leaves its boolean false, and volumeStep likewise stays 0.
     */
    private boolean enableYoutube;
    private boolean enableSoundCloud;
    private boolean enableMixCloud;
    private boolean receiveRecordFromUsb;
    private boolean receiveRecordFromSms;
    private boolean enableHddSongs;
    private boolean enableRecord;
    /**
     * Stays empty when the key is missing, but an explicit JSON null makes it null.
     */
    private String hotspotName = "";
    private int volumeStep;

    public boolean isEnableYoutube() { return enableYoutube; }
    public boolean isEnableSoundCloud() { return enableSoundCloud; }
    public boolean isEnableMixCloud() { return enableMixCloud; }
    public boolean isReceiveRecordFromUsb() { return receiveRecordFromUsb; }
    public boolean isReceiveRecordFromSms() { return receiveRecordFromSms; }
    public boolean isEnableHddSongs() { return enableHddSongs; }
    public boolean isEnableRecord() { return enableRecord; }
    public String getHotspotName() { return hotspotName; }
    public int getVolumeStep() { return volumeStep; }
}
