/*
 * Shows one song's name and singer in an admin list row, and reports a press of its add button to
 * the SelectionListener as onSelect(song, 0).
 */
package vn.garrifen.ktvremote.viewholder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.synthetic.main.item_admin_add_auto_play.view.*
import vn.garrifen.ktvremote.R
import vn.garrifen.ktvremote.adapter.SelectionAdapter
import vn.garrifen.ktvremote.model.Song

class AddAutoPlayViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_admin_add_auto_play, parent, false)) {

    fun bind(position: Int, item: Song, listener: SelectionAdapter.SelectionListener) {
        itemView.tv_song_name.text = item.name
        itemView.tv_singer_name.text = item.singerName
        // Each bind installs a fresh listener holding this song, so a recycled row reports its
        // current item rather than an earlier one.
        itemView.btn_add.setOnClickListener(AddAutoPlayClickListener(listener, item))
    }

    class AddAutoPlayClickListener(private val listener: SelectionAdapter.SelectionListener, private val item: Song): View.OnClickListener {
        override fun onClick(view: View?) {
            listener.onSelect(item, 0)
        }

    }

    /**
     * Rows of this kind have no selected look, so calls here change nothing.
     */
    fun setSelected(isSelected: Boolean) {
        // no op
    }
}
