/*
 * Shows a singer's name, loads the avatar image over HTTP from the host and port held in
 * BoxAddress, and forwards row taps to the listener. The image URL is rebuilt on each bind from
 * the singer's two ids.
 */
package vn.garrifen.ktvremote.viewholder

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import vn.garrifen.ktvremote.BoxAddress
import vn.garrifen.ktvremote.R
import vn.garrifen.ktvremote.adapter.SingerAdapter
import vn.garrifen.ktvremote.model.Singer

class SingerViewHolder(parent: ViewGroup) :
    RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context)
            .inflate(R.layout.item_singer, parent, false)
    ) {
    private val singerNameView: TextView = itemView.findViewById(R.id.tv_singer_name)
    private val avatarView: ImageView = itemView.findViewById(R.id.imv_avatar)

    fun bind(singer: Singer?, listener: SingerAdapter.OnSingerClickListener?) {
        // A null singer returns early, so the row keeps whatever was bound before.
        if (singer == null) return

        singerNameView.text = singer.name

        val singerId = singer.id
        val locationID = singer.locationId ?: 0
        // The file name packs both ids into one number: locationId 3 and id 42 give 3000042.jpg,
        // and a null locationId counts as 0, so the name is just the id.
        val url = "http://${BoxAddress.host}:${BoxAddress.httpPort}/singer/" + (locationID * 1000000 + singerId) + ".jpg"

        val requestCreator = Picasso.get().load(url)
        // The default singer image shows while loading and also replaces the avatar if the load
        // fails.
        requestCreator.placeholder(R.drawable.image_singer_default)
        requestCreator.error(R.drawable.image_singer_default)
        requestCreator.into(avatarView)

        itemView.setOnClickListener {
            listener?.onItemClick(singer)
        }
    }
}
