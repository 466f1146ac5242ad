/*
 * Builds song rows from Song objects and keeps each row's local, download and playlist state in
 * step with app-wide live values read from App. setItems does the full build and redraw. The
 * update and refresh methods then change single fields and notify only the affected rows with a
 * Bundle payload, which the payload-aware onBindViewHolder applies field by field. The list is
 * guarded by synchronizing on it, while three of the update methods work on a copy of its
 * references.
 */
package vn.garrifen.ktvremote.adapter

import android.content.Context
import android.os.Bundle
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import vn.garrifen.ktvremote.App
import vn.garrifen.ktvremote.model.Song
import vn.garrifen.ktvremote.model2.MediaInfo
import vn.garrifen.ktvremote.viewholder.SongQueueViewHolder

/**
 * Each MediaInfo row carries localState (1 when available locally), position (download progress, -1
 * when none) and index (playlist slot, -1 when not queued, -2 when it is the current track outside
 * the playlist).
 */
open class SongQueueAdapter(val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface OnItemClickListener {
        fun onItemClick(mediaInfo: MediaInfo)
    }

    var listener: OnItemClickListener? = null

    /**
     * This list object is never replaced, only cleared and refilled, so it can serve as the lock
     * for every synchronized block in this class.
     */
    val items = mutableListOf<MediaInfo>()

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return SongQueueViewHolder(context, parent)
    }

    /**
     * Entries that are not Song are dropped.
     */
    fun setItems(items: List<Any>) {
        val mediaList = mutableListOf<MediaInfo>()

        items.forEach {
            if (it is Song) {
                val item = it.toItem()
                // The local-song list is fetched again for each song. When it is null, localState
                // falls back to Song.local.
                val localSongs = App.getInstance().integerListLive.value

                // localState is 1 when the id is in the local-song list, otherwise Song.local, or 0
                // when that is null.
                item.localState = when {
                    localSongs?.contains(it.id) == true -> 1
                    else -> it.local ?: 0
                }

                mediaList.add(item)
            }
        }

        // These three values are read once for the whole pass.
        val downloads = App.getInstance().filteredListLive.value
        val playlist = App.getInstance().mediaListLive.value
        val currentMedia = App.getInstance().footerInfoLive.value?.mediaInfo

        mediaList.forEachIndexed { i, it ->
            // set download progress
            if (it.type != 6) {
                if (downloads != null) {
                    // Example: if the download entry with the same id has position 40, the row
                    // gets 40. With no matching entry it gets -1.
                    it.position = downloads.indexOfFirst { item -> it.id == item.id }.let { item ->
                        when {
                            item > -1 -> downloads[item].position
                            else -> -1
                        }
                    }
                }
            }

            // set playlist info
            it.index = playlist?.indexOfFirst { item ->
                it.isSameMedia(item)
            } ?: -1
            // Example: a song in playlist slot 3 gets index 3, localState 1 and position -1, which
            // overrides any download progress. A null playlist leaves the index at -1.
            if (it.index > -1) {
                it.localState = 1
                it.position = -1
            }

            // Only a row that is not in the playlist can take -2. It is also shown as local, with
            // no progress.
            if (it.index == -1 && it.isSameMedia(currentMedia)) {
                it.localState = 1
                it.position = -1
                it.index = -2
            }
        }

        // The contents are swapped under the lock, then every row is redrawn.
        synchronized(this.items) {
            this.items.clear()
            this.items.addAll(mediaList)
        }
        notifyDataSetChanged()
    }

    fun updateDownloadState(songId: Int, progress: Int, state: Int) {
        // The lock is held for the whole pass, including the nested refresh calls, which lock the
        // same list again. JVM monitors are reentrant, so the same thread can take the lock twice.
        synchronized(items) {
            items.forEachIndexed { i, it ->
                if (it.type == 1) {
                    if (it.id.toInt() == songId) {
                        when (state) {
                            // song is now available locally
                            1 -> {
                                it.position = -1
                                it.localState = 1
                                refreshPlaylistIndex()
                                // Rebound even when its index stays, so the old progress does not.
                                notifyItemChanged(i)
                            }

                            // download no longer running
                            3, 4 -> {
                                // updateLocalState(it.id) then sends the row's localState of 0 as
                                // a local_state payload to every row with that id.
                                it.position = -1
                                it.localState = 0
                                updateLocalState(it.id)
                            }

                            else -> {
                                // Any other state counts as in progress. Example: progress 55
                                // stores 55 and sends download_progress=55 to that row only.
                                it.position = progress
                                it.localState = 0

                                val bundle = Bundle()
                                bundle.putInt("download_progress", progress)
                                notifyItemChanged(i, bundle)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * An empty songId rescans every row against the local-song list. A non-empty id only re-sends
     * that row's current localState.
     */
    fun updateLocalState(songId: String = "") {
        // Only the references are copied under the lock. The edits below change the shared
        // MediaInfo objects outside it.
        val items = mutableListOf<MediaInfo>()

        synchronized(this.items) {
            items.addAll(this.items)
        }

        if (songId.isEmpty()) {
            items.forEachIndexed { i, it ->
                val lastState = it.localState
                val localSongs = App.getInstance().integerListLive.value

                // localState can only rise to 1 here. A row already at 1 stays there even if the song
                // has left the local list.
                it.localState = when {
                    // Here the id is converted to Int for the lookup. setItems uses Song.id
                    // directly.
                    localSongs?.contains(it.id.toInt()) == true -> 1
                    else -> it.localState
                }

                if (lastState != it.localState) {
                    when (it.localState) {
                        1 -> {
                            // Example: a row going from 0 to 1 has its progress cleared to -1.
                            // refreshPlaylistIndex then notifies it only if its playlist index
                            // changed.
                            it.position = -1
                            refreshPlaylistIndex()
                        }

                        else -> {
                            val bundle = Bundle()
                            bundle.putInt("local_state", it.localState)
                            notifyItemChanged(i, bundle)
                        }
                    }
                }
            }
        } else {
            // The string id is matched without recomputing localState, so the row is told its
            // current value.
            items.forEachIndexed { i, it ->
                if (it.id == songId) {
                    val bundle = Bundle()
                    bundle.putInt("local_state", it.localState)
                    notifyItemChanged(i, bundle)
                }
            }
        }
    }

    /**
     * Download entries are matched with isSameMedia here, not by id as in setItems, and rows of
     * every type are included. Example: progress 40 changing to 55 sends 55. A row with no entry,
     * or every row when downloads is null, drops to -1 and is notified if it was not already -1.
     */
    fun refreshDownloadProgress() {
        val downloads = App.getInstance().filteredListLive.value
        val items = mutableListOf<MediaInfo>()

        synchronized(this.items) {
            items.addAll(this.items)
        }

        items.forEachIndexed { i, it ->
            val lastProgress = it.position
            it.position = downloads?.firstOrNull { item -> it.isSameMedia(item) }?.position ?: -1

            if (lastProgress != it.position) {
                val bundle = Bundle()
                bundle.putInt("download_progress", it.position)
                notifyItemChanged(i, bundle)
            }
        }
    }

    /**
     * The index is recomputed as in setItems, but localState and position are left alone. Example:
     * a song moving from slot 2 to slot 1 gets playlist_index=1. A current song that is not in the
     * playlist gets -2.
     */
    fun refreshPlaylistIndex() {
        val playlist = App.getInstance().mediaListLive.value
        val currentMedia = App.getInstance().footerInfoLive.value?.mediaInfo
        val items = mutableListOf<MediaInfo>()

        synchronized(this.items) {
            items.addAll(this.items)
        }

        items.forEachIndexed { i, it ->
            val lastIndex = it.index

            it.index = playlist?.indexOfFirst { item ->
                it.isSameMedia(item)
            } ?: -1

            if (it.index == -1 && it.isSameMedia(currentMedia)) {
                it.index = -2
            }

            if (lastIndex != it.index) {
                val bundle = Bundle()
                bundle.putInt("playlist_index", it.index)
                notifyItemChanged(i, bundle)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is SongQueueViewHolder) {
            holder.bind(items[position], listener)
        }
    }

    /**
     * Empty payloads, as after notifyItemChanged(i) or notifyDataSetChanged, mean a full bind.
     * Otherwise only the first payload is read, each key it holds calls one holder setter, and
     * unknown keys are ignored.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        if (holder is SongQueueViewHolder) {
            when {
                payloads.isEmpty() -> holder.bind(items[position], listener)
                else -> {
                    // Every payload sent by this class is a Bundle, and so is every payload
                    // DiffCallback returns.
                    val bundle = payloads[0] as Bundle

                    bundle.keySet().forEach {
                        when (it) {
                            "local_state" -> holder.showIdleState(bundle.getInt(it))
                            "download_progress" -> holder.setDownloadProgress(bundle.getInt(it))
                            "playlist_index" -> holder.setPlaybackState(bundle.getInt(it))
                        }
                    }
                }
            }
        }
    }

    /**
     * The row position is used as the id, so ids follow positions and not songs.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
}
