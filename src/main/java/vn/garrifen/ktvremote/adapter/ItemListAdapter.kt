/*
 * Lists GeneralConfigItem entries in GeneralAdminViewHolder rows and gives each row the
 * ItemListener stored by setListener; setItems replaces the list and calls notifyDataSetChanged.
 */
package vn.garrifen.ktvremote.adapter

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import vn.garrifen.ktvremote.model2.GeneralConfigItem
import vn.garrifen.ktvremote.viewholder.GeneralAdminViewHolder

class ItemListAdapter(context: Context): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var items: List<GeneralConfigItem> = listOf()
    private var listener: ItemListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return GeneralAdminViewHolder(parent)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Only GeneralAdminViewHolder holders, the one type created here, are bound.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if(holder is GeneralAdminViewHolder) {
            holder.bind(items[position], listener)
        }
    }

    /**
     * Passing an empty list clears all rows; the list is held by reference rather than copied.
     */
    fun setItems(data: List<GeneralConfigItem>) {
        synchronized(data) {
            items = data
        }
        notifyDataSetChanged()
    }

    fun setListener(listener: ItemListener?) {
        this.listener = listener
    }

    interface ItemListener {
        fun onItemClick(item: GeneralConfigItem)
    }
}
