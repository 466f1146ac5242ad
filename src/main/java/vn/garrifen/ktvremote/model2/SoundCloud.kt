/*
 * Models a track with an id, a title and a user, filled by Gson and passed as a Parcel. Every
 * field has a default, so the no-argument form gives id 0, an empty title and a user with an empty
 * username. The parcel order is id, then title, then the user's username, and the parcel
 * constructor reads them in that same order.
 */
package vn.garrifen.ktvremote.model2

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class SoundCloud(
  @SerializedName("id")
  val id: Int = 0,
  @SerializedName("title")
  val title: String = "",
  @SerializedName("user")
  val user: SoundCloudUser = SoundCloudUser()
): Parcelable {
  data class SoundCloudUser(
    @SerializedName("username")
    var username: String = ""
  ): Parcelable {
    /**
     * The !! throws if null was read. Username is a non-null String, so writeToParcel never stores
     * null there.
     */
    private constructor(parcel: Parcel): this(
      parcel.readString()!!
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
      parcel.writeString(username)
    }

    override fun describeContents(): Int {
      return 0
    }

    companion object CREATOR : Parcelable.Creator<SoundCloudUser> {
      override fun createFromParcel(parcel: Parcel): SoundCloudUser {
        return SoundCloudUser(parcel)
      }

      override fun newArray(size: Int): Array<SoundCloudUser?> {
        return arrayOfNulls(size)
      }
    }
  }

  // The user is stored inline, without a class name in front of it
  private constructor(parcel: Parcel): this(
    parcel.readInt(),
    parcel.readString()!!,
    SoundCloudUser.CREATOR.createFromParcel(parcel)
  )

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeInt(id)
    parcel.writeString(title)
    // Written last to match the constructor, which reads the user after id and title. Flags are
    // passed as 0.
    user.writeToParcel(parcel, 0)
  }

  override fun describeContents(): Int {
    return 0
  }

  companion object CREATOR : Parcelable.Creator<SoundCloud> {
    override fun createFromParcel(parcel: Parcel): SoundCloud {
      return SoundCloud(parcel)
    }

    override fun newArray(size: Int): Array<SoundCloud?> {
      return arrayOfNulls(size)
    }
  }
}
