/*
 * Shows the app's shared selected-media list and turns each row's play or remove action into a
 * command for the box. onViewCreated builds the adapter and then fills it once from the current
 * value of App.instance.mediaListLive. After that, observeSongs keeps the adapter and the empty
 * panel in step with every later change. Play builds its own JSON payload for remoteClient, while
 * remove hands the row to App.instance.sendMediaCommand.
 */
package vn.garrifen.ktvremote.mobile.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator
import com.google.gson.JsonArray
import kotlinx.android.synthetic.main.m_fragment_selected_songs.*
import vn.garrifen.ktvremote.App
import vn.garrifen.ktvremote.R
import vn.garrifen.ktvremote.adapter.SongActionAdapter
import vn.garrifen.ktvremote.model2.MediaInfo

class MSelectedSongsFragment : Fragment(),  SongActionAdapter.OnItemActionListener {
    private lateinit var selectedSongAdapter: SongActionAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.m_fragment_selected_songs, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Throws if no context is attached.
        selectedSongAdapter = SongActionAdapter(context!!)
        selectedSongAdapter.listener = this
        rcv.layoutManager = LinearLayoutManager(activity)
        (rcv.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        setupRecyclerView()
        observeSongs()
    }

    private fun setupRecyclerView() {
        // A null list value falls back to an empty list, so the no-data panel shows until the
        // first emission.
        selectedSongAdapter.items = App.instance.mediaListLive.value ?: listOf()
        rcv.adapter = selectedSongAdapter
        selectedSongAdapter.notifyDataSetChanged()
        applyNoDataVisibility(selectedSongAdapter.items.isEmpty())
    }

    private fun observeSongs() {
        App.instance.mediaListLive.observe(viewLifecycleOwner) {
            selectedSongAdapter.items = it
            applyNoDataVisibility(it.isEmpty())
        }
    }

    override fun onItemPlay(mediaInfo: MediaInfo) {
        // Builds a six-element positional array: type, id, name, an empty string, extra and
        // singer.
        val jsonArray = JsonArray()
        jsonArray.add(mediaInfo.type)
        jsonArray.add(mediaInfo.id)
        jsonArray.add(mediaInfo.name)
        jsonArray.add("")
        jsonArray.add(mediaInfo.extra)
        jsonArray.add(mediaInfo.singer)

        // Does nothing if no remote client exists.
        App.instance.remoteClient?.enqueue(6, 0, jsonArray.toString())
    }

    override fun onItemRemove(mediaInfo: MediaInfo) {
        // The row's MediaInfo is passed on unchanged.
        App.instance.sendMediaCommand(mediaInfo)
    }


    override fun onDestroyView() {
        super.onDestroyView()

    }

    /**
     * The parameter is true when the list is empty.
     */
    private fun applyNoDataVisibility(visible: Boolean) {
        llNoData.visibility = if(visible) View.VISIBLE else View.GONE
    }

}
