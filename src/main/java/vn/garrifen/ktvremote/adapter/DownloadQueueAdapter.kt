/*
 * Lists MediaInfo entries for a download queue in DownloadSongViewHolder rows. updateItems keeps
 * only MediaInfo input, sets each item's position and index from app-wide live data (the filtered
 * list, the server media list and the footer's playing media), and redraws everything.
 * updateDownloadProgress patches matching rows through a Bundle payload, which the three-argument
 * onBindViewHolder turns into a setProgress call instead of a full bind.
 */
package vn.garrifen.ktvremote.adapter

import android.content.Context
import android.os.Bundle
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import vn.garrifen.ktvremote.App
import vn.garrifen.ktvremote.model2.MediaInfo
import vn.garrifen.ktvremote.viewholder.DownloadSongViewHolder

class DownloadQueueAdapter(private val context: Context): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    val items = mutableListOf<MediaInfo>()
    private var listener: DownloadActionListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return DownloadSongViewHolder(context, parent)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is DownloadSongViewHolder) {
            holder.bind(items[position], listener)
        }
    }

    /**
     * Only the first payload is read, and only its download_progress key is acted on; an empty
     * payload list means a full bind.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        if(holder is DownloadSongViewHolder) {
            if(payloads.isEmpty()) {
                holder.bind(items[position], listener)
            } else {
                val payload = payloads[0] as Bundle
                payload.keySet().forEach { key ->
                    when(key) {
                        "download_progress" -> {
                            val progress = payload.getInt(key)
                            holder.setProgress(progress)
                        }
                    }
                }
            }
        }
    }

    fun updateItems(newItems: List<Any>) {
        val mediaInfoItems = newItems.mapNotNull { item -> if(item is MediaInfo) item else null }
        val existingList = App.instance.filteredListLive.value
        val serverList = App.instance.mediaListLive.value
        val playingSong = App.instance.footerInfoLive.value?.mediaInfo
        // Each MediaInfo is changed in place inside the lambda. Example: a type 1 item whose id is
        // absent from filteredListLive gets position -1, and if it matches the entry at index 3 of
        // mediaListLive, its index becomes 3.
        mediaInfoItems.map { item ->
            if(item.type != 6 && existingList != null) {
                val index = existingList.indexOfFirst { item.id == it.id }
                item.position = if(index > -1) existingList[index].position else -1
            }

            if(item.position == -1) {
                // A null mediaListLive value also yields -1.
                item.index = serverList?.indexOfFirst { item.isSameMedia(it) } ?: -1
                // -2 marks the song that is playing now
                if(item.index == -1 && item.isSameMedia(playingSong)) {
                    item.index = -2
                }
            }
        }

        // The contents are replaced in place, so the public items list object stays the same for
        // outside readers.
        synchronized(items) {
            items.clear()
            items.addAll(mediaInfoItems)
        }
        notifyDataSetChanged()
    }

    /**
     * Only state 2 updates rows, and only type 1 items whose id matches. The progress overwrites
     * position and localState is reset to 0. For example, songId 42 with progress 57 gives each
     * matching row position 57 and a download_progress payload of 57.
     */
    fun updateDownloadProgress(songId: Int, progress: Int, state: Int) {
        if(state == 2) {
            synchronized(items) {
                items.forEachIndexed { index, media ->
                    if (media.type == 1 && media.id.toInt() == songId) {
                        media.position = progress
                        media.localState = 0
                        val progressPayload = Bundle()
                        progressPayload.putInt("download_progress", progress)
                        notifyItemChanged(index, progressPayload)
                    }
                }
            }
        }
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    fun setListener(listener: DownloadActionListener?) {
        this.listener = listener
    }

    interface DownloadActionListener {
        fun onDownloadRequested(media: MediaInfo)
    }
}
