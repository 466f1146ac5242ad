/*
 * Turns the shared song queue into playlist rows whose partial updates are driven by Bundle
 * payloads. The three-argument onBindViewHolder sends each known key to one holder method. The
 * two-argument version, like an empty payload list, does a full bind with playlistListener.
 */
package vn.garrifen.ktvremote.adapter

import android.content.Context
import android.os.Bundle
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import vn.garrifen.ktvremote.model2.MediaInfo
import vn.garrifen.ktvremote.viewholder.PlaylistSongViewHolder

/**
 * Reuses SongQueueAdapter's items and context but binds rows as PlaylistSongViewHolder, with its own
 * playlistListener.
 */
class PlaylistSongAdapter(context: Context) : SongQueueAdapter(context) {
    /**
     * Set in this class only through setListener; a null value is passed to holders as is.
     */
    private var playlistListener: PlaylistSongListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return PlaylistSongViewHolder(context, parent)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        if (holder is PlaylistSongViewHolder) {
            if (payloads.isEmpty()) {
                holder.bind(items[position], playlistListener)
            } else {
                // Only the first payload is read, and it must be a Bundle. Each key in it is
                // applied in turn, and keys other than the three below are ignored.
                val payload = payloads[0] as Bundle
                payload.keySet().forEach { key ->
                    when (key) {
                        "download_progress" -> {
                            val percentage = payload.getInt(key)
                            holder.setDownloadProgress(percentage)
                        }
                        "playlist_index" -> {
                            val order = payload.getInt(key)
                            holder.setSelectionState(order)
                        }
                        "local_state" -> {
                            val localState = payload.getInt(key)
                            holder.setUnselected(localState)
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs when no payloads are pending and mirrors the empty-payload branch above.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is PlaylistSongViewHolder) {
            holder.bind(items[position], playlistListener)
        }
    }

    fun setListener(listener: PlaylistSongListener?) {
        this.playlistListener = listener
    }

    interface PlaylistSongListener {
        fun onItemClick(media: MediaInfo)
        fun onItemAction(media: MediaInfo)
    }
}
