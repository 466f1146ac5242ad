/*
 * Inflates one ping row and fills its two text views from a PingDomain. Both views are looked up
 * once, when the holder is created.
 */
package vn.garrifen.ktvremote.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import vn.garrifen.ktvremote.R
import vn.garrifen.ktvremote.model2.PingDomain

class PingDomainViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(
                R.layout.item_ping_domain,
                parent,
                false
        )
) {
    private val domainView: TextView = itemView.findViewById(R.id.tvDomain)
    private val pingView: TextView = itemView.findViewById(R.id.tvPing)

    /**
     * A null entry leaves both views as they were, so a recycled row keeps the text of its earlier
     * entry.
     */
    fun bind(pingDomain: PingDomain?) {
        if (pingDomain != null) {
            domainView.text = pingDomain.domain
            pingView.text = pingDomain.ping
        }
    }
}
