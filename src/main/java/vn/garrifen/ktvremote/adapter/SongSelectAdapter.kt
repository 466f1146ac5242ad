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
class SongSelectAdapter(context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface OnSongClickListener {
        fun onItemClick(singer: Singer)
    }

    var listener: OnSongClickListener? = null

    var songs: List<Singer> = listOf()
        set(listSong) {
            field = listSong
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return SingerViewHolder(parent)
    }

    override fun getItemCount(): Int {
        return songs.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is SingerViewHolder) {
            holder.bind(songs[position], listener)
        }
    }
}
