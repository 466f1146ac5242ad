/*
 * Shows the app's filtered media list as a download queue and sends a download command when a row
 * asks for one. The adapter is created in onViewCreated before setupList and observeData, both of
 * which use that lateinit field. setupList seeds the adapter from filteredListLive's current
 * value, and observeData keeps it in step with later list values and with DownloadSongsEvent
 * progress. Each list update also toggles the no-data panel.
 */
package vn.garrifen.ktvremote.mobile.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import vn.garrifen.ktvremote.App
import vn.garrifen.ktvremote.R
import vn.garrifen.ktvremote.ViewIds
import vn.garrifen.ktvremote.adapter.DownloadQueueAdapter
import vn.garrifen.ktvremote.p.DownloadSongsEvent
import vn.garrifen.ktvremote.p.EventBus
import vn.garrifen.ktvremote.model2.MediaInfo

class MDownloadSongsFragment : Fragment(), DownloadQueueAdapter.DownloadActionListener {

    private lateinit var downloadSongAdapter: DownloadQueueAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.m_fragment_download_songs, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        downloadSongAdapter = DownloadQueueAdapter(context!!).apply {
            setListener(this@MDownloadSongsFragment)
        }

        // Turning off change animations lets rows rebind in place when progress changes, without
        // the default cross-fade on every update.
        requireView().findViewById<RecyclerView>(ViewIds.rcv).apply {
            layoutManager =
                LinearLayoutManager(activity)
            (itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        }

        setupList()
        observeData()
    }

    override fun onDownloadRequested(mediaInfo: MediaInfo) {
        // Sends command 100 with the id wrapped in brackets, so id 57 gives "[57]"; nothing is
        // sent while remoteClient is null.
        App.getInstance().remoteClient?.enqueue(100, 0, "[" + mediaInfo.id + "]")
    }

    private fun observeData() {
        EventBus.observe(DownloadSongsEvent::class.java).observe(viewLifecycleOwner) {
            updateProgress(it.songId, it.position, it.status)
        }

        App.getInstance().filteredListLive.observe(viewLifecycleOwner) {
            downloadSongAdapter.updateItems(it)
            updateNoData(it.isEmpty())
        }
    }

    private fun setupList() {
        // Falls back to an empty list when the LiveData has no value yet; the observer added later
        // also delivers the current value once the view is started.
        downloadSongAdapter.updateItems(App.getInstance().filteredListLive.value ?: listOf())
        requireView().findViewById<RecyclerView>(ViewIds.rcv).apply {
            adapter = downloadSongAdapter
        }

        updateNoData(downloadSongAdapter.items.isEmpty())
    }

    private fun updateNoData(empty: Boolean) {
        if (empty) {
            requireView().findViewById<LinearLayout>(ViewIds.llNoData).visibility = View.VISIBLE
        } else {
            requireView().findViewById<LinearLayout>(ViewIds.llNoData).visibility = View.GONE
        }
    }

    private fun updateProgress(songId: Int, progress: Int, state: Int) {
        // Skipped when the fragment is not attached to an activity.
        activity?.runOnUiThread {
            downloadSongAdapter.updateDownloadProgress(songId, progress, state)
        }
    }
}
