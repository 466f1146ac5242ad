/*
 * Shows one general admin config entry as an icon and a title in a RecyclerView row, and forwards
 * taps on the row to an ItemListener with the bound item.
 */
package vn.garrifen.ktvremote.viewholder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import vn.garrifen.ktvremote.R
import vn.garrifen.ktvremote.adapter.ItemListAdapter.ItemListener
import vn.garrifen.ktvremote.model2.GeneralConfigItem

class GeneralAdminViewHolder(parent: ViewGroup) :
    RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context)
            .inflate(R.layout.item_general_admin, parent, false)
    ) {
    private val thumbImage: ImageView = itemView.findViewById(R.id.imv_thumb)
    private val titleText: TextView = itemView.findViewById(R.id.tv_title)

    /**
     * item.icon is used as a drawable resource id for the thumbnail background. A null item skips
     * everything, so a reused row keeps its previous icon, title and click listener.
     */
    fun bind(item: GeneralConfigItem?, listener: ItemListener?) {
        if (item != null) {
            thumbImage.setBackgroundResource(item.icon)
            titleText.setText(item.title)

            itemView.setOnClickListener(object : View.OnClickListener {

                override fun onClick(v: View?) {

                    listener?.onItemClick(item)
                }
            })
        }
    }

}
