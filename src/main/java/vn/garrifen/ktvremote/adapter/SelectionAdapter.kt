/*
 * Shows songs as selectable rows in AddAutoPlayViewHolder and hands each row its position, its
 * song and the listener given at construction. replaceItems swaps the whole list and rebinds
 * everything. A partial rebind that carries a Bundle with a "selected" flag updates only that
 * row's selected state.
 */
package vn.garrifen.ktvremote.adapter

import android.os.Bundle
import android.util.Log
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import vn.garrifen.ktvremote.model.Song
import vn.garrifen.ktvremote.viewholder.AddAutoPlayViewHolder

class SelectionAdapter(private val listener: SelectionListener)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>()
{
    private var items: MutableList<Song> = ArrayList()
    /**
     * Item ids are just positions, so an id follows the slot, not the song.
     */
    override fun getItemId(position: Int): Long
    {
        return position.toLong()
    }

    override fun getItemCount(): Int
    {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder
    {
        return AddAutoPlayViewHolder(parent)
    }

    /**
     * Only the first payload is read, and within it a "selected" key sets the highlight while
     * other keys are ignored. With no payload the row is fully bound, and any exception from bind
     * is caught and dropped.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>)
    {
        if (holder is AddAutoPlayViewHolder)
        {
            if (payloads.isEmpty())
            {
                try
                {
                    holder.bind(position, items[position], listener)
                }
                catch (e: Exception) { }
            }
            else
            {
                val bundle = payloads[0] as Bundle
                for (key in bundle.keySet())
                {
                    if (key == "selected")
                    {
                        Log.d("SMCLog", "----- onBindViewHolder: $position")

                        holder.setSelected(bundle.getBoolean(key))
                    }
                }
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int)
    {
        if (holder is AddAutoPlayViewHolder)
        {
            try
            {
                holder.bind(position, items[position], listener)
            } catch (e: Exception) { }
        }
    }

    fun replaceItems(newData: MutableList<Song>)
    {
        // Clears and refills the same list object instead of replacing it.
        synchronized(items) {
            items.clear()
            items.addAll(newData)
        }

        Log.d("SMCLog", "----- notifyDataSetChanged")

        notifyDataSetChanged()
    }

    interface SelectionListener
    {
        fun onSelect(song: Song, position: Int)
    }
}
