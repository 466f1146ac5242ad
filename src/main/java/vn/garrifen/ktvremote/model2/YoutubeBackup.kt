package vn.garrifen.ktvremote.model2

/** A YouTube search result as the box's diagnostic search (95) returns it: its list of videos. */
class YoutubeBackup(val list: List<Item> = emptyList()) {
    class Item(val videoId: String = "", val title: String = "")
}
