/*
 * Binds one recorded file, held in a PlayerState, to a list row and lets the user mark it as
 * chosen. bind writes the name, creation time and duration and attaches three click listeners.
 * Each listener edits the item's loading flag in place and reports the index, the item and the new
 * flag to the adapter. bind then shows one action button based on the playing and loading flags.
 * The listeners touch no view, so the row changes only when the adapter binds it again.
 */
package vn.garrifen.ktvremote.viewholder

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import common.utils.time.TimeUtils
import java.util.Date
import vn.garrifen.ktvremote.App
import vn.garrifen.ktvremote.R
import vn.garrifen.ktvremote.adapter.SelectableItemAdapter.OnItemSelectListener
import vn.garrifen.ktvremote.model2.PlayerState

class RecordFileViewHolder(context: Context, parent: ViewGroup) : RecyclerView.ViewHolder(
    if (App.app.isReady) {
        LayoutInflater.from(parent.context).inflate(
            R.layout.item_record_file,
            parent,
            false
        )
    } else {
        LayoutInflater.from(parent.context).inflate(
            R.layout.item_record_file,
            parent,
            false
        )
    }
) {
    private val durationText: TextView = itemView.findViewById(R.id.tvDuration)
    private val songNameText: TextView = itemView.findViewById(R.id.tvSongName)
    private val createdAtText: TextView = itemView.findViewById(R.id.tvCreatedAt)
    private val chooseButton: Button = itemView.findViewById(R.id.btnChooseFile)
    private val convertingButton: Button = itemView.findViewById(R.id.btnConvertingFile)
    private val selectedButton: ImageButton = itemView.findViewById(R.id.btnSelectedFile)
    private val itemLayout: LinearLayout = itemView.findViewById(R.id.llRecordItem)

    fun bind(position: Int, item: PlayerState?, listener: OnItemSelectListener?) {
        // The item's status field holds the song name shown here.
        songNameText.text = item?.status
        // progress is read as epoch milliseconds. item, progress and message must all be non-null,
        // because the !! operators throw otherwise, and the later lines rely on item being
        // non-null after this check.
        createdAtText.text = TimeUtils.formatDate(
            "dd/MM/yyyy HH:mm",
            Date(item?.progress!!.toLong())
        )
        // The message field is what gets formatted as the duration.
        durationText.text = TimeUtils.formatDuration(item.message!!)

        // The choose and selected buttons set loading to fixed values, while a tap anywhere on the
        // row flips it.
        chooseButton.setOnClickListener(ChooseFileListener(item, listener, position))
        selectedButton.setOnClickListener(UnchooseFileListener(item, listener, position))
        itemLayout.setOnClickListener(ToggleFileListener(item, listener, position))

        // Exactly one of the three buttons is visible. playing shows the converting button and
        // wins over loading. loading shows the selected button. Otherwise the choose button
        // shows.
        if (item.playing) {
            convertingButton.visibility = View.VISIBLE
            chooseButton.visibility = View.GONE
            selectedButton.visibility = View.GONE
        } else if (item.loading) {
            selectedButton.visibility = View.VISIBLE
            chooseButton.visibility = View.GONE
            convertingButton.visibility = View.GONE
        } else {
            selectedButton.visibility = View.GONE
            chooseButton.visibility = View.VISIBLE
            convertingButton.visibility = View.GONE
        }
    }

    private class ChooseFileListener(private val item: PlayerState, private val listener: OnItemSelectListener?, private val index: Int) : View.OnClickListener {
        override fun onClick(v: View?) {
            // Sets loading before reporting it, so the adapter always receives true here.
            item.loading = true
            listener?.onItemSelected(index, item, item.loading)
        }
    }

    private class UnchooseFileListener(private val item: PlayerState, private val listener: OnItemSelectListener?, private val index: Int) : View.OnClickListener {
        override fun onClick(v: View?) {
            item.loading = false
            listener?.onItemSelected(index, item, item.loading)
        }
    }

    private class ToggleFileListener(private val item: PlayerState, private val listener: OnItemSelectListener?, private val index: Int) : View.OnClickListener {
        override fun onClick(v: View?) {
            // Flips the flag: false becomes true and the listener receives true, so one tap
            // chooses the file and a second tap unchooses it.
            item.loading = item.loading.not()
            listener?.onItemSelected(index, item, item.loading)
        }
    }
}
