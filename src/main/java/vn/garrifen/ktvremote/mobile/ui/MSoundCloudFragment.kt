/*
 * Shows a paged list of SoundCloud search results and sends a tapped track to the connected box.
 * onViewCreated sets up the list and view model, registers observers, then builds the adapter and
 * starts an empty-keyword search if connected, or shows a not-connected message if not. Search
 * replies arrive on the event bus as Command113Event and go to the view model, whose
 * resultsLiveData refills the adapter and hides the spinner. The spinner's visibility doubles as
 * the "query running" flag for scroll paging, and the no-data panel's visibility decides whether a
 * reconnect reloads.
 */
package vn.garrifen.ktvremote.mobile.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import vn.garrifen.ktvremote.App
import vn.garrifen.ktvremote.R
import vn.garrifen.ktvremote.ViewIds.llNoData
import vn.garrifen.ktvremote.ViewIds.prgLoading
import vn.garrifen.ktvremote.ViewIds.rcv
import vn.garrifen.ktvremote.ViewIds.tvNoData
import vn.garrifen.ktvremote.adapter.SoundCloudAdapter
import vn.garrifen.ktvremote.model2.MediaInfo
import vn.garrifen.ktvremote.model2.SoundCloud
import vn.garrifen.ktvremote.event.Command113Event
import vn.garrifen.ktvremote.p.EventBus
import vn.garrifen.ktvremote.viewmodel.SoundCloudSearchViewModel

class MSoundCloudFragment : Fragment(), SoundCloudAdapter.OnItemClickListener, View.OnClickListener {
    private lateinit var viewModel: SoundCloudSearchViewModel
    private lateinit var soundCloudAdapter: SoundCloudAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.m_fragment_sound_cloud, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The scroll listener casts the layout manager to LinearLayoutManager, so it must stay a
        // LinearLayoutManager.
        requireView().findViewById<RecyclerView>(rcv).layoutManager = LinearLayoutManager(activity)

        viewModel = ViewModelProvider(this).get(SoundCloudSearchViewModel::class.java)
        // The observers use the lateinit soundCloudAdapter, which setupAdapter assigns on the next
        // line; LiveData only delivers once the view lifecycle is started, which happens after
        // this method returns.
        observeViewModel()
        setupAdapter()
    }

    override fun onClick(v: View?) {
        when (v?.id) {

        }
    }

    /**
     * The message is written even when hiding, so showProgress(true) leaves the text blank.
     */
    private fun showEmptyState(show: Boolean, message: String) {
        requireView().findViewById<LinearLayout>(llNoData).visibility = if (show) View.VISIBLE else View.GONE
        requireView().findViewById<TextView>(tvNoData).text = message
    }

    private fun observeViewModel() {
        viewModel.resultsLiveData.observe(viewLifecycleOwner) { results ->
            soundCloudAdapter.setItems(results)
            showProgress(false)
            // This shows the no-data panel for an empty result but keeps whatever text it last
            // had.
            requireView().findViewById<LinearLayout>(llNoData).visibility = if (results.isEmpty()) View.VISIBLE else View.GONE
        }

        // Each reply's code and result go to the view model, which publishes the list through
        // resultsLiveData.
        EventBus.observe(Command113Event::class.java).observe(viewLifecycleOwner) { event ->
            viewModel.onSearchResult(event.code, event.result)
        }

        requireView().findViewById<RecyclerView>(rcv).addOnScrollListener(object: RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // With nothing listed there is no page to extend, so scrolling requests nothing.
                if (recyclerView.adapter!!.itemCount == 0)
                    return
                val lm = recyclerView.layoutManager as LinearLayoutManager
                val visibleItemPosition = lm.findLastVisibleItemPosition()
                // Load the next page once the last item is visible and nothing is loading yet
                if (visibleItemPosition != RecyclerView.NO_POSITION && visibleItemPosition >= recyclerView.adapter!!.itemCount - 1) {
                    // A visible spinner means a query is already running, so no second one starts.
                    // When not connected to the box (connectedState not true), no page is requested.
                    if (requireView().findViewById<ProgressBar>(prgLoading).visibility != View.VISIBLE && App.getInstance().connectedState.value == true) {
                        showProgress(true)
                        // Paging reuses the stored keyword and asks the view model to append
                        // rather than replace.
                        viewModel.search(viewModel.keyword, isLoadMore = true)
                    }
                }
            }
        })

        // Returning false lets the RecyclerView still handle the touch for scrolling and item
        // clicks.
        requireView().findViewById<RecyclerView>(rcv).setOnTouchListener { _, _ ->
            hideKeyboard()
            false
        }

        // Every row is rebound whenever the app-wide media list or footer info changes.
        App.getInstance().mediaListLive.observe(viewLifecycleOwner)  {
            soundCloudAdapter.notifyDataSetChanged()
        }

        App.getInstance().footerInfoLive.observe(viewLifecycleOwner) {
            soundCloudAdapter.notifyDataSetChanged()
        }

        // A screen set up while disconnected shows only its message; it loads once connected.
        App.getInstance().connectedState.observe(viewLifecycleOwner) {
            // Only a screen still showing its no-data panel reloads, using the last keyword.
            if (it && requireView().findViewById<LinearLayout>(llNoData).visibility == View.VISIBLE) {
                showProgress(true)
                viewModel.search(viewModel.keyword, false)
            }
        }
    }

    private fun setupAdapter() {
        soundCloudAdapter = SoundCloudAdapter(activity!!.applicationContext!!)
        soundCloudAdapter.setOnItemClickListener(this)

        requireView().findViewById<RecyclerView>(rcv).adapter = soundCloudAdapter

        if (App.getInstance().connectedState.value == true) {
            // The first query uses an empty keyword.
            viewModel.search("", false)
        } else {
            showEmptyState(true, getString(R.string.not_connect_to_kara_box_yet))
        }
    }

    override fun onItemClick(soundCloud: SoundCloud) {
        // The track id fills two fields, and the uploader's username goes last.
        App.getInstance().sendMediaCommand(MediaInfo(7, soundCloud.id.toString(), soundCloud.title, "", soundCloud.id.toString(), soundCloud.user.username))
    }

    private fun showProgress(show: Boolean) {
        requireView().findViewById<ProgressBar>(prgLoading).visibility = if (show) View.VISIBLE else View.GONE
        if (show) {
            showEmptyState(false, "")
        }
    }

    private fun hideKeyboard() {
        val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // When nothing has focus, a new View's token is used.
        val view = activity?.currentFocus ?: View(activity)
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * The keyboard is always hidden, but a keyword equal to the current one, or any search while
     * disconnected, starts no query.
     */
    fun search(keyword: String) {
        hideKeyboard()
        if (keyword != viewModel.keyword && App.getInstance().connectedState.value == true) {
            showProgress(true)
            viewModel.search(keyword, false)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
