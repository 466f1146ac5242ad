package vn.garrifen.ktvremote.adapter

import android.content.Context
import android.os.Bundle
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import vn.garrifen.ktvremote.App
import vn.garrifen.ktvremote.BoxAddress
import vn.garrifen.ktvremote.model.Song
import vn.garrifen.ktvremote.model2.FooterInfo
import vn.garrifen.ktvremote.model2.MediaInfo
import vn.garrifen.ktvremote.model2.Youtube
import vn.garrifen.ktvremote.viewholder.YoutubeViewHolder

/**
 * Holds the rows for the queue screen. Each MediaInfo index is -1 when it is not in the playlist,
 * -2 when it is the track now playing, otherwise its playlist position.
 */
class QueueAdapter(context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>()
{
    private var listener: QueueItemListener? = null
    private var songs: MutableList<MediaInfo>

    init
    {
        songs = ArrayList()
    }

    fun setListener(listener: QueueItemListener?)
    {
        this.listener = listener
    }

    /**
     * Recomputes each row's playlist index from the live playlist and current track, and notifies
     * only rows whose index changed.
     */
    fun syncPlaylistIndices()
    {
        val mediaList: List<MediaInfo?>? = App.instance.mediaListLive.getValue()
        val footerInfo: FooterInfo? = App.instance.footerInfoLive.getValue()
        val currentMedia: MediaInfo? = footerInfo?.getMediaInfo()
        // Iterates over a snapshot so the lock on songs is not held while notifying the view.
        val songListCopy: MutableList<MediaInfo> = ArrayList<MediaInfo>()

        synchronized(songs)
        {
            songListCopy.addAll(songs)
        }

        var i = 0
        for (item in songListCopy)
        {
            val previousIndex: Int = item.getIndex()
            var index = -1

            //Check to see if item is in the playlist.
            if (mediaList != null)
            {
                for (itemIndex in mediaList.indices)
                {
                    val mediaInfo: MediaInfo? = mediaList.get(itemIndex)
                    if (item.isSameMedia(mediaInfo))
                    {
                        index = itemIndex
                        break
                    }
                }
            }

            item.setIndex(index)

            //If the index is still -1 check to see if its the current playing track
            if (item.getIndex() == -1)
            {
                if (item.isSameMedia(currentMedia))
                {
                    // -2 marks the track now playing when it is not also listed in the playlist.
                    item.setIndex(-2)
                }
            }

            //Notify index change
            if (previousIndex != item.getIndex())
            {
                val bundle = Bundle()
                bundle.putInt("playlist_index", item.getIndex())
                // Sent as a "playlist_index" payload so the holder updates only its selection
                // state without a full rebind.
                notifyItemChanged(i, bundle)
            }
            ++i
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder
    {
        return YoutubeViewHolder(parent)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int)
    {
        if (holder is YoutubeViewHolder)
        {
            holder.bind(songs[position], listener)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any?>)
    {
        if (holder is YoutubeViewHolder)
        {
            if (payloads.isEmpty())
            {
                holder.bind(songs[position], listener)
            }
            else
            {
                val bundle = payloads[0] as Bundle

                for (key in bundle.keySet())
                {
                    when (key)
                    {
                        "download_progress" -> holder.setDownloadPercent(bundle.getInt(key))
                        "playlist_index" -> holder.setSelectionState(bundle.getInt(key))
                    }
                }
            }
        }
    }

    override fun getItemCount(): Int
    {
        return songs.size
    }

    /**
     * Converts each Youtube, Song or MediaInfo into a MediaInfo row and silently drops any
     * other type. Then it fills in position and index from the live lists and replaces the whole
     * list.
     */
    fun setSongs(items: List<Any?>)
    {
        val songs: MutableList<MediaInfo> = ArrayList<MediaInfo>()
        for (i in items)
        {
            if (i is Youtube)
            {
                val mediaInfo = MediaInfo()
                // A random four-digit id string, so the same video gets a different id on each
                // call.
                mediaInfo.setId((1000..9999).random().toString())
                mediaInfo.setName(i.title)
                mediaInfo.setSinger("YOUTUBE")
                // Type 6 marks a YouTube item
                mediaInfo.setType(6)
                mediaInfo.setExtra(i.id)
                mediaInfo.setLocation(i.thumb)
                songs.add(mediaInfo)
            }
            else if (i is Song)
            {
                val mediaInfo = i.toItem()
                mediaInfo.setLocation("http://${BoxAddress.host}:${BoxAddress.httpPort}/thumb_hdd/" + i.id + ".jpg")
                songs.add(mediaInfo)
            }
            else if (i is MediaInfo)
            {
                songs.add(i)
            }
        }

        val filteredList: List<MediaInfo>? = App.instance.filteredListLive.getValue()
        val mediaList: List<MediaInfo?>? = App.instance.mediaListLive.getValue()
        val footerInfo: FooterInfo? = App.instance.footerInfoLive.getValue()
        val currentMedia: MediaInfo? = footerInfo?.getMediaInfo()

        for (item in songs)
        {
            // YouTube rows, type 6, never take a position from the filtered search.
            if (item.getType() != 6 && filteredList != null)
            {
                //Find the item in our filtered search so we can retrieve the position of that item
                var position = -1
                for (pos in filteredList.indices)
                {
                    if (item.getId() == filteredList[pos].getId())
                    {
                        position = pos
                        break
                    }
                }

                // A position is copied only on an id match; otherwise the row is reset to -1.
                if (position > -1)
                {
                    //We found a match get and assign that position to item.
                    item.setPosition(filteredList[position].getPosition())
                }
                else
                {
                    item.setPosition(-1)
                }
            }

            //Default index
            var index = -1

            //Check to see if item is in the playlist.
            if (mediaList != null)
            {
                for (itemIndex in mediaList.indices)
                {
                    val mediaInfo: MediaInfo? = mediaList.get(itemIndex)

                    if (item.isSameMedia(mediaInfo))
                    {
                        item.setLocalState(1)
                        item.setPosition(-1)
                        index = itemIndex
                        break
                    }
                }
            }

            item.setIndex(index)

            //If the index is still -1 check to see if its the current playing track
            if (item.getIndex() == -1)
            {
                if (item.isSameMedia(currentMedia))
                {
                    item.setLocalState(1)
                    item.setPosition(-1)
                    item.setIndex(-2)
                }
            }
        }

        // The list is replaced by reference, not changed in place, so a later synchronized(songs)
        // locks the new list.
        this.songs = songs

        notifyDataSetChanged()
    }

    /**
     * Ids follow the row position, not the content, so a row's id changes when the list is
     * reordered.
     */
    override fun getItemId(position: Int): Long
    {
        return position.toLong()
    }

    /**
     * Applies a download update to type 1 rows whose numeric id equals songId. State 1 marks the
     * row queued (localState 1) and resyncs indices. States 3 and 4 clear the position, and other
     * states store progress as the position. Except for state 1, each update sends a
     * "download_progress" payload.
     */
    fun updateSongState(songId: Int, progress: Int, state: Int)
    {
        var i = 0
        synchronized(songs) {
            for (item in songs)
            {
                if (item.getType() == 1)
                {
                    // Integer.parseInt throws NumberFormatException if a type 1 row has a
                    // non-numeric id.
                    if (Integer.parseInt(item.getId()) == songId)
                    {
                        if (state == 1)
                        {
                            item.setPosition(-1)
                            item.setLocalState(1)
                            // syncPlaylistIndices locks songs again; the JVM monitor is reentrant,
                            // so this thread does not block on itself.
                            syncPlaylistIndices()
                            // Rebound even when its index stays, so the old progress does not.
                            notifyItemChanged(i)
                        }
                        else if (state == 3 || state == 4)
                        {
                            item.setPosition(-1)
                            item.setLocalState(0)
                            val bundle = Bundle()
                            bundle.putInt("download_progress", progress)
                            notifyItemChanged(i, bundle)
                        }
                        else
                        {
                            item.setPosition(progress)
                            item.setLocalState(0)
                            val bundle = Bundle()
                            bundle.putInt("download_progress", progress)
                            notifyItemChanged(i, bundle)
                        }
                    }
                }
                ++i
            }
        }
    }

    /**
     * Does nothing unless songId is empty, which is the default. The localState is only ever raised to
     * 1 here and is never cleared back.
     */
    fun refreshQueuedState(songId: String = "")
    {
        if (songId.isEmpty())
        {
            val list: MutableList<MediaInfo> = ArrayList<MediaInfo>()
            synchronized(songs) {
                list.addAll(songs)
            }
            for (item in list)
            {
                val lastState: Int = item.getLocalState()
                val queue: List<Int>? = App.instance.integerListLive.getValue()
                // Items whose id is in the queued id list get localState 1
                item.setLocalState(if ((queue != null) && queue.contains(Integer.parseInt(item.getId()))) 1 else item.getLocalState())

                if (lastState != item.getLocalState())
                {
                    // Only a change to queued (localState 1) clears the position and triggers an index
                    // resync.
                    if (item.getLocalState() == 1)
                    {
                        item.setPosition(-1)
                        syncPlaylistIndices()
                    }
                }
            }
        }
    }

    interface QueueItemListener
    {
        fun onItemClick(song: MediaInfo?)
    }
}
