/*
 * Lists PlayerState entries in RecordFileViewHolder rows built with the adapter's Context. Setting
 * items replaces the list and redraws every row. Each bind also passes the row position, matching
 * the position argument of onItemSelected.
 */
package vn.garrifen.ktvremote.adapter

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import vn.garrifen.ktvremote.model2.PlayerState
import vn.garrifen.ktvremote.viewholder.RecordFileViewHolder

class SelectableItemAdapter(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface OnItemSelectListener {
        fun onItemSelected(position: Int, playerState: PlayerState, selected: Boolean)
    }

    var listener: OnItemSelectListener? = null

    var items: List<PlayerState> = listOf()
        set(listObject) {
            field = listObject
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return RecordFileViewHolder(context, parent)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // position is the adapter position at bind time. Replacing items rebinds all rows, which
        // keeps it in step with the list.
        if (holder is RecordFileViewHolder) {
            holder.bind(position, items[position], listener)
        }
    }
}
