/*
 * Fills the shared payment-method row with one method's name and grouped price. bind runs for each
 * row shown and replaces the tap handler each time.
 */
package ui.holder.payment

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import vn.garrifen.ktvremote.R
import vn.garrifen.ktvremote.adapter.CompactAdapter
import vn.garrifen.ktvremote.model2.PaymentMethod

/** A payment method row with name and price only; a tap hands the method to the listener. */
class CompactPaymentViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
    LayoutInflater.from(parent.context).inflate(R.layout.item_payment_method, parent, false)
) {
    fun bind(item: PaymentMethod, listener: CompactAdapter.ItemListener) {
        // The layout holds a logo view, and this holder hides it on every bind.
        itemView.findViewById<View>(R.id.imvPaymentLogo).visibility = View.GONE
        itemView.findViewById<TextView>(R.id.tvPaymentName).text = item.name
        // %,d groups digits by the default locale: 150000 gives "150,000" in English.
        itemView.findViewById<TextView>(R.id.tvPaymentPrice).text = String.format("%,d", item.price)
        itemView.setOnClickListener { listener.onItemClick(item) }
    }
}
