/*
 * Holds the "collection" list of SoundCloud tracks, which defaults to an empty list. It is
 * parcelled as a count followed by each track, using SoundCloud's own write and read methods.
 */
package vn.garrifen.ktvremote.model2

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class SoundCloudResponse(
  @SerializedName("collection")
  val collection : List<SoundCloud> = emptyList()
): Parcelable {
  // The list is stored as its size followed by each item inline
  private constructor(parcel: Parcel): this(
    parcel.readInt().let { size ->
      ArrayList<SoundCloud>(size).apply {
        // Reads the stored number of tracks in write order. For example, a count of 3 reads three
        // tracks, and a count of 0 gives an empty list.
        repeat(size) { add(SoundCloud.CREATOR.createFromParcel(parcel)) }
      }
    }
  )

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    // The count must come before the tracks, since the constructor sizes its list and loops on it.
    parcel.writeInt(collection.size)
    for (track in collection) {
      track.writeToParcel(parcel, 0)
    }
  }

  override fun describeContents(): Int {
    return 0
  }

  companion object CREATOR : Parcelable.Creator<SoundCloudResponse> {
    override fun createFromParcel(parcel: Parcel): SoundCloudResponse {
      return SoundCloudResponse(parcel)
    }

    override fun newArray(size: Int): Array<SoundCloudResponse?> {
      return arrayOfNulls(size)
    }
  }
}
