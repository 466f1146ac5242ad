/*
 * Describes a file entry with an id, a path, a file name, an extension and a playlist index,
 * filled by Gson and passed as a Parcel. The playlist index defaults to -1, while the other fields
 * default to 0 or an empty string.
 */
package vn.garrifen.ktvremote.model2

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class USBFile(
  @SerializedName("id")
  val id: Int = 0,
  @SerializedName("path")
  val path: String = "",
  @SerializedName("file_name")
  val fileName: String = "",
  @SerializedName("ext")
  val ext: String = "",
  @SerializedName("playlist_index")
  val playlistIndex: Int = -1
): Parcelable {
  /**
   * Reads id, path, fileName, ext and playlistIndex in the order writeToParcel stores them.
   * Reordering either side would shift every later value. Each !! throws if a null string was
   * read.
   */
  private constructor(parcel: Parcel): this(
    parcel.readInt(),
    parcel.readString()!!,
    parcel.readString()!!,
    parcel.readString()!!,
    parcel.readInt()
  )

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeInt(id)
    parcel.writeString(path)
    parcel.writeString(fileName)
    parcel.writeString(ext)
    parcel.writeInt(playlistIndex)
  }

  override fun describeContents(): Int {
    return 0
  }

  companion object CREATOR : Parcelable.Creator<USBFile> {
    override fun createFromParcel(parcel: Parcel): USBFile {
      return USBFile(parcel)
    }

    override fun newArray(size: Int): Array<USBFile?> {
      return arrayOfNulls(size)
    }
  }
}
