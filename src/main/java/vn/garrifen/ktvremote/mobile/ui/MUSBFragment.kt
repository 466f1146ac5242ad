/*
 * Lists files from the box's USB storage page by page and sends a play request for a tapped one.
 * onViewCreated sets up the list and view model, registers observers, then builds the adapter,
 * which shows the spinner and requests the first page. Replies arrive as Command101Event; the
 * handler clears the spinner and the loadingMore flag, then passes the body to the view model,
 * whose listLiveData refills the adapter and toggles the no-data panel. loadingMore keeps
 * scrolling from sending a second request while one is outstanding.
 */
package vn.garrifen.ktvremote.mobile.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import vn.garrifen.ktvremote.App
import vn.garrifen.ktvremote.R
import vn.garrifen.ktvremote.ViewIds.llNoData
import vn.garrifen.ktvremote.ViewIds.prgLoading
import vn.garrifen.ktvremote.ViewIds.rcv
import vn.garrifen.ktvremote.adapter.SongAdapter
import vn.garrifen.ktvremote.model2.MediaInfo
import vn.garrifen.ktvremote.model2.USBFile
import vn.garrifen.ktvremote.event.Command101Event
import vn.garrifen.ktvremote.p.EventBus
import vn.garrifen.ktvremote.viewmodel.RequestListViewModel

class MUSBFragment : Fragment(), SongAdapter.OnSongClickListener {
    private lateinit var viewModel: RequestListViewModel
    private var usbAdapter: SongAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.m_fragment_usb, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RecyclerView>(rcv).layoutManager = LinearLayoutManager(activity)
        (requireView().findViewById<RecyclerView>(rcv).itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false

        viewModel = ViewModelProvider(this).get(RequestListViewModel::class.java)
        observeViewModel()
        setupAdapter()
    }

    /**
     * Set when scrolling sends a request and cleared by any Command101Event reply.
     */
    private var loadingMore = false

    private fun updateNoDataView(isEmpty: Boolean) {
        if (isEmpty) {
            requireView().findViewById<LinearLayout>(llNoData).visibility = View.VISIBLE
        } else {
            requireView().findViewById<LinearLayout>(llNoData).visibility = View.GONE
        }
    }

    /**
     * A visible spinner always hides the no-data panel, but hiding the spinner leaves the panel
     * unchanged.
     */
    private fun setLoading(isLoading: Boolean) {
        requireView().findViewById<ProgressBar>(prgLoading).visibility = if (isLoading) View.VISIBLE else View.GONE
        if (isLoading) {
            requireView().findViewById<LinearLayout>(llNoData).visibility = View.GONE
        }
    }

    private fun observeViewModel() {
        EventBus.observe(Command101Event::class.java).observe(viewLifecycleOwner) { event ->
            setLoading(false)
            loadingMore = false
            viewModel.onResult(event.body)
        }

        viewModel.listLiveData.observe(viewLifecycleOwner) { usbList ->
            usbAdapter?.setSongs(usbList)
            updateNoDataView(usbList.isEmpty())
        }

        requireView().findViewById<RecyclerView>(rcv).addOnScrollListener(object: RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (recyclerView.adapter!!.itemCount == 0)
                    return
                val lm = recyclerView.layoutManager as LinearLayoutManager
                val visibleItemPosition = lm.findLastVisibleItemPosition()
                // Request more entries once the last item is visible
                if (visibleItemPosition != RecyclerView.NO_POSITION && visibleItemPosition == recyclerView.adapter!!.itemCount - 1) {
                    // The initial request does not set loadingMore, so a scroll to the end before
                    // the first reply can send a second request.
                    if (!loadingMore) {
                        loadingMore = true
                        viewModel.requestList()
                    }
                }
            }
        })
        App.getInstance().mediaListLive.observe(viewLifecycleOwner) {
            usbAdapter?.notifyDataSetChanged()
        }

        App.getInstance().footerInfoLive.observe(viewLifecycleOwner) {
            usbAdapter?.notifyDataSetChanged()
        }
    }

    private fun setupAdapter() {
        // usbAdapter is nullable, so observers that fire before this point call it through ?. and
        // do nothing.
        usbAdapter = SongAdapter(context!!)
        usbAdapter!!.setOnSongClickListener(this)

        requireView().findViewById<RecyclerView>(rcv).adapter = usbAdapter

        val usbList = usbAdapter!!.getSongs()
        // A new adapter holding no songs shows the no-data panel, and the setLoading(true) just
        // below hides it again while the first request runs.
        updateNoDataView(usbList.isEmpty())

        setLoading(true)
        viewModel.requestList()
    }

    override fun onSongClick(song: USBFile) {
        // Only the type and the file id are set; the other MediaInfo fields keep their defaults.
        val request = MediaInfo()
        request.type = 3
        request.id = song.id.toString()
        App.getInstance().sendMediaCommand(request)
    }



    override fun onDestroyView() {
        super.onDestroyView()
    }
}
