/*
 * Renders one playlist song row whose select button, song button, playing marker and text colours
 * show one of several states: download progress, plain, numbered selection, playing, or a select
 * prompt. bind picks the state from the MediaInfo fields and wires both the select and song
 * buttons to onItemClick and the delete area to onItemAction. The state setters overwrite the
 * shared button drawable, padding, text and colours, since a recycled holder may still show
 * another state. Drawables that depend on App.isReady are chosen at each call, not when the holder
 * is created.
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
import vn.garrifen.ktvremote.adapter.PlaylistSongAdapter.PlaylistSongListener
import vn.garrifen.ktvremote.model2.MediaInfo

internal class PlaylistSongViewHolder(private val context: Context, parent: ViewGroup) :
    RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_fav_song, parent, false)
    ) {

    private val songButton: ImageButton
    private val songNameText: TextView
    private val singerNameText: TextView
    /**
     * This is a text Button, not an ImageButton, and its text carries the percentage, the order
     * number or the select prompt.
     */
    private val selectButton: Button
    private val playingImage: ImageView
    private val deleteLayout: RelativeLayout

    init {
        songButton = itemView.findViewById(R.id.imv_btn_song)
        selectButton = itemView.findViewById(R.id.imv_btn_select)
        songNameText = itemView.findViewById(R.id.tv_song_name)
        singerNameText = itemView.findViewById(R.id.tv_singer_name)
        playingImage = itemView.findViewById(R.id.imv_playing)
        deleteLayout = itemView.findViewById(R.id.rlDelete)
    }

    /**
     * A position of 0 or more wins over selection. Otherwise a localState of 0 gives the plain state,
     * and any other localState hands over to the index.
     */
    fun bind(mediaInfo: MediaInfo, listener: PlaylistSongListener?) {
        songNameText.setText(mediaInfo.name);
        // The tag holds the plain song name, which setSelectionState reads back to reset the
        // title, so bind must run on a holder before that method.
        songNameText.setTag(mediaInfo.name)
        singerNameText.setText(mediaInfo.singer)
        if (mediaInfo.position > -1 ) {
            setDownloadProgress(mediaInfo.position)
        } else {

            if (mediaInfo.localState == 0) {
                setUnselected(0)
            } else {

                setSelectionState(mediaInfo.index)
            }
        }
        // The select button and the song button both call onItemClick with the same item, so the
        // two tap areas act alike.
        selectButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                listener?.onItemClick(mediaInfo)
            }
        }
        )

        songButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                listener?.onItemClick(mediaInfo)
            }
        })

        deleteLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                listener?.onItemAction(mediaInfo)
            }
        })
    }

    /**
     * Set download progress
     */
    fun setDownloadProgress(position: Int) {

        // Colours, the compound drawable and padding are reset first because setSelectionState may
        // have left black text, a left icon and 12 px of left padding on this view.
        songNameText.setTextColor(Color.WHITE)
        singerNameText.setTextColor(Color.WHITE)
        selectButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        selectButton.setPadding(0, 0, 0, 0)
        // For 75 the button shows 75% in white, on the highlighted drawable when the app is ready
        // and on btn_selected_song_normal otherwise. Negative values give the cleared look with
        // the normal drawable.
        if (position > -1) {
            songButton.isSelected = false
            if (App.getInstance().isReady) selectButton.setBackgroundResource(R.drawable.btn_song_download_highlighted)
            else selectButton.setBackgroundResource(R.drawable.btn_selected_song_normal)

            selectButton.visibility = View.VISIBLE
            selectButton.setText("${position}%")
            selectButton.setTextColor(Color.WHITE)
            playingImage.visibility = View.INVISIBLE
        } else {
            songButton.setSelected(false)
            selectButton.setBackgroundResource(R.drawable.btn_song_download_normal)
            selectButton.setVisibility(View.VISIBLE)
            selectButton.setText("")
            playingImage.setVisibility(View.INVISIBLE)
        }
    }

    /**
     * set Unselected
     */
    fun setUnselected(offset: Int) {
        // An offset of 0 gives a plain row with an empty button. Any other offset shows the
        // localized select label on the drawable chosen by App.isReady. Both branches hide the
        // playing marker and use white text, and bind only passes 0.
        selectButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        selectButton.setPadding(0, 0, 0, 0)
        if (offset == 0) {
            songButton.setSelected(false)
            selectButton.setBackgroundResource(R.drawable.btn_song_download_normal)
            selectButton.setVisibility(View.VISIBLE)
            selectButton.setText("")
            playingImage.setVisibility(View.INVISIBLE)
            songNameText.setTextColor(Color.WHITE)
            singerNameText.setTextColor(Color.WHITE)
        } else {
            if (App.getInstance().isReady) selectButton.setBackgroundResource(R.drawable.btn_song_download_highlighted)
            else selectButton.setBackgroundResource(R.drawable.btn_selected_song_normal)
            selectButton.setVisibility(View.VISIBLE)
            selectButton.setText(context.getString(R.string.select))
            songButton.setSelected(false)
            playingImage.setVisibility(View.INVISIBLE)
            songNameText.setTextColor(Color.WHITE)
            singerNameText.setTextColor(Color.WHITE)
        }
    }

    /**
     * Set selection states
     */
    fun setSelectionState(index: Int) {
        // An index of 0 or more marks a selected song. When the app is ready, index 2 shows 3 in
        // black beside the selected icon; otherwise only the highlighted drawable shows, with no
        // text.
        if (index > -1) {
            songButton.setSelected(true)
            if (App.getInstance().isReady) {
                selectButton.setBackgroundResource(R.drawable.btn_song_selected)
                selectButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_song_selected, 0, 0, 0)
                // The padding is in pixels and makes room for the left icon; the other branches
                // set it back to 0.
                selectButton.setPadding(12, 0, 0, 0)
                selectButton.setText((index + 1).toString())
                selectButton.setTextColor(Color.BLACK)
            } else {
                selectButton.setText("")
                selectButton.setBackgroundResource(R.drawable.btn_selected_song_highlighted)
            }
            selectButton.setVisibility(View.VISIBLE)
            songNameText.setText(songNameText.getTag().toString());
            playingImage.setVisibility(View.INVISIBLE)
            songNameText.setTextColor(Color.BLACK)
            singerNameText.setTextColor(Color.BLACK)
        } else {
            // -2 marks the playing song: the select button is hidden, the playing marker is shown
            // and the text turns black. Any other negative index, such as -1, shows the select
            // prompt in white.
            if (index == -2) {
                selectButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                songButton.setSelected(true)
                selectButton.setText("")
                selectButton.setPadding(0, 0, 0, 0)
                songNameText.setText(songNameText.getTag().toString());
                playingImage.setVisibility(View.VISIBLE)
                selectButton.setVisibility(View.INVISIBLE)
                songNameText.setTextColor(Color.BLACK)
                singerNameText.setTextColor(Color.BLACK)
            } else {
                if (App.getInstance().isReady) selectButton.setBackgroundResource(R.drawable.btn_song_download_highlighted)
                else selectButton.setBackgroundResource(R.drawable.btn_selected_song_normal)
                selectButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                selectButton.setVisibility(View.VISIBLE)
                selectButton.setText(context.getString(R.string.select))
                selectButton.setTextColor(Color.WHITE)
                selectButton.setPadding(0, 0, 0, 0)
                songNameText.setText(songNameText.getTag().toString());
                songButton.setSelected(false)
                playingImage.setVisibility(View.INVISIBLE)
                songNameText.setTextColor(Color.WHITE)
                singerNameText.setTextColor(Color.WHITE)
            }
        }
    }
}
