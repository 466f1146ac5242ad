/*
 * Describes a song with up to three singers and a local value, moves it between Android components
 * as a Parcelable, and converts it to a nine-element JSON row or a MediaInfo item. CREATOR reads
 * fields in exactly the order writeToParcel writes them, so adding or reordering a field means
 * changing both.
 */
package vn.garrifen.ktvremote.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.JsonArray
import vn.garrifen.ktvremote.model2.MediaInfo

data class Song(
    val id: Int,
    val name: String?,
    val singerId: Int?,
    val singerId2: Int?,
    val singerId3: Int?,
    val singerName: String?,
    val singerName2: String?,
    val singerName3: String?,
    val local: Int?) : Parcelable {

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Song> {
            // Each nullable Int takes two reads, a flag and then the value when the flag is
            // non-zero, so a null singerId uses one int in the parcel and a set one uses two.
            override fun createFromParcel(source: Parcel): Song = source.run {
                Song(
                    readInt(),
                    readString(),
                    if (readInt() != 0) readInt() else null,
                    if (readInt() != 0) readInt() else null,
                    if (readInt() != 0) readInt() else null,
                    readString(),
                    readString(),
                    readString(),
                    if (readInt() != 0) readInt() else null
                )
            }
            override fun newArray(size: Int) = arrayOfNulls<Song>(size)
        }
    }

    override fun describeContents() = 0
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.run {
            writeInt(id)
            writeString(name)

            writeInt(if (singerId != null) 1 else 0)
            singerId?.let { writeInt(it) }

            writeInt(if (singerId2 != null) 1 else 0)
            singerId2?.let { writeInt(it) }

            writeInt(if (singerId3 != null) 1 else 0)
            singerId3?.let { writeInt(it) }

            writeString(singerName)
            writeString(singerName2)
            writeString(singerName3)

            writeInt(if (local != null) 1 else 0)
            local?.let { writeInt(it) }
        }
    }

    /**
     * Row columns follow the constructor order, with nulls written as an empty string or 0, so a
     * null singerId2 and a real id of 0 look the same in the row.
     */
    fun toRow(): JsonArray = JsonArray().apply {
        add(id)
        add(name ?: "")
        add(singerId ?: 0)
        add(singerId2 ?: 0)
        add(singerId3 ?: 0)
        add(singerName ?: "")
        add(singerName2 ?: "")
        add(singerName3 ?: "")
        add(local ?: 0)
    }

    /**
     * Only the first singer's name and id are carried over; the second and third singers are not
     * copied.
     */
    fun toItem(): MediaInfo = MediaInfo().apply {
        setId(this@Song.id.toString())
        setName(this@Song.name ?: "")
        setSinger(singerName ?: "")
        setLocalState(local ?: 0)
        setType(1)
        setSingerId(this@Song.singerId ?: 0)
    }
}
