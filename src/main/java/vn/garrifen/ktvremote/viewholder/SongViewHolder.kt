/*
 * Binds a MediaInfo song to a list row and marks it either as queued, with its position, or as
 * currently playing. bind resets the row to its plain style, then asks updateSelectedIndex whether
 * the song's id and type are queued. Only when they are not queued does updatePlayingHighlight
 * compare them with the footer's current media. Unlike the MixCloud row, matching uses id and type
 * rather than a url, the layout does not depend on isReady, and only the song button gets a click
 * listener.
 */
package vn.garrifen.ktvremote.viewholder

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import vn.garrifen.ktvremote.App
import vn.garrifen.ktvremote.R
import vn.garrifen.ktvremote.adapter.RecentSongAdapter.OnItemClickListener
import vn.garrifen.ktvremote.model2.MediaInfo

class SongViewHolder(private val context: Context, parent: ViewGroup) : RecyclerView.ViewHolder(
    LayoutInflater.from(parent.context).inflate(R.layout.item_song, parent, false)
) {
    private var song: MediaInfo? = null
    private val songButton: ImageButton = itemView.findViewById(R.id.imv_btn_song)
    private val selectButton: Button = itemView.findViewById(R.id.imv_btn_select)
    private val songName: TextView = itemView.findViewById(R.id.tv_song_name)
    private val singerName: TextView = itemView.findViewById(R.id.tv_singer_name)
    private val playingIcon: ImageView = itemView.findViewById(R.id.imv_playing)

    /**
     * Both reset helpers apply the same plain style and differ only in the flag they return.
     */
    private fun resetStyleAccepted(): Boolean {
        playingIcon.visibility = View.INVISIBLE
        selectButton.visibility = View.VISIBLE

        songName.setTextColor(Color.WHITE)
        singerName.setTextColor(Color.WHITE)

        return true
    }

    private fun resetStyleRejected(): Boolean {
        playingIcon.visibility = View.INVISIBLE
        selectButton.visibility = View.VISIBLE

        songName.setTextColor(Color.WHITE)
        singerName.setTextColor(Color.WHITE)

        return false
    }

    private fun updatePlayingHighlight(): Boolean {
        // A song counts as playing only when both its type and its id equal those of the footer
        // media. A missing footer value or missing media info gives false.
        val highlight = song != null && (App.app.footerInfoLive.value?.mediaInfo?.let {
            it.type == song!!.type && it.id == song!!.id
        } ?: run {
            false
        })

        if (highlight) {
            songButton.isSelected = true
            playingIcon.visibility = View.VISIBLE
            selectButton.visibility = View.INVISIBLE

            songName.setTextColor(Color.BLACK)
            singerName.setTextColor(Color.BLACK)
        } else {
            songButton.isSelected = false
            playingIcon.visibility = View.INVISIBLE

            selectButton.setBackgroundResource(R.drawable.btn_song_download_highlighted)
            selectButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            selectButton.setPadding(0, 0, 0, 0)
            selectButton.text = context.getString(R.string.select)
            selectButton.setTextColor(Color.WHITE)
            selectButton.visibility = View.VISIBLE

            songName.setTextColor(Color.WHITE)
            singerName.setTextColor(Color.WHITE)
        }

        return highlight
    }

    @SuppressLint("SetTextI18n")
    private fun updateSelectedIndex(): Boolean {
        if (song == null) {
            return false
        }

        // A negative result means the song is not queued and leaves the views as bind reset them.
        val selectedIndex =
            App.app.findMediaIndex(song!!.id, song!!.type, 0)
        if (selectedIndex >= 0) {
            songButton.isSelected = true
            songName.text = songName.text.toString()
            playingIcon.visibility = View.INVISIBLE
            selectButton.setBackgroundResource(R.drawable.btn_song_selected)
            selectButton.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.icon_song_selected, 0, 0, 0
            )
            selectButton.setPadding(12, 0, 0, 0)
            // Converts the zero-based index to a displayed position, so index 2 shows as 3.
            selectButton.text = (selectedIndex + 1).toString()
            selectButton.setTextColor(Color.BLACK)
            selectButton.visibility = View.VISIBLE

            songName.setTextColor(Color.BLACK)
            singerName.setTextColor(Color.BLACK)

            return true
        }

        return false
    }

    fun bind(song: MediaInfo?, onItemClickListener: OnItemClickListener?) {
        this.song = song
        if (song == null) {
            itemView.visibility = View.GONE
            return
        }

        itemView.visibility = View.VISIBLE
        songName.text = song.name
        singerName.text = song.singer

        // resetStyleRejected returns false, so this condition holds and both resets run before the
        // queued and playing checks. The net effect is one reset followed by those checks.
        if (!resetStyleRejected()) {
            if (resetStyleAccepted()) {
                if (!updateSelectedIndex()) {
                    updatePlayingHighlight()
                }
            }
        }

        // Rebuilt on each bind so the listener carries the song this row now shows.
        songButton.setOnClickListener(SongClickListener(onItemClickListener, song))
    }

    private class SongClickListener(
        private val listener: OnItemClickListener?,
        private val item: MediaInfo
    ) : View.OnClickListener {
        override fun onClick(v: View?) {
            if (listener != null) {
                listener.onItemClick(item)
            }
        }
    }
}
