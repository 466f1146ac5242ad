package vn.garrifen.ktvremote.model2

/**
 * The app's config: saved as JSON in the preferences, merged key by key with the remote config
 * (/app/cfg) and updated from the box's settings (opcode 115). The field names are the JSON keys.
 */
class AppConfig {
    // The ktv.api.root system property points the API at another server, such as a stand-in
    var apiRootUrl: String = System.getProperty("ktv.api.root", "https://api.example/")
    var apiKey: String = ""
    var language: String = "vi"
    var volumeStep: Int = 5
    var wifiName: String = ""
    var hotspotName: String = ""
    var enableYoutube: Boolean = true
    var enableSoundCloud: Boolean = true
    var enableMixCloud: Boolean = true
    var receiveRecordFromUsb: Boolean = false
    var receiveRecordFromSms: Boolean = false
    var enableHddSongs: Boolean = true
    var enableRecord: Boolean = false
    var searchPage: Int = 10
    var userKeyword: String = ""
    var mixCloudKeyword: String = ""

    /** Keys of the online sources switched on: "youtube", "soundcloud", "mixcloud". */
    fun onlineSources(): List<String> = listOfNotNull(
        "youtube".takeIf { enableYoutube },
        "soundcloud".takeIf { enableSoundCloud },
        "mixcloud".takeIf { enableMixCloud }
    )
    val isYoutubeEnabled get() = enableYoutube
    val isSoundCloudEnabled get() = enableSoundCloud
    val isMixCloudEnabled get() = enableMixCloud
    val isHddSongsEnabled get() = enableHddSongs
    val isRecordEnabled get() = enableRecord
}
