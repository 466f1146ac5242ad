/*
 * Shows a list of USBFile rows, each built by UsbSongViewHolder and handed the click listener;
 * setSongs swaps in a new list and redraws every row.
 */
package vn.garrifen.ktvremote.adapter

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import vn.garrifen.ktvremote.model2.USBFile
import vn.garrifen.ktvremote.viewholder.UsbSongViewHolder

class SongAdapter(private var context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var listener: OnSongClickListener? = null
    /**
     * Starts empty, so getItemCount is zero until setSongs is called.
     */
    private var songs: List<USBFile> = emptyList()

    fun interface OnSongClickListener {
        fun onSongClick(song: USBFile)
    }

    fun setOnSongClickListener(listener: OnSongClickListener?) {
        this.listener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        UsbSongViewHolder(context, parent)

    /**
     * Returns the adapter's list itself, the same reference last passed to setSongs.
     */
    fun getSongs(): List<USBFile> {
        synchronized (songs) {
            return songs
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Rows are bound only when the holder is UsbSongViewHolder.
        if (holder is UsbSongViewHolder) holder.bind(songs[position], listener)
    }

    override fun getItemCount(): Int {
        return songs.size
    }

    fun setSongs(listSong: List<USBFile>) {
        synchronized (listSong) {
            songs = listSong
        }
        // Redraws all rows, since no per-item changes are worked out.
        notifyDataSetChanged()
    }
}
