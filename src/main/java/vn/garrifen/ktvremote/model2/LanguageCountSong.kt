package vn.garrifen.ktvremote.model2

import com.google.gson.JsonArray

/** One language of the HDD clean-up list (94): its id, name and song count. */
data class LanguageCountSong(val id: Int, val name: String, val countSong: Int) {
    /** The [id, name, countSong] record the clean request carries, as the box sent it. */
    fun toRecord(): JsonArray {
        val record = JsonArray()
        record.add(id)
        record.add(name)
        record.add(countSong)
        return record
    }
}
