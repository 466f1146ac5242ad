/*
 * Shows song search results in a one-column list and lets a tap send the chosen item to
 * App.sendMediaCommand. Search, paging and suggestions go through YoutubeViewModel. Responses
 * arriving on EventBus are passed to the view model, which publishes loading, songs and
 * suggestions that this fragment renders. Download progress and playlist changes update the
 * adapter directly. The stored keyword is reused for the search button and for the automatic
 * re-search on every reconnect.
 */
package vn.garrifen.ktvremote.mobile.ui

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import java.util.Timer
import java.util.TimerTask
import kotlinx.android.synthetic.main.m_fragment_youtube.*
import vn.garrifen.ktvremote.App
import vn.garrifen.ktvremote.MainMobileActivity
import vn.garrifen.ktvremote.R
import vn.garrifen.ktvremote.adapter.QueueAdapter
import vn.garrifen.ktvremote.model2.MediaInfo
import vn.garrifen.ktvremote.p.CodeListResult
import vn.garrifen.ktvremote.event.Command111Event
import vn.garrifen.ktvremote.event.Command116Event
import vn.garrifen.ktvremote.p.DownloadSongsEvent
import vn.garrifen.ktvremote.p.EventBus
import vn.garrifen.ktvremote.viewmodel.YoutubeViewModel
import vn.garrifen.ktvremote.view.GridSpacingItemDecoration

class MYoutubeFragment : Fragment(),
    QueueAdapter.QueueItemListener,
    View.OnClickListener {

    val TAG = MYoutubeFragment::class.java.name
    private val spanCount = 1
    /**
     * Last keyword searched, taken first from the "keyword" argument; the search button and
     * reconnects reuse it rather than reading any input field.
     */
    private var keyword = ""
    lateinit var viewModel: YoutubeViewModel
    private lateinit var youtubeAdapter: QueueAdapter
    /**
     * Set while a search is being throttled; a background Timer clears it two seconds later.
     */
    private var isSearching = false
    private var searchTimer: Timer? = null


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.m_fragment_youtube, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // With no argument the keyword stays empty.
        val keywordArg = arguments?.getString("keyword")
        if (keywordArg != null)
            keyword = keywordArg

        // GridLayoutManager extends LinearLayoutManager, which is why the scroll listener can cast
        // to LinearLayoutManager.
        rcv.layoutManager = GridLayoutManager(activity, spanCount)
        (rcv.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false

        rcv.addItemDecoration(
            GridSpacingItemDecoration(spanCount, 10, false)
        )

        viewModel = ViewModelProvider(this)
            .get(YoutubeViewModel::class.java)

        onSetupComplete()
        // Observers registered here only receive values once the view lifecycle is started, after
        // this method returns, so youtubeAdapter is already set by setupAdapter when they first
        // run.
        observeViewModel()

        setupAdapter()
    }

    /**
     * Showing the spinner always hides the no-data panel, so the two never appear together.
     */
    private fun setLoading(loading: Boolean) {
        prgLoading.visibility = if (loading) View.VISIBLE else View.GONE
        if (loading) {
            showNoData(false, "")
        }
    }

    private fun setMainBarVisible(isShow: Boolean) {
        (activity as MainMobileActivity).setSuggestVisible(isShow)
    }

    /**
     * The first call returns false and starts a two-second window, and calls inside that window
     * show a toast and return true. For example, taps at 0 s and 2.1 s search, while a tap at 1.5
     * s is refused.
     */
    private fun isSearchBlocked(): Boolean {
        return if (!isSearching) {
            isSearching = true
            // Any earlier timer is cancelled before a new one is made.
            searchTimer?.cancel()
            searchTimer = Timer()
            searchTimer?.schedule(object : TimerTask() {
                override fun run() {
                    isSearching = false
                }
            }, 2000)
            false
        } else {
            Toast.makeText(activity, getString(R.string.action_too_fast), Toast.LENGTH_SHORT).show()
            true
        }
    }

    private fun hideKeyboard() {
        val keyboard = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // If nothing has focus, a new detached view stands in as the token source.
        val currentFocus = activity?.currentFocus ?: View(activity)
        keyboard.hideSoftInputFromWindow(currentFocus.windowToken, 0)
    }


    private fun observeViewModel() {

        // All bus subscriptions are bound to the view lifecycle, so they stop when the view is
        // destroyed.
        EventBus.instance.observe(DownloadSongsEvent::class.java).observe(viewLifecycleOwner, {
            updateSongState(it.songId, it.position, it.status)
        })
        EventBus.instance.observe(Command111Event::class.java).observe(viewLifecycleOwner, {
            viewModel.handleSearchResponse(it.code, it.result)
        })
        EventBus.instance.observe(Command116Event::class.java).observe(viewLifecycleOwner, {
            viewModel.handleSongsResponse(it.body)
        })
        EventBus.instance.observe(CodeListResult::class.java).observe(viewLifecycleOwner, {
            viewModel.handleSuggestionsResponse(it.code, it.result)
        })
        viewModel.getLoading().observe(viewLifecycleOwner, { value ->
            setLoading(value)
        })

        viewModel.getSongs().observe(viewLifecycleOwner, {
            youtubeAdapter.setSongs(it)
            // Each songs update replaces the adapter list, and an empty list brings up the no-data
            // message.
            showNoData(it.isEmpty(), getString(R.string.no_song_data))
        })

        viewModel.getSuggestions().observe(viewLifecycleOwner, {
            showSuggestions(it)
        })

        // Load the next page once the last item is reached
        rcv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (recyclerView.adapter!!.itemCount == 0) return
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager

                //if no item is visible
                val lastPosition = layoutManager.findLastVisibleItemPosition()
                // Paging waits until the last adapter position is at least partly visible. With 20
                // items, a last visible position of 18 returns here, while 19 goes on to load.
                if (lastPosition == RecyclerView.NO_POSITION || lastPosition < recyclerView.adapter!!.itemCount - 1) {
                    return
                }
                // onScrolled fires many times per gesture, so while the spinner is showing,
                // further loadMore calls are skipped.
                if (prgLoading.visibility != View.VISIBLE) {
                    Log.d(TAG, "----- onScrolled load more")
                    viewModel.loadMore()
                }
            }
        })

        // Hide the keyboard and the suggestion bar on touch
        rcv.setOnTouchListener { _, _ ->
            hideKeyboard()
            setMainBarVisible(false)
            rcv.requestFocus()
            // Returning false leaves the touch unconsumed, so the list still scrolls.
            false
        }


        // Playlist changes can shift queue positions, so the adapter re-syncs its indices on the
        // UI thread.
        App.getInstance().mediaListLive.observe(viewLifecycleOwner, {
            activity?.runOnUiThread {
                youtubeAdapter.syncPlaylistIndices()
            }
        })

        App.getInstance().footerInfoLive.observe(viewLifecycleOwner, {
            activity?.runOnUiThread {
                youtubeAdapter.syncPlaylistIndices()
            }
        })

        // The search reruns with the current keyword each time connectedState becomes true, so
        // results refresh after every reconnect.
        App.getInstance().connectedState.observe(viewLifecycleOwner, {
            if (it)
                search(keyword)
        })
    }


    private fun setupAdapter() {
        // Both non-null assertions require the fragment to be attached to an activity.
        youtubeAdapter = QueueAdapter(activity!!.applicationContext!!)
        youtubeAdapter.setListener(this)
        rcv.adapter = youtubeAdapter
    }

    override fun onResume() {
        super.onResume()
        // A null connectedState counts as not connected, the same as false.
        if (App.getInstance().connectedState.value != true) {
            showNoData(true, getString(R.string.not_connect_to_kara_box_yet))
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun onSetupComplete() {
    }

    override fun onItemClick(mediaInfo: MediaInfo?) {
        // A null item throws here rather than sending a command.
        App.getInstance().sendMediaCommand(mediaInfo!!)
    }

    override fun onClick(v: View?) {
        if (v?.id == R.id.btnSearch) {
            // The throttle is checked before searching, so rapid taps within two seconds are
            // refused.
            if (!isSearchBlocked())
                search(keyword)
        }
    }

    private fun updateSongState(songId: Int, progress: Int, state: Int) {

        activity?.runOnUiThread {
            // Progress updates are posted to the UI thread because adapter changes must happen
            // there.
            youtubeAdapter.updateSongState(songId, progress, state)
        }

    }

    fun search(keyword: String) {
        hideKeyboard()
        setMainBarVisible(false)
        // A null connectedState counts as not connected. The keyboard and suggestion bar are still
        // hidden before this early return.
        if (App.getInstance().connectedState.value != true)
            return
        // The no-data panel is hidden before the query so stale errors do not sit over new
        // results.
        llNoData.visibility = View.GONE
        // The keyword is stored so later reconnects and button taps repeat this same search.
        this.keyword = keyword
        viewModel.search(keyword)
        rcv.requestFocus()
    }

    private fun showSuggestions(suggestions: List<String>) {
        (activity as MainMobileActivity).showSuggestions(suggestions)
    }

    private fun showNoData(isVisible: Boolean, errorString: String) {
        // The text is set even when hidden, so an empty string clears the previous message.
        llNoData.visibility = if (isVisible) View.VISIBLE else View.GONE
        tvNoData.text = errorString
    }
}
