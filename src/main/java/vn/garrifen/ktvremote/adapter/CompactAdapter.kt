/*
 * Shows payment methods in a RecyclerView, using one of two row layouts chosen by the compact flag
 * at construction. Every row gets its PaymentMethod and the shared ItemListener when it is bound.
 */
package vn.garrifen.ktvremote.adapter

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import ui.holder.payment.CompactPaymentViewHolder
import ui.holder.payment.PaymentViewHolder
import vn.garrifen.ktvremote.model2.PaymentMethod

class CompactAdapter(
        private val listener: ItemListener,
        private val compact: Boolean
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface ItemListener {
        fun onItemClick(paymentMethod: PaymentMethod)
    }

    /**
     * Assigning a new list does not notify the adapter, so the caller must trigger a refresh after
     * replacing it.
     */
    var items: List<PaymentMethod> = listOf()

    /**
     * viewType is ignored because every row uses the same holder type, fixed by compact.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (compact) {
            CompactPaymentViewHolder(parent)
        } else {
            PaymentViewHolder(parent)
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is PaymentViewHolder) {
            holder.bind(items[position], listener)
        } else if (holder is CompactPaymentViewHolder) {
            holder.bind(items[position], listener)
        }
    }
}
