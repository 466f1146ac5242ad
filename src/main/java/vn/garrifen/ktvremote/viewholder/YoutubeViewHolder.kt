/*
 * Binds a queue entry (MediaInfo) to a row inflated from a layout chosen by App.app.isReady. A
 * non-negative position means the entry shows a download percentage, which takes priority over the
 * selection badges; otherwise its index drives the selected or playing badge. The title text and
 * the cover placeholder depend on the entry type, and tapping the row passes the entry to the
 * listener. setDownloadPercent and setSelectionState are public, so callers can update these
 * overlays without a full bind.
 */
package vn.garrifen.ktvremote.viewholder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import vn.garrifen.ktvremote.App
import vn.garrifen.ktvremote.R
import vn.garrifen.ktvremote.adapter.QueueAdapter
import vn.garrifen.ktvremote.model2.MediaInfo
import vn.garrifen.ktvremote.util.MediaUtils

class YoutubeViewHolder(parent: ViewGroup) :
    RecyclerView.ViewHolder(
        if (App.app.isReady) LayoutInflater.from(parent.context)
            .inflate(R.layout.item_youtube, parent, false) else LayoutInflater.from(parent.context)
            .inflate(R.layout.m_item_youtube, parent, false)
    ) {
    private val imvCover: ImageView = itemView.findViewById(R.id.imv_cover)
    private val imvPlaying: ImageView = itemView.findViewById(R.id.imv_playing)
    private val llSelected: LinearLayout = itemView.findViewById(R.id.ll_selected)
    private val tvSelectedIndex: TextView = itemView.findViewById(R.id.tv_selected_index)
    private val tvTitle: TextView = itemView.findViewById(R.id.tv_title)
    private val rlDownloadPercent: RelativeLayout = itemView.findViewById(R.id.rl_download_percent)
    private val tvDownloadPercent: TextView = itemView.findViewById(R.id.tv_download_percent)
    fun bind(mediaInfo: MediaInfo, listener: QueueAdapter.QueueItemListener?) {
        // For example, position 37 shows "37%" and hides both badges, while position -1 falls
        // through to the index-based state.
        if (mediaInfo.position > -1) {
            setDownloadPercent(mediaInfo.position)
        } else {
            setSelectionState(mediaInfo.index)
        }
        val title: String
        // Type 6 shows the raw name with the YouTube placeholder. Other types get artist and
        // title, with a "[KARAOKE] " prefix when App.app.karaokeEnabled.
        if (mediaInfo.type == 6) {
            title = mediaInfo.name
            // The type-6 cover is loaded into the view without fit and centerCrop, unlike the
            // other types.
            Picasso.get().load(mediaInfo.location)
                .placeholder(R.drawable.image_youtube_default)
                .error(R.drawable.image_youtube_default)
                .into(imvCover)
        } else {
            title =
                (if (App.app.karaokeEnabled) "[KARAOKE] " else "") + MediaUtils.buildArtistTitle(mediaInfo.name, mediaInfo.singer)
            Picasso.get().load(mediaInfo.location)
                .placeholder(R.drawable.image_song_thumb_default)
                .error(R.drawable.image_song_thumb_default)
                .fit().centerCrop().into(imvCover)
        }
        tvTitle.text = title
        // The listener is replaced on every bind, so a recycled row reports its current entry.
        itemView.setOnClickListener {
            listener?.onItemClick(mediaInfo)
        }
    }

    fun setDownloadPercent(percentage: Int) {
        // A negative percentage only hides the overlay and leaves the badges as they were.
        if (percentage > -1) {
            rlDownloadPercent.visibility = View.VISIBLE
            tvDownloadPercent.text = "$percentage%"
            llSelected.visibility = View.GONE
            imvPlaying.visibility = View.GONE
        } else {
            rlDownloadPercent.visibility = View.GONE
        }
    }

    // -2 marks the item that is currently playing
    fun setSelectionState(selectedIndex: Int) {
        // The download overlay is always hidden first, so a row that showed a percentage before
        // reuse does not keep it.
        rlDownloadPercent.visibility = View.GONE
        if (selectedIndex > -1) {
            llSelected.visibility = View.VISIBLE
            // The index is zero-based and shown one-based; index 0 displays "1".
            tvSelectedIndex.text = "${selectedIndex + 1}"
            imvPlaying.visibility = View.GONE
        } else if (selectedIndex == -2) {
            imvPlaying.visibility = View.VISIBLE
            llSelected.visibility = View.GONE
        } else {
            // Any negative value other than -2, such as -1, hides both badges.
            imvPlaying.visibility = View.GONE
            llSelected.visibility = View.GONE
        }
    }

}
