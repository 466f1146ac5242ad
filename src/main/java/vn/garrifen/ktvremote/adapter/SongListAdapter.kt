/*
 * Shows MediaInfo rows as FavSongViewHolder views, using the items list and the context inherited
 * from SongQueueAdapter. Select and action taps go to the SongActionListener set here. A rebind
 * that carries a Bundle payload updates only the parts its keys name, which are download progress,
 * local state or playlist index, instead of rebinding the whole row.
 */
package vn.garrifen.ktvremote.adapter

import android.content.Context
import android.os.Bundle
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import vn.garrifen.ktvremote.model2.MediaInfo
import vn.garrifen.ktvremote.viewholder.FavSongViewHolder

class SongListAdapter(context: Context): SongQueueAdapter(context)
{
    private var actionListener: SongActionListener? = null

    fun setListener(listener: SongActionListener?)
    {
        this.actionListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder
    {
        return FavSongViewHolder(context, parent)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int)
    {
        if (holder is FavSongViewHolder)
        {
            holder.bind(items[position], actionListener)
        }
    }

    /**
     * Only the first payload is read, but all of its keys are applied and unknown keys are
     * skipped. An empty payload list means a full bind.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>)
    {
        if (holder is FavSongViewHolder)
        {
            if (payloads.isEmpty())
            {
                holder.bind(items[position], actionListener)
            } else
            {
                val bundle = payloads[0] as Bundle

                for (key in bundle.keySet())
                {
                    when (key)
                    {
                        "download_progress" -> holder.showProgress(bundle.getInt(key))
                        "local_state" -> holder.showIdle(bundle.getInt(key))
                        "playlist_index" -> holder.showSelection(bundle.getInt(key))
                    }
                }
            }
        }
    }

    interface SongActionListener
    {
        fun onSelect(song: MediaInfo)
        fun onAction(song: MediaInfo)
    }
}
