/*
 * Shows songs as rows with a title, a singer name and a remove button, and reports a remove click
 * through the listener given to setListener. replaceItems computes a DiffUtil diff from the
 * current list to the new one before copying the new songs in. It then dispatches only the changed
 * positions to the view.
 */
package vn.garrifen.ktvremote.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import vn.garrifen.ktvremote.R
import vn.garrifen.ktvremote.model.Song

class AdminSongAdapter(context: Context): RecyclerView.Adapter<RecyclerView.ViewHolder>()
{
    val items: MutableList<Song> = ArrayList()
    private var inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    private var listener: RemoveListener? = null

    fun setListener(listener: RemoveListener?)
    {
        this.listener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder
    {
        val view = inflater.inflate(R.layout.item_admin_autoplay, parent, false)
        return SongViewHolder(view)
    }

    override fun getItemCount(): Int
    {
        return items.size
    }

    fun replaceItems(newData: MutableList<Song>)
    {
        // The diff must be computed while items still holds the old songs, because oldList is the
        // same list object that is cleared below.
        val diffCallback = ItemDiffCallback(oldList = items, newList = newData)
        val diffResult = DiffUtil.calculateDiff(diffCallback)

        synchronized(items) {
            items.clear()
            items.addAll(newData)
        }
        diffResult.dispatchUpdatesTo(this)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int)
    {
        if (holder is SongViewHolder)
        {
            // The listener is read at bind time, so a listener set later reaches only rows bound
            // after that.
            holder.bind(items[position], this.listener)
        }
    }

    class SongViewHolder(itemView: View): RecyclerView.ViewHolder(itemView)
    {
        private val titleView: TextView = itemView.findViewById(R.id.tv_song_name)
        private val artistView: TextView = itemView.findViewById(R.id.tv_singer_name)
        private val removeButton: RelativeLayout = itemView.findViewById(R.id.btn_remove)

        fun bind(item: Song, listener: RemoveListener?)
        {
            // Set on every bind so that a recycled row removes the song it now shows, not one it
            // showed earlier.
            removeButton.setOnClickListener {
                listener!!.onRemove(item)
            }
            titleView.text = item.name
            artistView.text = item.singerName
        }
    }

    interface RemoveListener
    {
        fun onRemove(song: Song)
    }
}
