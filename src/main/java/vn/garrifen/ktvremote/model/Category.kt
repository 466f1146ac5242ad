/*
 * Carries a category's numeric id and optional name, and lets Android pass it between components
 * as a Parcelable by writing the id and then the name, which CREATOR reads back in that same
 * order.
 */
package vn.garrifen.ktvremote.model

import android.os.Parcel
import android.os.Parcelable

data class Category(
    val id: Int,
    val name: String?) : Parcelable {

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Category> {
            override fun createFromParcel(source: Parcel) =
                Category(source.readInt(), source.readString())

            override fun newArray(size: Int) = arrayOfNulls<Category>(size)
        }
    }

    override fun describeContents() = 0
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(name)
    }
}
