/*
 * Binds one queued song into a row that shows its title with a 1-based slot number, its singer,
 * and two tap targets. The constructor picks one of two row layouts from App.app.isReady before
 * the view exists, and init then looks up the same four ids in whichever one was inflated, so both
 * layouts must define tv_song_name, tv_singer_name, rlUp and rlDelete. bind rewires both click
 * listeners on every call, so a recycled row reports the item it now shows.
 */
package vn.garrifen.ktvremote.viewholder

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import vn.garrifen.ktvremote.App
import vn.garrifen.ktvremote.R
import vn.garrifen.ktvremote.adapter.SongActionAdapter
import vn.garrifen.ktvremote.model2.MediaInfo

class SelectedSongViewHolder(private val context: Context, parent: ViewGroup) :
    RecyclerView.ViewHolder(
        if (App.app.isReady) {
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_selected_song, parent, false)
        } else {
            LayoutInflater.from(parent.context)
                .inflate(R.layout.m_item_selected_song, parent, false)
        }
    ) {
    private val songNameView: TextView
    private val singerNameView: TextView
    private val upLayout: RelativeLayout
    private val deleteLayout: RelativeLayout

    init {
        songNameView = itemView.findViewById(R.id.tv_song_name)
        singerNameView = itemView.findViewById(R.id.tv_singer_name)
        upLayout = itemView.findViewById(R.id.rlUp)
        deleteLayout = itemView.findViewById(R.id.rlDelete)
    }

    @SuppressLint("SetTextI18n")
    fun bind(
        position: Int,
        mediaInfo: MediaInfo?,
        listener: SongActionAdapter.OnItemActionListener?
    ) {
        // A null item hides the whole row so the previous item's text is not left on screen.
        if (mediaInfo == null) {
            itemView.visibility = View.GONE
            return
        }

        itemView.visibility = View.VISIBLE
        // The slot number is 1-based: position 0 fills the string resource with "1", which is
        // appended after the title and a space.
        songNameView.text = mediaInfo.name + " " + context.getString(
            R.string.song_selected_index,
            (position + 1).toString()
        )
        singerNameView.text = mediaInfo.singer
        upLayout.setOnClickListener {
            // With a null listener both taps do nothing.
            listener?.onItemPlay(mediaInfo)
        }

        deleteLayout.setOnClickListener {
            listener?.onItemRemove(mediaInfo)
        }
    }
}
