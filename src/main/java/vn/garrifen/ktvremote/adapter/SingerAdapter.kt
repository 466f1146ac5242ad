/*
 * Feeds a RecyclerView from the singers list. Assigning the list stores it and redraws every row,
 * onCreateViewHolder builds a SingerViewHolder, and onBindViewHolder hands it the singer at that
 * position with the current listener.
 */
package vn.garrifen.ktvremote.adapter

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import vn.garrifen.ktvremote.model.Singer
import vn.garrifen.ktvremote.viewholder.SingerViewHolder

/**
 * Rows are Singer objects bound by SingerViewHolder. The context argument is neither stored nor
 * used.
 */
class SingerAdapter(context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface OnSingerClickListener {
        fun onItemClick(singer: Singer)
    }

    /**
     * Passed at bind time, so a listener set later reaches rows only after they rebind.
     */
    var listener: OnSingerClickListener? = null

    var singers: List<Singer> = listOf()
        set(listSinger) {
            field = listSinger
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return SingerViewHolder(parent)
    }

    override fun getItemCount(): Int {
        return singers.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is SingerViewHolder) {
            holder.bind(singers[position], listener)
        }
    }
}
