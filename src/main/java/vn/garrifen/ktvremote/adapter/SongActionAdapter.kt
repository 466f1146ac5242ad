/*
 * Lists MediaInfo songs in SelectedSongViewHolder rows, with a listener for playing or removing an
 * entry. Setting items replaces the list and redraws all rows. Each bind passes the row position,
 * the song and the current listener.
 */
package vn.garrifen.ktvremote.adapter

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import vn.garrifen.ktvremote.model2.MediaInfo
import vn.garrifen.ktvremote.viewholder.SelectedSongViewHolder

class SongActionAdapter(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface OnItemActionListener {
        fun onItemPlay(mediaInfo: MediaInfo)
        fun onItemRemove(mediaInfo: MediaInfo)
    }

    var listener: OnItemActionListener? = null

    /**
     * A removal shows on screen only once the caller assigns a new list, since this setter is the
     * only place the adapter is notified.
     */
    var items: List<MediaInfo> = listOf()
        set(listObject) {
            field = listObject
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return SelectedSongViewHolder(context, parent)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is SelectedSongViewHolder) {
            holder.bind(position, items[position], listener)
        }
    }
}
