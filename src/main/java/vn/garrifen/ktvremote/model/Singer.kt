/*
 * Holds a singer's id, optional name and optional location id, and writes them to a Parcel that
 * CREATOR reads back field by field in the same order.
 */
package vn.garrifen.ktvremote.model

import android.os.Parcel
import android.os.Parcelable

data class Singer(
    val id: Int,
    val name: String?,
    val locationId: Int?) : Parcelable {

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Singer> {
            override fun createFromParcel(source: Parcel) =
                source.run {
                    val id = readInt()
                    val name = readString()
                    // A nullable int is read as a presence flag and then, only if the flag is
                    // non-zero, its value; writeToParcel must emit the same flag-then-value pair
                    // or every later read shifts.
                    val locationId: Int? =
                        if (readInt() != 0) readInt() else null
                    Singer(id, name, locationId)
                }

            override fun newArray(size: Int): Array<Singer?> = arrayOfNulls(size)
        }
    }

    override fun describeContents() = 0
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.run {
            writeInt(id)
            writeString(name)
            writeInt(if (locationId != null) 1 else 0)
            locationId?.let { writeInt(it) }
        }
    }
}
