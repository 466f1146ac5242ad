/*
 * Lists MediaInfo songs in SongViewHolder rows built with the adapter's Context. Setting items
 * swaps the list and redraws all rows. Each bind passes the song and the current listener, which
 * may be null, to its holder.
 */
package vn.garrifen.ktvremote.adapter

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import vn.garrifen.ktvremote.model2.MediaInfo
import vn.garrifen.ktvremote.viewholder.SongViewHolder

class RecentSongAdapter(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface OnItemClickListener {
        fun onItemClick(mediaInfo: MediaInfo)
    }

    /**
     * The listener is read at bind time, so changing it does not reach rows already bound until
     * they are rebound.
     */
    var listener: OnItemClickListener? = null

    var items: List<MediaInfo> = listOf()
        set(listObject) {
            field = listObject
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return SongViewHolder(context, parent)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is SongViewHolder) {
            holder.bind(items[position], listener)
        }
    }
}
