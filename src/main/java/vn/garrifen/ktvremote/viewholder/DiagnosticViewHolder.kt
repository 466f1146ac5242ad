/*
 * Shows one MediaInfo's name and singer, and forwards a press of its play button to the
 * ItemClickListener with that item.
 */
package vn.garrifen.ktvremote.viewholder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import vn.garrifen.ktvremote.R
import vn.garrifen.ktvremote.adapter.DiffItemAdapter
import vn.garrifen.ktvremote.model2.MediaInfo

class DiagnosticViewHolder(parent: ViewGroup): RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_diagnostic, parent, false)) {
    private val playButton: ImageButton = itemView.findViewById(R.id.imv_btn_song)
    private val songNameText: TextView = itemView.findViewById(R.id.tv_song_name)
    private val singerNameText: TextView = itemView.findViewById(R.id.tv_singer_name)

    fun bind(mediaInfo: MediaInfo, callback: DiffItemAdapter.ItemClickListener) {
        songNameText.text = mediaInfo.name
        singerNameText.text = mediaInfo.singer
        // Only the play button is wired; clicks elsewhere on the row are not handled here.
        playButton.setOnClickListener(DiagnosticClickListener(callback, mediaInfo))
    }

    class DiagnosticClickListener(private val callback: DiffItemAdapter.ItemClickListener, private val mediaInfo: MediaInfo): View.OnClickListener {
        override fun onClick(view: View?) {
            callback.onItemClick(mediaInfo)
        }

    }
}
