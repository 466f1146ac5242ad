/*
 * Lists LanguageCountSong entries in rows built by CleanupLanguageViewHolder, and passes each row
 * its item and the CheckListener. That listener offers both a query and a change callback for the
 * checked state, and the adapter itself stores no checked state.
 */
package vn.garrifen.ktvremote.adapter

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import vn.garrifen.ktvremote.model2.LanguageCountSong
import vn.garrifen.ktvremote.viewholder.CleanupLanguageViewHolder

class CheckListAdapter(context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>()
{
    private var items: List<LanguageCountSong> = emptyList()
    private var listener: CheckListener? = null

    fun setListener(listener: CheckListener?)
    {
        this.listener = listener
    }

    override fun getItemCount(): Int
    {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder
    {
        return CleanupLanguageViewHolder(parent)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int)
    {
        if (holder is CleanupLanguageViewHolder)
        {
            holder.bind(items[position], listener)
        }
    }

    fun setItems(listObject: List<LanguageCountSong>)
    {
        // The list is kept by reference, not copied, and every row is rebound because no diff is
        // made.
        this.items = listObject
        notifyDataSetChanged()
    }

    interface CheckListener
    {
        fun onCheckChanged(item: LanguageCountSong, isChecked: Boolean)
        fun isChecked(item: LanguageCountSong): Boolean
    }
}
