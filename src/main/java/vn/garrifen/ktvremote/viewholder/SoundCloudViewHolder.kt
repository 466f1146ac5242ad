/*
 * Draws one SoundCloud track row and shows whether the track is queued, playing, or selectable.
 * bind stores the track in currentSong, fills the title and uploader name, then calls
 * updateQueuedStatus first and falls back to updatePlayingStatus only when the track is not in the
 * queue, so a queued track shows its slot even if it is also playing. Both helpers read shared app
 * state, the queue through App.app.findMediaIndex and the current item through footerInfoLive, and
 * both depend on currentSong being set first.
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
import vn.garrifen.ktvremote.adapter.SoundCloudAdapter
import vn.garrifen.ktvremote.model2.SoundCloud

class SoundCloudViewHolder(private val context: Context, parent: ViewGroup) :
    RecyclerView.ViewHolder(
        if (App.app.isReady) {
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_sound_cloud, parent, false)
        } else {
            LayoutInflater.from(parent.context)
                .inflate(R.layout.m_item_sound_cloud, parent, false)
        }
    ) {
    private val songButton: ImageButton = itemView.findViewById(R.id.imv_btn_song)
    private val selectButton: Button = itemView.findViewById(R.id.imv_btn_select)
    private val songNameView: TextView = itemView.findViewById(R.id.tv_song_name)
    private val singerNameView: TextView = itemView.findViewById(R.id.tv_singer_name)
    private val playingIcon: ImageView = itemView.findViewById(R.id.imv_playing)
    // Set by bind before either helper runs; null means the row has no track.
    private var currentSong: SoundCloud? = null

    // Playing means the footer's current media has the SoundCloud type and an id equal to this
    // track's id as a string; otherwise the row is reset to the selectable look with the select
    // label. Returns whether it was playing.
    private fun updatePlayingStatus(): Boolean {
        // media type 7 is the SoundCloud source
        val isPlaying =
            currentSong != null
                    && App.app.footerInfoLive.value?.mediaInfo?.type == 7
                    && App.app.footerInfoLive.value?.mediaInfo?.id == currentSong!!.id.toString()

        // A null footer value or null mediaInfo makes isPlaying false, so the selectable branch
        // runs.
        if (isPlaying) {
            songButton.isSelected = true
            playingIcon.visibility = View.VISIBLE
            selectButton.visibility = View.INVISIBLE
            songNameView.setTextColor(Color.BLACK)
            singerNameView.setTextColor(Color.BLACK)
        } else {
            if (App.app.isReady)
                selectButton.setBackgroundResource(R.drawable.btn_song_download_highlighted)
            else
                selectButton.setBackgroundResource(R.drawable.btn_selected_song_normal)
            selectButton.visibility = View.VISIBLE
            selectButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            selectButton.setPadding(0, 0, 0, 0)
            selectButton.text = context.getString(R.string.select)
            selectButton.setTextColor(Color.WHITE)
            songButton.isSelected = false
            playingIcon.visibility = View.INVISIBLE
            songNameView.setTextColor(Color.WHITE)
            singerNameView.setTextColor(Color.WHITE)
        }
        return isPlaying
    }

    @SuppressLint("SetTextI18n")
    private fun updateQueuedStatus(): Boolean {
        if (currentSong == null) return false
        // media type 7 is the SoundCloud source
        val index = App.app.findMediaIndex(currentSong!!.id.toString(), 7)
        // A found index is shown 1-based, index 0 as "1"; a negative index changes no view and
        // returns false, so bind's fallback then sets the row's look.
        if (index >= 0) {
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
                // setPadding takes pixels; the left inset makes room for the icon set just above.
                selectButton.setPadding(12, 0, 0, 0)
                selectButton.text = (index + 1).toString()
                selectButton.setTextColor(Color.BLACK)
            } else {
                selectButton.text = ""
                selectButton.setBackgroundResource(R.drawable.btn_selected_song_highlighted)
            }

            songNameView.text = songNameView.text.toString()
            playingIcon.visibility = View.INVISIBLE
            songNameView.setTextColor(Color.BLACK)
            singerNameView.setTextColor(Color.BLACK)
        }
        return index >= 0
    }

    fun bind(song: SoundCloud?, listener: SoundCloudAdapter.OnItemClickListener?) {
        currentSong = song
        // A null track hides the row and leaves currentSong null.
        if (song == null) {
            itemView.visibility = View.GONE
            return
        }

        itemView.visibility = View.VISIBLE

        songNameView.text = song.title
        singerNameView.text = song.user.username
        if (!updateQueuedStatus())
            updatePlayingStatus()

        // Both buttons send the same track to the listener; with a null listener taps do nothing.
        selectButton.setOnClickListener {
            listener?.onItemClick(song)
        }

        songButton.setOnClickListener {
            listener?.onItemClick(song)
        }
    }
}
