/*
 * Fills the payment-method row with a method's name, grouped price and logo. bind runs for each
 * row shown and replaces the tap handler, so a recycled row reports the method it now shows.
 */
package ui.holder.payment

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import vn.garrifen.ktvremote.R
import vn.garrifen.ktvremote.adapter.CompactAdapter
import vn.garrifen.ktvremote.model2.PaymentMethod

/** A payment method row with its logo, name and price; a tap hands the method to the listener. */
class PaymentViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
    LayoutInflater.from(parent.context).inflate(R.layout.item_payment_method, parent, false)
) {
    fun bind(item: PaymentMethod, listener: CompactAdapter.ItemListener) {
        itemView.findViewById<TextView>(R.id.tvPaymentName).text = item.name
        itemView.findViewById<TextView>(R.id.tvPaymentPrice).text = String.format("%,d", item.price)
        // Picasso loads the logo URL in the background and sets it when ready; with no logo text,
        // no load starts.
        if (!item.logo.isNullOrEmpty()) Picasso.get().load(item.logo).into(itemView.findViewById<ImageView>(R.id.imvPaymentLogo))
        itemView.setOnClickListener { listener.onItemClick(item) }
    }
}
