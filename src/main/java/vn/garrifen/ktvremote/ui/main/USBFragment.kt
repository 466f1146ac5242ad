/*
 * Shows the USBFile list supplied by RequestListViewModel in a paged RecyclerView and sends a
 * tapped file to App.sendMediaCommand. viewModel.requestList starts each request. The reply
 * arrives as a Command101Event on the EventBus, which hides the progress bar and passes the event
 * body to viewModel.onResult; listLiveData then replaces the adapter's songs. The loadingMore flag
 * is shared by the scroll listener, which sets it before a paging request, and the list observer,
 * which clears it.
 */
package vn.garrifen.ktvremote.ui.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import vn.garrifen.ktvremote.App
import vn.garrifen.ktvremote.R
import vn.garrifen.ktvremote.ViewIds
import vn.garrifen.ktvremote.adapter.SongAdapter
import vn.garrifen.ktvremote.p.EventBus
import vn.garrifen.ktvremote.event.Command101Event
import vn.garrifen.ktvremote.model2.FooterInfo
import vn.garrifen.ktvremote.model2.MediaInfo
import vn.garrifen.ktvremote.model2.USBFile
import vn.garrifen.ktvremote.viewmodel.RequestListViewModel

class USBFragment : Fragment(), SongAdapter.OnSongClickListener {
    private lateinit var viewModel: RequestListViewModel
    private var usbAdapter: SongAdapter? = null
    /**
     * Stays true from a paging request until listLiveData next emits, which blocks repeat requests
     * while the last row stays visible.
     */
    private var loadingMore = false

    private fun setNoDataVisible(visible: Boolean) {
        if(visible) {
            requireView().findViewById<LinearLayout>(ViewIds.llNoData).visibility = View.VISIBLE
        }else{
            requireView().findViewById<LinearLayout>(ViewIds.llNoData).visibility = View.GONE
        }
    }

    /**
     * Showing progress hides the no-data panel. Hiding progress leaves that panel for the list
     * observer to set.
     */
    private fun showProgress(visible: Boolean){
        requireView().findViewById<ProgressBar>(ViewIds.prgLoading).visibility =
            if(visible) View.VISIBLE else View.GONE
        if(visible){
            requireView().findViewById<LinearLayout>(ViewIds.llNoData).visibility = View.GONE
        }
    }

    private fun observeData() {
        EventBus.getInstance().observe(Command101Event::class.java)
            .observe(viewLifecycleOwner, object : Observer<Command101Event> {
                override fun onChanged(t: Command101Event?) {
                    // The progress bar is hidden when the raw reply arrives, before onResult has
                    // turned it into a list.
                    showProgress(false)
                    viewModel.onResult(t!!.body)
                }
            })
        viewModel.listLiveData.observe(viewLifecycleOwner, object : Observer<List<USBFile>?> {
            override fun onChanged(t: List<USBFile>?) {
                // Each emitted list replaces the adapter's songs, and an empty list shows the
                // no-data panel.
                usbAdapter?.setSongs(t!!)
                loadingMore = false
                setNoDataVisible(t!!.isEmpty())
            }
        })
        requireView().findViewById<RecyclerView>(ViewIds.rcv)
            .addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    if (recyclerView.adapter!!.itemCount == 0) {
                        return
                    }
                    val layoutManager =
                        recyclerView.layoutManager as LinearLayoutManager
                    val positionView = layoutManager.findLastVisibleItemPosition()
                    // Request more files when the last item becomes visible
                    if (positionView != RecyclerView.NO_POSITION) {
                        // Uses == here, so only the exact last position triggers a request; for
                        // example, with 30 rows, position 29. These paging requests show no
                        // progress bar.
                        if (positionView == recyclerView.adapter!!.itemCount - 1) {
                            // loadingMore is set before the request, so further scroll callbacks
                            // at the last row do not send it again until the page arrives.
                            if (!loadingMore) {
                                loadingMore = true
                                viewModel.requestList()
                            }
                        }
                    }
                }
            })
        App.getInstance().mediaListLive.observe(viewLifecycleOwner, object : Observer<List<MediaInfo>> {
            override fun onChanged(t: List<MediaInfo>?) {
                // The new value is ignored; media list and footer info changes just call
                // notifyDataSetChanged() on the adapter.
                usbAdapter?.notifyDataSetChanged()
            }
        })
        App.getInstance().footerInfoLive.observe(viewLifecycleOwner, object : Observer<FooterInfo> {
            override fun onChanged(t: FooterInfo?) {
                usbAdapter?.notifyDataSetChanged()
            }
        })
    }

    private fun initAdapter() {
        usbAdapter = SongAdapter(
            requireContext()
        )
        usbAdapter!!.setOnSongClickListener(this)
        val rcv =
            requireView().findViewById<RecyclerView>(ViewIds.rcv)
        rcv.setAdapter(usbAdapter)
        // The no-data panel is set from the adapter's current songs, but showProgress(true) hides
        // it again right away. The first list emission then decides it, after the first request
        // below.
        setNoDataVisible(usbAdapter?.getSongs()!!.isEmpty())
        showProgress(true)
        viewModel.requestList()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.fragment_usb,
            container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val rcv = requireView().findViewById<RecyclerView>(ViewIds.rcv)
        rcv.setLayoutManager(LinearLayoutManager(activity))
        (rcv.itemAnimator as SimpleItemAnimator).setSupportsChangeAnimations(false)
        viewModel =
            ViewModelProvider(this).get(RequestListViewModel::class.java)
        // observeData must come before initAdapter, because initAdapter calls requestList at once
        // and the reply must find the observers in place.
        observeData()
        initAdapter()
    }

    override fun onSongClick(song: USBFile) {
        // Only the type and the file id are set; the other fields keep the defaults of MediaInfo's
        // no-argument constructor.
        val info = MediaInfo()
        info.setType(3)
        info.setId(song.id.toString())
        App.getInstance().sendMediaCommand(info)
    }
}
