/*
 * Models an entry with a name, a url and a user, mapped from Gson field names and passed between
 * Android components as a Parcel. The outer class writes the user first, then name and url. Its
 * parcel constructor reads them back in that same order, so both sides must change together.
 */
package vn.garrifen.ktvremote.model2

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class MixCloud(
  @SerializedName("user")
  val user: MixCloudUser,
  @SerializedName("name")
  val name: String,
  @SerializedName("url")
  val url: String
): Parcelable {
  data class MixCloudUser(
    @SerializedName("name")
    var name: String = ""
  ): Parcelable {
    /**
     * The !! throws if null was read. Name is a non-null String, so writeToParcel never stores
     * null there.
     */
    private constructor(parcel: Parcel): this(
      parcel.readString()!!
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
      parcel.writeString(name)
    }

    override fun describeContents(): Int {
      return 0
    }

    /**
     * The outer parcel constructor uses this creator to read the user's field back in place.
     */
    companion object CREATOR : Parcelable.Creator<MixCloudUser> {
      override fun createFromParcel(parcel: Parcel): MixCloudUser {
        return MixCloudUser(parcel)
      }

      override fun newArray(size: Int): Array<MixCloudUser?> {
        return arrayOfNulls(size)
      }
    }
  }

  // The user is stored inline, without a class name in front of it
  private constructor(parcel: Parcel): this(
    MixCloudUser.CREATOR.createFromParcel(parcel),
    parcel.readString()!!,
    parcel.readString()!!
  )

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    // Written before name and url because the constructor reads the user first. The caller's flags
    // are not forwarded; 0 is passed instead.
    user.writeToParcel(parcel, 0)
    parcel.writeString(name)
    parcel.writeString(url)
  }

  override fun describeContents(): Int {
    return 0
  }

  companion object CREATOR : Parcelable.Creator<MixCloud> {
    override fun createFromParcel(parcel: Parcel): MixCloud {
      return MixCloud(parcel)
    }

    override fun newArray(size: Int): Array<MixCloud?> {
      return arrayOfNulls(size)
    }
  }
}
