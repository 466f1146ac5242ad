/*
 * Shows songs in a removal list where each row offers two actions: removing the song and removing
 * its file. setSongs replaces the list, and onBindViewHolder hands the position, song and current
 * listener to RemoveSongViewHolder. The holder wires both buttons to small click listeners that
 * forward to RemoveSongListener.
 */
package vn.garrifen.ktvremote.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import vn.garrifen.ktvremote.R
import vn.garrifen.ktvremote.model.Song

class RemoveSongAdapter(context: Context): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * The inflater is resolved once from the constructor context and reused for every row.
     */
    private val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    private var songs: List<Song> = listOf()
    private var listener: RemoveSongListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return RemoveSongViewHolder(inflater.inflate(R.layout.item_admin_remove_songs, parent, false))
    }

    override fun getItemCount(): Int {
        return songs.size
    }

    fun setSongs(listSong: List<Song>) {
        synchronized(listSong) {
            songs = listSong
        }
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if(holder is RemoveSongViewHolder) {
            val item = songs[position]
            // The row's adapter position at bind time is passed, so clicks can report it.
            holder.bind(position, item, false, listener)
        }
    }

    /**
     * This is a nested, not inner, class, so the listener must be handed in on each bind rather
     * than read from the adapter.
     */
    class RemoveSongViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        private val songNameView = itemView.findViewById<TextView>(R.id.tv_song_name)
        private val singerNameView = itemView.findViewById<TextView>(R.id.tv_singer_name)
        private val removeSongButton = itemView.findViewById<RelativeLayout>(R.id.btn_remove_song)
        private val removeFileButton = itemView.findViewById<RelativeLayout>(R.id.btn_remove_file)

        fun bind(position: Int, item: Song, selected: Boolean, listener: RemoveSongListener?) {
            songNameView.text = item.name
            singerNameView.text = item.singerName

            // New listener objects replace the previous ones on each bind, so a recycled row
            // reports the song and position it was last bound to.
            removeSongButton.setOnClickListener(RemoveSongClickListener(listener, position, item))
            removeFileButton.setOnClickListener(RemoveFileClickListener(listener, position, item))
        }

        /**
         * With a null listener the click does nothing; the position it reports is the one fixed
         * when the row was bound.
         */
        private class RemoveSongClickListener(private val listener: RemoveSongListener?, private val position: Int, private val item: Song) : View.OnClickListener {
            override fun onClick(view: View) {
                listener?.onRemoveSong(position, item)
            }
        }

        private class RemoveFileClickListener(private val listener: RemoveSongListener?, private val position: Int, private val item: Song) : View.OnClickListener {
            override fun onClick(view: View) {
                listener?.onRemoveFile(position, item)
            }
        }
    }

    fun setListener(listener: RemoveSongListener?) {
        this.listener = listener
    }

    interface RemoveSongListener {
        fun onRemoveSong(position: Int, song: Song)

        fun onRemoveFile(position: Int, song: Song)
    }
}
