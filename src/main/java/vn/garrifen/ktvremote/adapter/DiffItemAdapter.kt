/*
 * Shows MediaInfo rows in DiagnosticViewHolder holders and updates them by diffing. updateItems
 * turns mixed input into MediaInfo, computes a DiffUtil result against the current rows, swaps the
 * contents of items and then dispatches the granular changes.
 */
package vn.garrifen.ktvremote.adapter

import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import vn.garrifen.ktvremote.model.Song
import vn.garrifen.ktvremote.model2.MediaInfo
import vn.garrifen.ktvremote.viewholder.DiagnosticViewHolder

class DiffItemAdapter(private val callback: ItemClickListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val items = mutableListOf<MediaInfo>()
    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return DiagnosticViewHolder(parent)
    }

    fun updateItems(newItems: List<Any>) {
        val mediaItems = newItems.mapNotNull { item ->
            when (item) {
                is Song -> item.toItem()
                is MediaInfo -> item
                else -> null
            }
        }

        // The diff must run before items is cleared, because DiffCallback receives the live items
        // list as the old side. Dispatching comes after the swap, so the adapter's count already
        // matches the new list.
        val diffResult = DiffUtil.calculateDiff(DiffCallback(items, mediaItems))
        synchronized(items) {
            items.clear()
            items.addAll(mediaItems)
        }
        diffResult.dispatchUpdatesTo(this)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if(holder is DiagnosticViewHolder){
            holder.bind(items[position], callback)
        }
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    interface ItemClickListener {
        fun onItemClick(item: MediaInfo)
    }
}
