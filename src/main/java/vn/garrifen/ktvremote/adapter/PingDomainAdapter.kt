/*
 * Shows PingDomain entries as rows of domain and ping text. The list is private and changes only
 * through setItems, which swaps the reference and then redraws every row.
 */
package vn.garrifen.ktvremote.adapter

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import vn.garrifen.ktvremote.model2.PingDomain

class PingDomainAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var items: List<PingDomain> = listOf()

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return PingDomainViewHolder(parent)
    }

    fun setItems(data: List<PingDomain>) {
        synchronized(data) {
            items = data
        }
        // Every row is rebound here, because no per-item change is worked out.
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is PingDomainViewHolder) {
            holder.bind(items[position])
        }
    }
}
