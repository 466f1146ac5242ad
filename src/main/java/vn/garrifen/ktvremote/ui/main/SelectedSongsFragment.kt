/*
 * Shows one list that switches among three tabs: selected songs, songs being downloaded, and
 * recent songs. Each tab is fed by the App's LiveData and has its own adapter. onViewCreated
 * builds the adapters, opens the selected tab, and then registers the button listeners and
 * observers. Every observer acts only while its tab is current, so updates for a hidden tab are
 * dropped, and the tab reloads from the LiveData's current value when it is opened. Item actions
 * from the adapters become remote-client commands or App media commands, and download progress
 * events from the EventBus are applied on the UI thread.
 */
package vn.garrifen.ktvremote.ui.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.google.gson.JsonArray
import vn.garrifen.ktvremote.App
import vn.garrifen.ktvremote.R
import vn.garrifen.ktvremote.ViewIds
import vn.garrifen.ktvremote.adapter.DownloadQueueAdapter
import vn.garrifen.ktvremote.adapter.SongActionAdapter
import vn.garrifen.ktvremote.adapter.RecentSongAdapter
import vn.garrifen.ktvremote.p.DownloadSongsEvent
import vn.garrifen.ktvremote.p.EventBus
import vn.garrifen.ktvremote.model2.FooterInfo
import vn.garrifen.ktvremote.model2.MediaInfo

/**
 * One instance listens to all three adapters and the three tab buttons, so callbacks from
 * whichever adapter is attached arrive here.
 */
class SelectedSongsFragment : Fragment(), SongActionAdapter.OnItemActionListener,
    RecentSongAdapter.OnItemClickListener, DownloadQueueAdapter.DownloadActionListener,
    View.OnClickListener {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_selected_songs, container, false)
    }

    private lateinit var selectedSongAdapter: SongActionAdapter
    private lateinit var recentSongAdapter: RecentSongAdapter
    private lateinit var downloadSongAdapter: DownloadQueueAdapter

    /**
     * These tab ids are compared against currentTab to decide which observer may touch the list
     * and which empty-state text updateEmptyView shows.
     */
    private val TAB_SELECTED = 1
    private val TAB_DOWNLOADING = 2
    private val TAB_RECENT = 3

    private var currentTab = TAB_SELECTED

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The adapters must exist before initSelectedTab and observeData run, because both of them
        // use the adapters.
        selectedSongAdapter = SongActionAdapter(context!!)
        selectedSongAdapter.listener = this
        recentSongAdapter = RecentSongAdapter(context!!)
        recentSongAdapter.listener = this
        downloadSongAdapter = DownloadQueueAdapter(context!!)
        downloadSongAdapter.setListener(this)
        requireView().findViewById<RecyclerView>(ViewIds.rcv).layoutManager =
            LinearLayoutManager(activity)
        (requireView().findViewById<RecyclerView>(ViewIds.rcv).itemAnimator as SimpleItemAnimator)
            .supportsChangeAnimations = false

        // The selected tab is shown before the observers are attached, so the first LiveData
        // callbacks already see currentTab as TAB_SELECTED.
        initSelectedTab()

        observeData()
    }

    private fun initSelectedTab() {
        currentTab = TAB_SELECTED
        showSelectedList()
        requireView().findViewById<ImageButton>(ViewIds.btnSelected).isSelected = true
    }

    private fun observeData() {
        requireView().findViewById<ImageButton>(ViewIds.btnSelected).setOnClickListener(this)
        requireView().findViewById<ImageButton>(ViewIds.btnDownloading).setOnClickListener(this)
        requireView().findViewById<ImageButton>(ViewIds.btnRecent).setOnClickListener(this)

        // mediaListLive supplies the selected tab's items. On the recent tab it only redraws the
        // existing rows and leaves the recent list unchanged.
        App.getInstance().mediaListLive.observe(
            viewLifecycleOwner
        ) { mediaInfos: List<MediaInfo> ->
            if (currentTab == TAB_RECENT) {
                recentSongAdapter.notifyDataSetChanged()
            }
            if (currentTab == TAB_SELECTED) {
                selectedSongAdapter.items = mediaInfos
                updateEmptyView(mediaInfos.isEmpty())
            }
        }

        // playlistLive is the data source for the recent tab, and showRecentList reads it too.
        App.getInstance().playlistLive.observe(
            viewLifecycleOwner
        ) { mediaInfos: List<MediaInfo> ->
            if (currentTab == TAB_RECENT) {
                recentSongAdapter.items = mediaInfos
                updateEmptyView(mediaInfos.isEmpty())
            }
        }

        // The footer value itself is ignored; any change only causes the recent rows to be
        // redrawn.
        App.getInstance().footerInfoLive.observe(viewLifecycleOwner) { _: FooterInfo? ->
            if (currentTab == TAB_RECENT) {
                recentSongAdapter.notifyDataSetChanged()
            }
        }

        // Progress events that arrive while another tab is showing are dropped, not queued.
        EventBus.getInstance().observe(
            DownloadSongsEvent::class.java
        ).observe(viewLifecycleOwner) { downloadSongs: DownloadSongsEvent ->
            if (currentTab == TAB_DOWNLOADING) {
                showDownloadProgress(
                    downloadSongs.songId,
                    downloadSongs.position,
                    downloadSongs.status
                )
            }
        }

        App.getInstance().filteredListLive.observe(
            viewLifecycleOwner
        ) { datas: List<MediaInfo> ->
            if (currentTab == TAB_DOWNLOADING) {
                downloadSongAdapter.updateItems(datas)
                updateEmptyView(datas.isEmpty())
            }
        }
    }

    private fun showDownloadingList() {
        // A null LiveData value becomes an empty list, so the empty-state view shows instead of a
        // stale list.
        downloadSongAdapter.updateItems(
            App.getInstance().filteredListLive.value ?: emptyList()
        )
        requireView().findViewById<RecyclerView>(ViewIds.rcv).adapter = downloadSongAdapter
        // The empty check reads the adapter's items after updateItems, so it relies on updateItems
        // storing the new list there.
        updateEmptyView(downloadSongAdapter.items.isEmpty())
    }

    private fun showRecentList() {
        recentSongAdapter.items =
            App.getInstance().playlistLive.value ?: emptyList()
        requireView().findViewById<RecyclerView>(ViewIds.rcv).adapter = recentSongAdapter
        updateEmptyView(recentSongAdapter.items.isEmpty())
    }

    private fun showSelectedList() {
        selectedSongAdapter.items =
            App.getInstance().mediaListLive.value ?: emptyList()
        requireView().findViewById<RecyclerView>(ViewIds.rcv).adapter = selectedSongAdapter
        selectedSongAdapter.notifyDataSetChanged()
        updateEmptyView(selectedSongAdapter.items.isEmpty())
    }

    /**
     * Worked example: on TAB_DOWNLOADING with isEmpty true, the text becomes no_song_downloading
     * and llNoData is shown. With isEmpty false, llNoData is hidden and the text is left as it
     * was.
     */
    private fun updateEmptyView(isEmpty: Boolean) {
        if (isEmpty) {
            when (currentTab) {
                TAB_SELECTED -> requireView().findViewById<TextView>(ViewIds.tvNoData)
                    .setText(R.string.no_song_selected)

                TAB_DOWNLOADING -> requireView().findViewById<TextView>(ViewIds.tvNoData)
                    .setText(R.string.no_song_downloading)

                TAB_RECENT -> requireView().findViewById<TextView>(ViewIds.tvNoData)
                    .setText(R.string.no_song_recent)
            }
            requireView().findViewById<LinearLayout>(ViewIds.llNoData).visibility = View.VISIBLE
        } else {
            requireView().findViewById<LinearLayout>(ViewIds.llNoData).visibility = View.GONE
        }
    }

    /**
     * Each branch sets currentTab before its show call, because updateEmptyView inside that call
     * chooses its text by currentTab. A null view or an unknown id does nothing.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.btnSelected -> {
                currentTab = TAB_SELECTED
                showSelectedList()
                requireView().findViewById<ImageButton>(ViewIds.btnSelected).isSelected = true
                requireView().findViewById<ImageButton>(ViewIds.btnDownloading).isSelected = false
                requireView().findViewById<ImageButton>(ViewIds.btnRecent).isSelected = false
            }

            R.id.btnRecent -> {
                currentTab = TAB_RECENT
                showRecentList()
                requireView().findViewById<ImageButton>(ViewIds.btnSelected).isSelected = false
                requireView().findViewById<ImageButton>(ViewIds.btnDownloading).isSelected = false
                requireView().findViewById<ImageButton>(ViewIds.btnRecent).isSelected = true
            }

            R.id.btnDownloading -> {
                currentTab = TAB_DOWNLOADING
                showDownloadingList()
                requireView().findViewById<ImageButton>(ViewIds.btnSelected).isSelected = false
                requireView().findViewById<ImageButton>(ViewIds.btnDownloading).isSelected = true
                requireView().findViewById<ImageButton>(ViewIds.btnRecent).isSelected = false
            }
        }
    }

    /**
     * Builds a six-element JSON array in this order: type, id, name, an empty string, extra,
     * singer. It is sent with code 6, and nothing is sent when remoteClient is null.
     */
    override fun onItemPlay(item: MediaInfo) {
        val array: JsonArray = JsonArray()
        array.add(item.type)
        array.add(item.id)
        array.add(item.name)
        array.add("")
        array.add(item.extra)
        array.add(item.singer)
        val remoteClient = App.getInstance().remoteClient
        remoteClient?.enqueue(6, 0, array.toString())
    }

    override fun onDownloadRequested(item: MediaInfo) {
        val remoteClient = App.getInstance().remoteClient
        // For example, id 42 gives the payload "[42]", sent with code 100.
        remoteClient?.enqueue(100, 0, "[" + item.id + "]")
    }

    override fun onItemRemove(item: MediaInfo) {
        // Removing an item and clicking a recent item both go through the same App call with the
        // item.
        App.getInstance().sendMediaCommand(item)
    }

    override fun onItemClick(item: MediaInfo) {
        App.getInstance().sendMediaCommand(item)
    }

    private fun showDownloadProgress(songId: Int, progress: Int, status: Int) {
        // If the fragment has no activity, the progress update is skipped.
        activity?.runOnUiThread {
            downloadSongAdapter.updateDownloadProgress(
                songId,
                progress,
                status
            )
        }
    }
}
