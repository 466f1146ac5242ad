/*
 * Renders one song row whose select button and icons reflect one of three states: download
 * progress, idle, or selection. bind picks the state from MediaInfo and wires three click
 * listeners. The show* methods can also be called directly to redraw a row. Each show* method sets
 * the visibility, colours and button look it uses, so a recycled row does not keep an earlier
 * state's appearance. The song name is kept in the text view's tag so any state can restore the
 * title text.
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
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import vn.garrifen.ktvremote.App
import vn.garrifen.ktvremote.R
import vn.garrifen.ktvremote.adapter.SongListAdapter
import vn.garrifen.ktvremote.model2.MediaInfo

class FavSongViewHolder(private val context: Context, parent: ViewGroup): RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_add_fav_song, parent, false)) {
    private val songButton: ImageButton = itemView.findViewById(R.id.imv_btn_song)
    private val selectButton: Button = itemView.findViewById(R.id.imv_btn_select)
    private val songNameText: TextView = itemView.findViewById(R.id.tv_song_name)
    private val singerNameText: TextView = itemView.findViewById(R.id.tv_singer_name)
    private val playingIcon: ImageView = itemView.findViewById(R.id.imv_playing)
    private val rowLayout: RelativeLayout = itemView.findViewById(R.id.rlAddFavSong)

    fun bind(mediaInfo: MediaInfo, listener: SongListAdapter.SongActionListener?) {
        songNameText.text = mediaInfo.name
        // showSelection reads this tag back to restore the title, so bind must set it before any
        // show* call.
        songNameText.tag = mediaInfo.name
        singerNameText.text = mediaInfo.singer
        // Progress wins over everything else. If there is no progress, localState 0 means idle,
        // and any other localState shows the selection state for the song's index.
        if (mediaInfo.position > -1) {
            showProgress(mediaInfo.position)
        } else if (mediaInfo.localState == 0) {
            showIdle(0)
        } else {
            showSelection(mediaInfo.index)
        }
        selectButton.setOnClickListener(FavSongSelectClickListener(listener, mediaInfo))
        songButton.setOnClickListener(FavSongThumbClickListener(listener, mediaInfo))
        rowLayout.setOnClickListener(FavSongRowClickListener(listener, mediaInfo))
    }

    /**
     * Index 0 or more shows the queue number when App is ready (index 2 shows "3"), or a blank
     * highlighted button otherwise. Index -2 hides the button and shows the playing icon. Any
     * other value, such as -1, shows the "select" text in white.
     */
    fun showSelection(index: Int) {
        if (index > -1) {
            songButton.isSelected = true
            if (App.getInstance().isReady) {
                selectButton.setBackgroundResource(R.drawable.btn_song_selected)
                selectButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_song_selected, 0, 0, 0)
                // The 12px left padding makes room for the icon drawable set just above.
                selectButton.setPadding(12, 0, 0, 0)
                selectButton.text = (index + 1).toString()
                selectButton.setTextColor(Color.BLACK)
            } else {
                selectButton.text = ""
                selectButton.setBackgroundResource(R.drawable.btn_selected_song_highlighted)
            }
            selectButton.visibility = View.VISIBLE
            songNameText.text = songNameText.tag.toString()
            playingIcon.visibility = View.INVISIBLE
            songNameText.setTextColor(Color.BLACK)
            singerNameText.setTextColor(Color.BLACK)
        } else if (index == -2) {
            selectButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            songButton.isSelected = true
            selectButton.text = ""
            selectButton.setPadding(0, 0, 0, 0)
            songNameText.text = songNameText.tag.toString()
            playingIcon.visibility = View.VISIBLE
            selectButton.visibility = View.INVISIBLE
            songNameText.setTextColor(Color.BLACK)
            singerNameText.setTextColor(Color.BLACK)
        } else {
            if (App.getInstance().isReady) {
                selectButton.setBackgroundResource(R.drawable.btn_song_download_highlighted)
            } else {
                selectButton.setBackgroundResource(R.drawable.btn_selected_song_normal)
            }
            selectButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            selectButton.visibility = View.VISIBLE
            selectButton.text = context.getString(R.string.select)
            selectButton.setTextColor(Color.WHITE)
            selectButton.setPadding(0,0,0,0)
            songNameText.text = songNameText.tag.toString()
            songButton.isSelected = false
            playingIcon.visibility = View.INVISIBLE
            songNameText.setTextColor(Color.WHITE)
            singerNameText.setTextColor(Color.WHITE)
        }
    }

    /**
     * A non-negative position shows it as a percentage, e.g. 45 shows "45%". A negative one shows
     * the plain download background with no text. In both cases the names turn white and the
     * compound drawable and padding are cleared.
     */
    fun showProgress(position: Int) {
        songNameText.setTextColor(Color.WHITE)
        singerNameText.setTextColor(Color.WHITE)
        selectButton.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0)
        selectButton.setPadding(0,0,0,0)
        if (position > -1) {
            songButton.isSelected = false
            if (App.getInstance().isReady) {
                selectButton.setBackgroundResource(R.drawable.btn_song_download_highlighted)
            } else {
                selectButton.setBackgroundResource(R.drawable.btn_selected_song_normal)
            }
            selectButton.visibility = View.VISIBLE
            selectButton.text = "$position%"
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

    /**
     * An offset of 0 gives the same plain download look as a negative progress. Any other offset
     * shows the "select" text on a background that depends on whether App is ready.
     */
    fun showIdle(offset: Int) {
        selectButton.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0)
        selectButton.setPadding(0,0,0,0)
        if (offset == 0) {
            songButton.isSelected = false
            selectButton.setBackgroundResource(R.drawable.btn_song_download_normal)
            selectButton.visibility = View.VISIBLE
            selectButton.text = ""
            playingIcon.visibility = View.INVISIBLE
            songNameText.setTextColor(Color.WHITE)
            singerNameText.setTextColor(Color.WHITE)
        } else {
            if (App.getInstance().isReady) {
                selectButton.setBackgroundResource(R.drawable.btn_song_download_highlighted)
            } else {
                selectButton.setBackgroundResource(R.drawable.btn_selected_song_normal)
            }
            selectButton.visibility = View.VISIBLE
            selectButton.text = context.getString(R.string.select)
            songButton.isSelected = false
            playingIcon.visibility = View.INVISIBLE
            songNameText.setTextColor(Color.WHITE)
            singerNameText.setTextColor(Color.WHITE)
        }
    }

    class FavSongSelectClickListener(private val listener: SongListAdapter.SongActionListener?, private val mediaInfo: MediaInfo): View.OnClickListener {
        override fun onClick(view: View?) {
            listener?.onSelect(mediaInfo)
        }

    }

    /**
     * The thumbnail and the select button both call onSelect, so pressing either has the same
     * effect.
     */
    class FavSongThumbClickListener(private val listener: SongListAdapter.SongActionListener?, private val mediaInfo: MediaInfo): View.OnClickListener {
        override fun onClick(view: View?) {
            listener?.onSelect(mediaInfo)
        }

    }

    /**
     * Tapping the row itself calls onAction rather than onSelect.
     */
    class FavSongRowClickListener(private val listener: SongListAdapter.SongActionListener?, private val mediaInfo: MediaInfo): View.OnClickListener {
        override fun onClick(view: View?) {
            listener?.onAction(mediaInfo)
        }

    }
}
