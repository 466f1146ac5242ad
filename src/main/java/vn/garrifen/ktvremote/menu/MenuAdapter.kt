/*
 * Shows LeftMenu rows from the list given to setItems, which stores it and redraws every row.
 * onCreateViewHolder inflates the row layout into a plain anonymous holder, and onBindViewHolder
 * finds the icon and title views and sets the tap handler.
 */
package vn.garrifen.ktvremote.menu

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import vn.garrifen.ktvremote.R

/**
 * Rows of the left drawer; a tap is reported through MenuClickListener.
 */
class MenuAdapter(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var items: List<LeftMenu> = listOf()
    private var listener: MenuClickListener? = null

    interface MenuClickListener {
        fun onMenuSelected(menu: LeftMenu)
    }

    fun setOnMenuClickListener(listener: MenuClickListener?) {
        this.listener = listener
    }

    fun setItems(items: List<LeftMenu>) {
        this.items = items
        notifyDataSetChanged()
    }

    /**
     * The anonymous holder caches no views, so every bind calls findViewById.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return object : RecyclerView.ViewHolder(
            LayoutInflater.from(context).inflate(R.layout.m_item_left_menu, parent, false)) {}
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val menu = items[position]
        holder.itemView.findViewById<ImageView>(R.id.imvMenuIcon).setImageResource(menu.icon)
        holder.itemView.findViewById<TextView>(R.id.tvMenuTitle).text = menu.title
        // The listener is read at tap time, so one set after binding still gets taps; with none
        // set, a tap does nothing.
        holder.itemView.setOnClickListener { listener?.onMenuSelected(menu) }
    }
}
