/*
 * Shows a scrolling list of MixCloud search results and sends a tapped result to the connected box
 * as a media command. onViewCreated creates the view model, wires every observer in
 * observeViewModel, and then calls setupAdapter. setupAdapter starts an empty-keyword search only
 * while App.instance.connectedState is true; otherwise it shows the not-connected message. Results
 * posted as Command114Event on EventBus are passed to viewModel.onSearchResult, and
 * resultsLiveData then fills the adapter. Two views hold shared state: a visible prgLoading blocks
 * extra page loads, and a visible llNoData lets a later reconnect retry the search.
 */
package vn.garrifen.ktvremote.mobile.ui

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.synthetic.main.m_fragment_mix_cloud.*
import vn.garrifen.ktvremote.App
import vn.garrifen.ktvremote.R
import vn.garrifen.ktvremote.adapter.MixCloudAdapter
import vn.garrifen.ktvremote.event.Command114Event
import vn.garrifen.ktvremote.p.EventBus
import vn.garrifen.ktvremote.model2.MediaInfo
import vn.garrifen.ktvremote.model2.MixCloud
import vn.garrifen.ktvremote.viewmodel.MixCloudSearchViewModel

class MMixCloudFragment : Fragment(),
    MixCloudAdapter.OnItemClickListener, View.OnClickListener {
    private lateinit var mixCloudAdapter: MixCloudAdapter
    private lateinit var viewModel: MixCloudSearchViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.m_fragment_mix_cloud, container, false)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        rcv.layoutManager = LinearLayoutManager(activity)
        viewModel = ViewModelProvider(this).get(MixCloudSearchViewModel::class.java)
        observeViewModel()
        setupAdapter()
    }

    override fun onClick(view: View?) {
        when (view?.id) {

        }

    }
    /**
     * Hides the keyboard first. It then starts a fresh search (false) only if the keyword differs
     * from viewModel.keyword and the box is connected, so re-submitting the same term does
     * nothing.
     */
    fun search(keyword : String){
        hideKeyboard()
        if (keyword != viewModel.keyword && App.instance.connectedState.value == true) {
            showLoading(true)
            viewModel.search(keyword, false)
        }
    }
    override fun onItemClick(mixCloud: MixCloud) {
        // Sends the tapped mix's name, url and uploader name as a MediaInfo, with the type and
        // placeholder fields fixed.
        App.instance.sendMediaCommand(MediaInfo(8, "0", mixCloud.name, "", mixCloud.url, mixCloud.user.name))
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }
    private fun setupAdapter() {
        // Throws if the fragment is not attached, because activity!! is used. The adapter gets the
        // application context, not the activity.
        mixCloudAdapter = MixCloudAdapter(activity!!.applicationContext!!)
        mixCloudAdapter.listener = this@MMixCloudFragment
        rcv.adapter = mixCloudAdapter
        if (App.instance.connectedState.value == true) {
            viewModel.search("", false)
        } else {
            showEmptyState(true, getString(R.string.not_connect_to_kara_box_yet))
        }

    }
    private fun observeViewModel() {
        // Each result list replaces the adapter items and ends the spinner. An empty list shows
        // the no-data message, and a non-empty one hides the panel.
        viewModel.resultsLiveData.observe(viewLifecycleOwner) { results ->
            mixCloudAdapter.items = results
            showLoading(false)
            showEmptyState(results.isEmpty(), getString(R.string.no_song_data))
        }

        // Search requests posted through the event bus
        EventBus.observe(Command114Event::class.java)
            .observe(viewLifecycleOwner) {
                viewModel.onSearchResult(it.code, it.result)
            }

        // Loads the next page once the last row is visible. For example, with 20 items, a last
        // visible position of 19 meets 19 >= 20 - 1 and calls search with the current keyword and
        // true.
        rcv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // No paging is attempted until the first results have arrived.
                if (recyclerView.adapter!!.itemCount != 0) {
                    val lastVisibleItemPosition =
                        (recyclerView.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
                    if (lastVisibleItemPosition != RecyclerView.NO_POSITION) {
                        if (lastVisibleItemPosition >= recyclerView.adapter!!.itemCount - 1) {
                            // onScrolled fires many times per gesture. While a request is in
                            // flight the spinner is visible, so this check keeps the same page
                            // from being requested again.
                            if (prgLoading.visibility != View.VISIBLE) {
                                if (App.instance.connectedState.value == true) {
                                    showLoading(true)
                                    viewModel.search(viewModel.keyword, true)
                                }
                            }
                        }
                    }
                }
            }
        })
        rcv.setOnTouchListener { _, _ ->
            hideKeyboard()
            // Returning false leaves the touch unconsumed, so the list still scrolls.
            false
        }
        App.instance.mediaListLive.observe(viewLifecycleOwner) {
            // The items stay unchanged. Every row is simply rebound whenever the app's media list
            // changes.
            mixCloudAdapter.notifyDataSetChanged()
        }

        App.instance.footerInfoLive.observe(viewLifecycleOwner) {
            // Likewise, every row is rebound on each footer-info change.
            mixCloudAdapter.notifyDataSetChanged()
        }

        // A screen set up while disconnected shows only its message; it loads once connected.
        App.instance.connectedState.observe(viewLifecycleOwner) {
            // Repeats the search with the last keyword, which is empty if nothing was searched
            // yet.
            if (it && llNoData.visibility == View.VISIBLE) {
                showLoading(true)
                viewModel.search(viewModel.keyword, false)
            }
        }
    }

    /**
     * Showing the spinner also hides the empty panel and clears its text. Hiding the spinner
     * leaves the panel as it was.
     */
    private fun showLoading(show: Boolean) {
        prgLoading.visibility = if (show) View.VISIBLE else View.GONE
        if (show){
            showEmptyState(false, "")
        }
    }
    private fun hideKeyboard() {
        val imm: InputMethodManager = activity?.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        //Find the currently focused view, so we can grab the correct window token from it.
        var view: View? = activity?.currentFocus
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = View(activity)
        }
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * The message text is set even when the panel is hidden.
     */
    private fun showEmptyState(show: Boolean, message: String) {
        llNoData.visibility =if (show) View.VISIBLE else View.GONE
        tvNoData.text =message
    }
}
