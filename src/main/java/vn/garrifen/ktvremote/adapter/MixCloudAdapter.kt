/*
 * Lists MixCloud entries in MixCloudViewHolder rows built with the adapter's Context. Assigning
 * items replaces the list and redraws every row, and each bind hands the holder its entry and the
 * current listener, which may be null.
 */
package vn.garrifen.ktvremote.adapter

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import vn.garrifen.ktvremote.model2.MixCloud
import vn.garrifen.ktvremote.viewholder.MixCloudViewHolder

class MixCloudAdapter(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface OnItemClickListener {
        fun onItemClick(item: MixCloud)
    }

    /**
     * The listener is read at bind time, so one set after rows are shown reaches only rows bound
     * later.
     */
    var listener: OnItemClickListener? = null

    var items: List<MixCloud> = listOf()
        set(listObject) {
            field = listObject
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return MixCloudViewHolder(context, parent)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is MixCloudViewHolder) {
            holder.bind(items[position], listener)
        }
    }
}
