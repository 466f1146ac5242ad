/*
 * Shows one USB file as a song row. The layout and the button backgrounds depend on
 * App.app.isReady, and the row's state is one of queued, playing or idle. bind stores the file and
 * resets the name text and tag. It then tries the queued state first and falls back to the playing
 * or idle state only when the file is not queued. Both state methods rebuild the visible name from
 * tvSongName.tag, so bind must set the tag before calling them. Both buttons report the same file
 * to the listener.
 */
package vn.garrifen.ktvremote.viewholder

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
import vn.garrifen.ktvremote.adapter.SongAdapter
import vn.garrifen.ktvremote.model2.USBFile

class UsbSongViewHolder(private val context: Context, parent: ViewGroup) : RecyclerView.ViewHolder(
    (if (App.app.isReady) LayoutInflater.from(parent.context)
        .inflate(R.layout.item_song, parent, false) else LayoutInflater.from(parent.context)
        .inflate(R.layout.m_item_song, parent, false))
) {
    private val btnSong: ImageButton = itemView.findViewById(R.id.imv_btn_song)
    private val btnSelect: Button = itemView.findViewById(R.id.imv_btn_select)
    private val tvSongName: TextView = itemView.findViewById(R.id.tv_song_name)
    private val tvSingerName: TextView = itemView.findViewById(R.id.tv_singer_name)
    private val imvPlaying: ImageView = itemView.findViewById<ImageView>(R.id.imv_playing)

    /**
     * The file from the last bind, read by both state methods; it is null only for rows that bind
     * hid.
     */
    private var song: USBFile? = null

    private fun updatePlaying(): Boolean {
        val footerInfo = App.app.footerInfoLive.value

        // A file counts as playing only when the footer media has type 3 and an id equal to the
        // file id as a string; for example, id 42 matches "42". A missing song, footer value or
        // mediaInfo gives false.
        val isPlaying: Boolean = song?.let { currentSong ->
            footerInfo != null && footerInfo.mediaInfo?.let { mediaInfo ->
                mediaInfo.type == 3 && mediaInfo.id == currentSong.id.toString()
            } ?: false
        } ?: false

        if (isPlaying) {
            btnSong.isSelected = true
            btnSelect.text = ""
            btnSelect.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            btnSelect.setPadding(0, 0, 0, 0)
            // The name is restored from the tag so that a queue suffix left over from this
            // holder's previous row disappears.
            tvSongName.text = tvSongName.tag.toString()
            tvSongName.setTextColor(Color.BLACK)
            imvPlaying.visibility = View.VISIBLE
            btnSelect.visibility = View.INVISIBLE
        } else {
            // The idle branch resets every property that the other states change (background,
            // visibility, text, drawable, padding and colours), because the holder is reused
            // across rows.
            if (App.app.isReady) {
                btnSelect.setBackgroundResource(R.drawable.btn_song_download_highlighted)
            } else {
                btnSelect.setBackgroundResource(R.drawable.btn_selected_song_normal)
            }
            btnSelect.visibility = View.VISIBLE
            btnSelect.text = context.getString(R.string.select)
            btnSelect.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            btnSelect.setPadding(0, 0, 0, 0)
            btnSelect.setTextColor(Color.WHITE)
            tvSongName.text = tvSongName.tag.toString()
            tvSongName.setTextColor(Color.WHITE)
            btnSong.isSelected = false
            imvPlaying.visibility = View.INVISIBLE
        }
        return isPlaying

    }

    private fun updateQueueIndex(): Boolean {
        var result = false
        song?.let { currentSong ->
            val index = App.app.findMediaIndex(currentSong.id.toString(), 3)
            if (index >= 0) {
                btnSong.isSelected = true
                if (App.app.isReady) {
                    btnSelect.setBackgroundResource(R.drawable.btn_song_selected)
                } else {
                    btnSelect.setBackgroundResource(R.drawable.btn_selected_song_highlighted)
                }
                btnSelect.visibility = View.VISIBLE
                // The index is zero-based and is shown one-based: index 0 displays "1" on the
                // button and in the song_selected_index suffix on the name.
                btnSelect.text = (index + 1).toString()
                btnSelect.setTextColor(Color.BLACK)
                btnSelect.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_song_selected, 0, 0, 0)
                // Left padding makes room for the compound drawable set on the line above.
                btnSelect.setPadding(12, 0, 0, 0)
                tvSongName.text =
                    tvSongName.tag.toString() + " " + context.getString(R.string.song_selected_index, (index + 1).toString())
                tvSongName.setTextColor(Color.BLACK)
                imvPlaying.visibility = View.INVISIBLE
                result = true
            }

        }
        return result
    }

    fun bind(song: USBFile?, listener: SongAdapter.OnSongClickListener?) {
        this.song = song
        if (song == null) {
            itemView.visibility = View.GONE
            return
        }
        itemView.visibility = View.VISIBLE
        tvSongName.text = song.fileName
        tvSongName.tag = song.fileName
        // The singer text is cleared so a recycled row does not keep the previous singer.
        tvSingerName.text = ""
        // The queued state takes precedence; a queued file skips the playing check, so its playing
        // icon stays hidden.
        if (!updateQueueIndex()) updatePlaying()
        btnSelect.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                listener?.onSongClick(song)
            }
        })
        btnSong.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                listener?.onSongClick(song)
            }
        })
    }

}
