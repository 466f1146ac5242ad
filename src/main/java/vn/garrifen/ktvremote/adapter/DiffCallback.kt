/*
 * Compares two MediaInfo lists for DiffUtil. Rows count as the same item when isSameMedia says so,
 * and their content counts as unchanged only while both position and index are equal. For changed
 * rows it builds a Bundle that holds only the fields that differ, under the same keys the payload
 * bind in SongQueueAdapter reads.
 */
package vn.garrifen.ktvremote.adapter

import android.os.Bundle
import androidx.recyclerview.widget.DiffUtil
import vn.garrifen.ktvremote.model2.MediaInfo

class DiffCallback(private val oldList: List<MediaInfo>, private val newList: List<MediaInfo>) : DiffUtil.Callback() {
    override fun getOldListSize(): Int {
        return oldList.size
    }

    override fun getNewListSize(): Int {
        return newList.size
    }

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return newList[newItemPosition].isSameMedia(oldList[oldItemPosition])
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldItem = oldList[oldItemPosition]
        val newItem = newList[newItemPosition]

        val samePosition = oldItem.position == newItem.position
        val sameIndex = oldItem.index == newItem.index
        return samePosition && sameIndex
    }

    /**
     * Example: position going from 40 to 55 with index unchanged gives a Bundle holding only
     * download_progress=55. When nothing differs it returns null instead of an empty Bundle.
     */
    override fun getChangePayload(oldItemPosition: Int, newItemPosition: Int): Any? {
        val changeSet = Bundle()
        val oldItem = oldList[oldItemPosition]
        val newItem = newList[newItemPosition]

        if (oldItem.position != newItem.position) {
            changeSet.putInt("download_progress", newItem.position)
        }

        if (oldItem.index != newItem.index) {
            changeSet.putInt("playlist_index", newItem.index)
        }

        return if (changeSet.size() == 0) null else changeSet
    }
}
