/*
 * Draws one song row and switches it among download-progress, idle, queued, playing and selectable
 * looks. bind fills the text fields, stores the title in songNameView's tag, then picks one of
 * three state methods from the MediaInfo fields. The state methods are public, so they can also be
 * called on their own after bind. Because rows are recycled, these methods set the button's
 * background, text, compound drawable and padding, the playing icon, the selected flag and the
 * text colors explicitly, so the previous song's look does not leak through. Two layouts are
 * chosen from App.app.isReady at construction and must share the same view ids.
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
import vn.garrifen.ktvremote.adapter.SongQueueAdapter
import vn.garrifen.ktvremote.model2.MediaInfo

class SongQueueViewHolder(private val context: Context, parent: ViewGroup) :
    RecyclerView.ViewHolder(
        if (App.app.isReady) {
            LayoutInflater.from(parent.context).inflate(R.layout.item_song, parent, false)
        } else {
            LayoutInflater.from(parent.context).inflate(R.layout.m_item_song, parent, false)
        }
    ) {
    private val songButton: ImageButton = itemView.findViewById(R.id.imv_btn_song)
    private val selectButton: Button = itemView.findViewById(R.id.imv_btn_select)
    private val songNameView: TextView = itemView.findViewById(R.id.tv_song_name)
    private val singerNameView: TextView = itemView.findViewById(R.id.tv_singer_name)
    private val playingIcon: ImageView = itemView.findViewById(R.id.imv_playing)

    fun bind(mediaInfo: MediaInfo, listener: SongQueueAdapter.OnItemClickListener?) {
        songNameView.text = mediaInfo.name
        // The tag keeps the plain title so setPlaybackState can restore songNameView from it; bind
        // must run before setPlaybackState or the tag holds no title for this song.
        songNameView.tag = mediaInfo.name
        singerNameView.text = mediaInfo.singer

        // Download progress takes precedence. Otherwise localState 0 means idle, and any other value
        // hands index to setPlaybackState.
        if (mediaInfo.position > -1) {
            setDownloadProgress(mediaInfo.position)
        } else {
            if (mediaInfo.localState == 0) {
                showIdleState(0)
            } else {
                setPlaybackState(mediaInfo.index)
            }
        }

        // Both buttons send the same item to the listener; with a null listener taps do nothing.
        selectButton.setOnClickListener {
            listener?.onItemClick(mediaInfo)
        }

        songButton.setOnClickListener {
            listener?.onItemClick(mediaInfo)
        }
    }

    // Shows a download percentage on the button, for example 42 becomes "42%". bind only calls
    // this with a value above -1, so the blank-button branch runs only when a negative value is
    // passed in directly.
    fun setDownloadProgress(index: Int) {
        songNameView.setTextColor(Color.WHITE)
        singerNameView.setTextColor(Color.WHITE)
        // Clears the left icon and padding that setPlaybackState adds for a queued row.
        selectButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        selectButton.setPadding(0, 0, 0, 0)
        if (index > -1) {
            songButton.isSelected = false
            if (App.app.isReady)
                selectButton.setBackgroundResource(R.drawable.btn_song_download_highlighted)
            else
                selectButton.setBackgroundResource(R.drawable.btn_selected_song_normal)
            selectButton.visibility = View.VISIBLE
            selectButton.text = "$index%"
            selectButton.setTextColor(Color.WHITE)
            playingIcon.visibility = View.INVISIBLE
        } else {
            songButton.isSelected = false
            selectButton.setBackgroundResource(R.drawable.btn_song_download_normal)
            selectButton.visibility = View.VISIBLE
            selectButton.text = ""
            playingIcon.visibility = View.INVISIBLE
        }
    }

    // With offset 0 the button is blank on the normal download background; any other offset shows
    // the select label on the background chosen by App.app.isReady. bind only passes 0.
    fun showIdleState(offset: Int) {
        selectButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        selectButton.setPadding(0, 0, 0, 0)
        if (offset == 0) {
            songButton.isSelected = false
            selectButton.setBackgroundResource(R.drawable.btn_song_download_normal)
            selectButton.visibility = View.VISIBLE
            selectButton.text = ""
            playingIcon.visibility = View.INVISIBLE
            songNameView.setTextColor(Color.WHITE)
            singerNameView.setTextColor(Color.WHITE)
        } else {
            if (App.app.isReady)
                selectButton.setBackgroundResource(R.drawable.btn_song_download_highlighted)
            else
                selectButton.setBackgroundResource(R.drawable.btn_selected_song_normal)
            selectButton.visibility = View.VISIBLE
            selectButton.text = context.getString(R.string.select)
            songButton.isSelected = false
            playingIcon.visibility = View.INVISIBLE
            songNameView.setTextColor(Color.WHITE)
            singerNameView.setTextColor(Color.WHITE)
        }
    }

    // A state of 0 or above is a queue slot shown 1-based, so state 2 shows "3"; -2 marks the song
    // as playing, showing the icon and hiding the button; any other value shows the select label.
    fun setPlaybackState(state: Int) {

        if (state > -1) {
            songButton.isSelected = true
            if (App.app.isReady) {
                selectButton.setBackgroundResource(R.drawable.btn_song_selected)
                selectButton.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.icon_song_selected,
                    0,
                    0,
                    0
                )
                // setPadding takes pixels; the 12-pixel left inset leaves room for the icon set
                // just above.
                selectButton.setPadding(12, 0, 0, 0)
                selectButton.text = (state + 1).toString()
                selectButton.setTextColor(Color.BLACK)
            } else {
                selectButton.text = ""
                selectButton.setBackgroundResource(R.drawable.btn_selected_song_highlighted)
            }
            selectButton.visibility = View.VISIBLE
            // Restores the title from the tag written in bind.
            songNameView.text = songNameView.tag.toString()
            playingIcon.visibility = View.INVISIBLE
            songNameView.setTextColor(Color.BLACK)
            singerNameView.setTextColor(Color.BLACK)
        } else if (state == -2) {
            selectButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            songButton.isSelected = true
            selectButton.text = ""
            selectButton.setPadding(0, 0, 0, 0)
            songNameView.text = songNameView.tag.toString()
            playingIcon.visibility = View.VISIBLE
            selectButton.visibility = View.INVISIBLE
            songNameView.setTextColor(Color.BLACK)
            singerNameView.setTextColor(Color.BLACK)
        } else {

            // The highlighted versus plain background follows App.app.isReady, matching the layout
            // picked at construction.
            if (App.app.isReady)
                selectButton.setBackgroundResource(R.drawable.btn_song_download_highlighted)
            else
                selectButton.setBackgroundResource(R.drawable.btn_selected_song_normal)
            selectButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            selectButton.visibility = View.VISIBLE
            selectButton.text = context.getString(R.string.select)
            selectButton.setTextColor(Color.WHITE)
            selectButton.setPadding(0, 0, 0, 0)
            songNameView.text = songNameView.tag.toString()
            songButton.isSelected = false
            playingIcon.visibility = View.INVISIBLE
            songNameView.setTextColor(Color.WHITE)
            singerNameView.setTextColor(Color.WHITE)
        }
    }
}
