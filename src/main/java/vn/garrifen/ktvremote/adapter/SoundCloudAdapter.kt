/*
 * Binds SoundCloud tracks to rows through SoundCloudViewHolder and hands each row the item click
 * listener; setItems replaces the whole list and refreshes the view.
 */
package vn.garrifen.ktvremote.adapter

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import vn.garrifen.ktvremote.model2.SoundCloud
import vn.garrifen.ktvremote.viewholder.SoundCloudViewHolder

/**
 * Adapter for SoundCloud rows; every row uses the same view type and holder.
 */
class SoundCloudAdapter(private var context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var listener: OnItemClickListener? = null
    private var items: List<SoundCloud> = emptyList()

    fun interface OnItemClickListener {
        fun onItemClick(track: SoundCloud)
    }

    fun setOnItemClickListener(listener: OnItemClickListener?) {
        this.listener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        SoundCloudViewHolder(context, parent)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The holder receives the listener held at bind time, so a listener set later reaches a
        // row only once that row is bound again.
        if (holder is SoundCloudViewHolder) holder.bind(items[position], listener)
    }

    override fun getItemCount(): Int = items.size

    fun setItems(listObject: List<SoundCloud>) {
        // Stores the caller's list as is; an empty list shows no rows.
        items = listObject
        notifyDataSetChanged()
    }
}
