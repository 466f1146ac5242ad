/*
 * Shows a list of strings as suggestion rows built by SuggestViewHolder, and passes each row its
 * text and the StringSelectListener set through setListener.
 */
package vn.garrifen.ktvremote.adapter

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import vn.garrifen.ktvremote.viewholder.SuggestViewHolder

class StringListAdapter(private var context: Context): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var items: List<String> = emptyList()
    private var listener: StringSelectListener? = null

    fun setListener(listener: StringSelectListener?)
    {
        this.listener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder
    {
        return SuggestViewHolder(context, parent)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int)
    {
        if (holder is SuggestViewHolder)
        {
            holder.bind(items[position], listener)
        }
    }

    override fun getItemCount(): Int
    {
        return items.size
    }

    fun setItems(items: MutableList<String>)
    {
        // The caller's list is kept as it is, not copied, so later changes to it show only after
        // the next rebind. Every row is redrawn on each call.
        this.items = items
        notifyDataSetChanged()
    }

    interface StringSelectListener
    {
        fun onStringSelected(suggest: String)
    }
}
