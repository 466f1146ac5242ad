/*
 * Wraps a "data" list of MixCloud items and parcels it by handing each item to MixCloud's own
 * write and read methods.
 */
package vn.garrifen.ktvremote.model2

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class MixCloudData(
  @SerializedName("data")
  val data : List<MixCloud>
): Parcelable {
  // The list is stored as its size followed by each item inline
  private constructor(parcel: Parcel): this(
    parcel.readInt().let { size ->
      ArrayList<MixCloud>(size).apply {
        // Reads exactly the stored count of items, in the order they were written. For example, a
        // count of 2 reads two records, and a count of 0 gives an empty list.
        repeat(size) { add(MixCloud.CREATOR.createFromParcel(parcel)) }
      }
    }
  )

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    // The count goes first so the constructor knows how many items to read.
    parcel.writeInt(data.size)
    for (item in data) {
      item.writeToParcel(parcel, 0)
    }
  }

  override fun describeContents(): Int {
    return 0
  }

  companion object CREATOR : Parcelable.Creator<MixCloudData> {
    override fun createFromParcel(parcel: Parcel): MixCloudData {
      return MixCloudData(parcel)
    }

    override fun newArray(size: Int): Array<MixCloudData?> {
      return arrayOfNulls(size)
    }
  }
}
