/*
 * Binds one MixCloud entry to a list row and styles the row by the entry's place in the remote
 * player's state. bind fills in the names, then asks updateSelectedIndex whether the entry's url
 * is queued as media type 8. Only when it is not queued does updatePlayingHighlight compare the
 * entry with the footer's current media. App.app.isReady chooses both the row layout and several
 * button drawables, so the two layouts must share the view ids looked up below. The select and
 * song buttons both hand the same entry to the adapter's listener.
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
import vn.garrifen.ktvremote.adapter.MixCloudAdapter.OnItemClickListener
import vn.garrifen.ktvremote.model2.MixCloud

class MixCloudViewHolder(private val context: Context, parent: ViewGroup) : RecyclerView.ViewHolder(
    if (App.app.isReady) {
        LayoutInflater.from(parent.context).inflate(R.layout.item_mix_cloud, parent, false)
    } else {
        LayoutInflater.from(parent.context).inflate(R.layout.m_item_mix_cloud, parent, false)
    }
) {
    // Entry last given to bind. It is null after a null bind, which makes both update methods
    // return false.
    private var cloudSong: MixCloud? = null
    private val songButton: ImageButton = itemView.findViewById(R.id.imv_btn_song)
    private val selectButton: Button = itemView.findViewById(R.id.imv_btn_select)
    private val songName: TextView = itemView.findViewById(R.id.tv_song_name)
    private val singerName: TextView = itemView.findViewById(R.id.tv_singer_name)
    private val playingIcon: ImageView = itemView.findViewById(R.id.imv_playing)

    // Returns true and applies the playing style when the footer's media has type 8 and its extra
    // equals this entry's url. A missing footer value or missing media info counts as not playing.
    private fun updatePlayingHighlight(): Boolean {
        // 8 is the media type these items are queued with
        val highlight = cloudSong != null && (App.app.footerInfoLive.value?.mediaInfo?.let {
            it.type == 8 && it.extra == cloudSong!!.url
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
            selectButton.setBackgroundResource(
                if (App.app.isReady) {
                    R.drawable.btn_song_download_highlighted
                } else {
                    R.drawable.btn_selected_song_normal
                }
            )
            selectButton.visibility = View.VISIBLE
            selectButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            selectButton.setPadding(0, 0, 0, 0)
            selectButton.text = context.getString(R.string.select)
            selectButton.setTextColor(Color.WHITE)
            songButton.isSelected = false
            playingIcon.visibility = View.INVISIBLE

            songName.setTextColor(Color.WHITE)
            singerName.setTextColor(Color.WHITE)
        }

        return highlight
    }

    @SuppressLint("SetTextI18n")
    private fun updateSelectedIndex(): Boolean {
        if (cloudSong == null) {
            return false
        }

        val selectedIndex = App.app.findMediaIndex(cloudSong!!.url, 8)
        if (selectedIndex >= 0) {
            songButton.isSelected = true
            selectButton.visibility = View.VISIBLE

            if (App.app.isReady) {
                selectButton.setBackgroundResource(R.drawable.btn_song_selected)
                selectButton.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.icon_song_selected,
                    0,
                    0,
                    0
                )
                selectButton.setPadding(12, 0, 0, 0)
                // Shows the zero-based index as a one-based position, so index 0 reads as 1.
                selectButton.text = (selectedIndex + 1).toString()
                selectButton.setTextColor(Color.BLACK)
            } else {
                // Without isReady the button shows no number and only swaps to the highlighted
                // background.
                selectButton.text = ""
                selectButton.setBackgroundResource(R.drawable.btn_selected_song_highlighted)
            }

            songName.text = songName.text.toString()
            songName.setTextColor(Color.BLACK)
            singerName.setTextColor(Color.BLACK)
            playingIcon.visibility = View.INVISIBLE
            return true
        }

        return false
    }

    fun bind(song: MixCloud?, onItemClickListener: OnItemClickListener?) {
        this.cloudSong = song

        if (song == null) {
            itemView.visibility = View.GONE
            return
        }

        itemView.visibility = View.VISIBLE
        songName.text = song.name
        singerName.text = song.user.name

        // The queued style takes precedence, so an entry that is both queued and playing shows its
        // queue position instead of the playing icon.
        if (!updateSelectedIndex()) {
            updatePlayingHighlight()
        }

        // Listeners are rebuilt on each bind so that a recycled row reports the entry it now
        // shows.
        selectButton.setOnClickListener(MixCloudSelectListener(onItemClickListener, song))
        songButton.setOnClickListener(MixCloudSongListener(onItemClickListener, song))
    }

    private class MixCloudSelectListener(
        private val listener: OnItemClickListener?,
        private val item: MixCloud
    ) : View.OnClickListener {
        override fun onClick(v: View?) {
            if (listener != null) {
                listener.onItemClick(item)
            }
        }
    }

    private class MixCloudSongListener(
        private val listener: OnItemClickListener?,
        private val item: MixCloud
    ) : View.OnClickListener {
        override fun onClick(v: View?) {
            if (listener != null) {
                listener.onItemClick(item)
            }
        }
    }
}
