/*
 * Shows a song from the download queue with its name, singer and a download-state button, and
 * sends a tap on the delete area to DownloadActionListener.onDownloadRequested with that song.
 * bind fills the texts and then hands media.position to setProgress. setProgress can also be
 * called on its own to refresh the percentage without rebinding.
 */
package vn.garrifen.ktvremote.viewholder

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import vn.garrifen.ktvremote.App
import vn.garrifen.ktvremote.R
import vn.garrifen.ktvremote.adapter.DownloadQueueAdapter.DownloadActionListener
import vn.garrifen.ktvremote.model2.MediaInfo

/**
 * The layout is picked once, from App.isReady when the holder is created. A holder keeps that
 * layout for its whole life even if readiness changes later.
 */
class DownloadSongViewHolder(context: Context, parent: ViewGroup) :
    RecyclerView.ViewHolder(
        if (App.getInstance().isReady) {

            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_download_song, parent, false)
        } else {
            LayoutInflater.from(parent.context)
                .inflate(R.layout.m_item_download_song, parent, false)
        }
    ) {

    // Each view is looked up once in init by the same ids, whichever layout was inflated, so both
    // layouts are expected to define all of these ids.
    private val songButton: ImageButton
    private val songNameText: TextView
    private val singerNameText: TextView
    private val selectButton: ImageButton
    private val selectText: TextView
    private val deleteLayout: RelativeLayout

    init {
        songButton = itemView.findViewById<ImageButton>(R.id.imv_btn_song)
        selectButton = itemView.findViewById<ImageButton>(R.id.imv_btn_select)
        selectText = itemView.findViewById<TextView>(R.id.tv_select)
        songNameText = itemView.findViewById<TextView>(R.id.tv_song_name)
        singerNameText = itemView.findViewById<TextView>(R.id.tv_singer_name)
        deleteLayout = itemView.findViewById<RelativeLayout>(R.id.rlDelete)
    }

    // The delete click listener is replaced on each bind, so on a recycled holder it always refers
    // to the media bound last.
    fun bind(media: MediaInfo, listener: DownloadActionListener?) {

        songNameText.setText(media.name);
        singerNameText.setText(media.singer)
        setProgress(media.position)

        deleteLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                listener?.onDownloadRequested(media)
            }
        }
        )
    }

    // A position of 0 or more counts as downloading, so for 42 the button gets the highlighted
    // drawable and the label reads 42%. A value of -1 or below gives the normal drawable and an
    // empty label. Both branches leave the song button unselected and the select button visible.
    fun setProgress(position: Int) {
        if (position > -1) {
            songButton.isSelected = false
            selectButton.setBackgroundResource(R.drawable.btn_song_download_highlighted)
            selectButton.visibility = View.VISIBLE
            selectText.setText("${position}%")
        } else {
            songButton.isSelected = false
            selectButton.setBackgroundResource(R.drawable.btn_song_download_normal)
            selectButton.visibility = View.VISIBLE
            selectText.setText("")
        }
    }
}
