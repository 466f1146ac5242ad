package vn.garrifen.ktvremote.adapter

import android.os.Bundle
import androidx.recyclerview.widget.DiffUtil
import vn.garrifen.ktvremote.model.Song

/**
 * DiffUtil callback over two Song lists that treats a Song's id as both its identity and its whole
 * content.
 */
class ItemDiffCallback(private val oldList: List<Song>, private val newList: List<Song>) :
    DiffUtil.Callback() {
    override fun getOldListSize(): Int {
        return oldList.size
    }

    override fun getNewListSize(): Int {
        return newList.size
    }

    override fun getChangePayload(oldItemPosition: Int, newItemPosition: Int): Any? {
        val diff = Bundle()
        // No payload fields are filled in, so the payload is always null
        return if (diff.size() == 0) {
            null
        } else diff
    }

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return newList[newItemPosition].id == oldList[oldItemPosition].id
    }

    /**
     * Contents count as equal whenever ids match, so an item kept across the diff is never
     * reported as changed and getChangePayload is not consulted for it.
     */
    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldItem: Song = oldList[oldItemPosition]
        val newItem: Song = newList[newItemPosition]

        //you can return false if you want the onBindViewHolder payloads parameter
        //to not be null. return false may lead to poor user experience though
        return oldItem.id == newItem.id

    }
}
