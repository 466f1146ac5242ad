/*
 * Shows a four-column grid of songs found by text search, and sends the song the user taps to
 * App.instance as a media command. onViewCreated builds the grid and gets the YoutubeViewModel.
 * bindObservers then forwards EventBus responses to the view model and routes the view model's
 * LiveData into the adapter, the loading indicator and the suggestion tags. restoreSearchState
 * creates the adapter and runs the first search. Every search trigger except suggestion taps
 * passes through tryStartSearch, which shares the searchBusy flag with a two-second Timer.
 */
package vn.garrifen.ktvremote.ui.main

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import java.util.Timer
import java.util.TimerTask

import kotlinx.android.synthetic.main.fragment_youtube.*

import vn.garrifen.ktvremote.App
import vn.garrifen.ktvremote.R
import vn.garrifen.ktvremote.adapter.QueueAdapter
import vn.garrifen.ktvremote.event.Command111Event
import vn.garrifen.ktvremote.event.Command116Event
import vn.garrifen.ktvremote.p.CodeListResult
import vn.garrifen.ktvremote.p.DownloadSongsEvent
import vn.garrifen.ktvremote.p.EventBus
import vn.garrifen.ktvremote.model2.MediaInfo
import vn.garrifen.ktvremote.view.GridSpacingItemDecoration
import vn.garrifen.ktvremote.viewmodel.YoutubeViewModel

/**
 * Receives item taps from QueueAdapter through onItemClick and handles btnSearch clicks through
 * onClick.
 */
class YoutubeFragment : Fragment(),
    QueueAdapter.QueueItemListener,
    View.OnClickListener {

    val logTag: String = "YoutubeFragment"

    private lateinit var youtubeAdapter: QueueAdapter
    private lateinit var viewModel: YoutubeViewModel
    /**
     * Used by both the GridLayoutManager and GridSpacingItemDecoration, so the spacing matches the
     * column count.
     */
    private val spanCount = 4

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_youtube, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // GridLayoutManager extends LinearLayoutManager, so the cast in the scroll listener below
        // holds.
        rcv.layoutManager = GridLayoutManager(activity, spanCount)
        (rcv.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        rcv.addItemDecoration(GridSpacingItemDecoration(spanCount, 50, false))

        viewModel = ViewModelProvider(this).get(YoutubeViewModel::class.java)
        refreshPrefixSwitch()
        bindObservers()
        restoreSearchState()
    }

    /**
     * Mirrors App.instance.karaokeEnabled into the switch and the label colour. It runs at setup
     * and again after each toggle.
     */
    private fun refreshPrefixSwitch() {
        if (App.instance.karaokeEnabled) {
            sbPrefix.isChecked = true
            tvPrefix.setTextColor(Color.BLACK)
        } else {
            sbPrefix.isChecked = false
            tvPrefix.setTextColor(Color.parseColor("#909090"))
        }
    }

    private var debounceTimer: Timer? = null

    /**
     * Set on the main thread, then cleared from the Timer's own thread when the two seconds pass.
     */
    private var searchBusy: Boolean = false

    // Returns true when an action was already started within the last two seconds.
    private fun tryStartSearch(): Boolean {
        // Example: a tap at 0 s sets searchBusy and returns false, and a tap at 1.5 s shows the
        // toast and returns true. After 2 s the timer clears the flag, so the next tap starts a
        // new window.
        var error = false
        if (!searchBusy) {
            searchBusy = true
            // Cancelling the previous Timer ends its thread before a new one is created.
            debounceTimer?.cancel()
            debounceTimer = Timer()
            debounceTimer?.schedule(object : TimerTask() {
                override fun run() {
                    searchBusy = false
                }
            }, 2000L)
        } else {
            error = true
            Toast.makeText(activity, getString(R.string.action_too_fast), Toast.LENGTH_SHORT).show()
        }

        return error
    }

    private fun hideKeyboard() {
        val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Uses the focused view's window token, or a new unattached View's token when nothing has
        // focus.
        imm.hideSoftInputFromWindow((activity?.currentFocus ?: View(activity)).windowToken, 0)
    }

    private fun bindObservers() {
        // Download events update a single grid item, and event.position is passed as the progress
        // argument.
        EventBus.instance.observe(DownloadSongsEvent::class.java).observe(viewLifecycleOwner, Observer { event ->
            updateSongState(event.songId, event.position, event.status)
        })

        // Search, suggestion and song responses all go to the view model, which publishes them
        // through the getSongs, getSuggestions and getLoading LiveData observed below.
        EventBus.instance.observe(Command111Event::class.java).observe(viewLifecycleOwner, Observer { event ->
            viewModel.handleSearchResponse(event.code, event.result)
        })

        EventBus.instance.observe(CodeListResult::class.java).observe(viewLifecycleOwner, Observer { event ->
            viewModel.handleSuggestionsResponse(event.code, event.result)
        })

        viewModel.getLoading().observe(viewLifecycleOwner, Observer { value ->
            val isLoading = value!!
            // The empty message appears only when loading ends with a null or zero-size song list.
            // A load that returns songs leaves it hidden.
            setLoading(isLoading)
            if (!isLoading) {
                val songs = viewModel.getSongs().value
                val songEmpty = (songs?.size ?: 0) == 0
                showEmptyState(songEmpty, getString(R.string.no_song_data))
            }
        })

        viewModel.getSongs().observe(viewLifecycleOwner, Observer { value ->
            youtubeAdapter.setSongs(value)
        })

        viewModel.getSuggestions().observe(viewLifecycleOwner, Observer { value ->
            showSuggestions(value)
        })

        EventBus.instance.observe(Command116Event::class.java).observe(viewLifecycleOwner, Observer { event ->
            viewModel.handleSongsResponse(event.body)
        })

        rcv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(
                recyclerView: RecyclerView,
                dx: Int,
                dy: Int
            ) {
                super.onScrolled(recyclerView, dx, dy)

                // Loads the next page once the last visible position reaches the last item. For
                // example, with 20 items a last visible position of 19 triggers loadMore.
                if (recyclerView.adapter!!.itemCount == 0) return
                val layoutManager =
                    recyclerView.layoutManager as LinearLayoutManager
                val pos = layoutManager.findLastVisibleItemPosition()
                if (pos == RecyclerView.NO_POSITION) return

                if (pos >= recyclerView.adapter!!.itemCount - 1) {
                    // While llLoading is visible a page is already in flight, so further scroll
                    // callbacks don't request it again.
                    if (llLoading.visibility == View.VISIBLE) return
                    Log.d(logTag, "----- onScrolled load more")
                    viewModel.loadMore()
                }
            }
        })

        btnSearch.setOnClickListener(this)

        edtSearch.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (!tryStartSearch()) {
                        performSearch()
                    }
                }
                // Returning false leaves the IME action unconsumed.
                return false
            }
        })

        edtSearch.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Runs on every text change, including changes made by setText in
                // restoreSearchState, the clear button and suggestion taps.
                viewModel.requestSuggestions(edtSearch.text.toString())
                if (edtSearch.text.toString().isEmpty()) {
                    imvClearSearch.visibility = View.GONE
                } else {
                    imvClearSearch.visibility = View.VISIBLE
                }
            }
        })

        edtSearch.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                // Gaining focus opens the suggestion panel and refreshes it for the current text.
                setSuggestionsVisible(true)
                viewModel.requestSuggestions(edtSearch.text.toString())
            }
        }

        rcv.setOnTouchListener(View.OnTouchListener { v, event ->
            hideKeyboard()
            setSuggestionsVisible(false)
            rcv.requestFocus()
            // Returning false lets the RecyclerView still handle the touch for scrolling and item
            // clicks.
            return@OnTouchListener false
        })

        llSearch.setOnClickListener {
            showKeyboard(edtSearch)
        }

        imvClearSearch.setOnClickListener {
            edtSearch.setText("")
            showKeyboard(edtSearch)
        }

        App.instance.mediaListLive.observe(viewLifecycleOwner, Observer {
            // Both playlist sources trigger the same resync of the adapter's playlist indices on
            // the UI thread.
            activity?.runOnUiThread {
                youtubeAdapter.syncPlaylistIndices()
            }
        })

        App.instance.footerInfoLive.observe(viewLifecycleOwner, Observer {
            activity?.runOnUiThread {
                youtubeAdapter.syncPlaylistIndices()
            }
        })

        // Cleared for each view, so the values replayed to its observers only arm them again.
        connected = false
        needsReload = false
        App.instance.connectedState.observe(viewLifecycleOwner, Observer {
            // A later true value, such as a reconnect, hides the connect button and re-runs the
            // search for the current text. A false value does nothing beyond setting connected.
            if (it && connected) {
                btnConnect.visibility = View.GONE
                setLoading(true)
                viewModel.search(edtSearch.text.toString())
            }
            connected = true
        })

        App.instance.visibleState.observe(viewLifecycleOwner, Observer {
            // Same pattern as connectedState: the first visibleState callback only arms needsReload,
            // and every later one reloads results for the current text.
            if (needsReload) {
                setLoading(true)
                viewModel.search(edtSearch.text.toString())
            }
            needsReload = true
        })

        App.instance.integerListLive.observe(viewLifecycleOwner, Observer {
            // Queued markers in the grid are refreshed whenever the integer list changes.
            youtubeAdapter.refreshQueuedState()
        })

        llSwitchPrefix.setOnClickListener {
            if (!tryStartSearch()) {
                searchBusy = true
                // Flips the prefix setting, updates the switch to match, and searches again so the
                // results reflect the new setting.
                App.instance.setKaraokeEnabled(!App.instance.karaokeEnabled)
                refreshPrefixSwitch()
                performSearch()
            }
        }

        // Clicks on the panel background are consumed here, so they don't fall through to views
        // underneath.
        ctlSuggest.setOnClickListener(NoOpClickListener)
        getSuggestTags().forEach { textView ->
            textView.setOnClickListener(SuggestClickListener(textView, this))
        }

        btnConnect.setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View?) {
                val intent = Intent("android.net.wifi.PICK_WIFI_NETWORK")
                intent.putExtra("only_access_points", true)
                intent.putExtra("extra_prefs_show_button_bar", true)
                intent.putExtra("wifi_enable_next_on_connect", true)
                startActivity(intent)
            }
        })
    }

    private fun getSuggestTags(): Array<TextView> {
        // The order of these five tags matches the index order used by showSuggestions.
        return arrayOf(
            tvSuggest1,
            tvSuggest2,
            tvSuggest3,
            tvSuggest4,
            tvSuggest5
        )
    }

    private object NoOpClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            /* NoOp - Swallow the click */
        }
    }

    private fun performSearch() {
        hideKeyboard()
        setSuggestionsVisible(false)
        // When connectedState is not true, the keyboard and suggestions still close but no search is
        // sent.
        if (App.instance.connectedState.value == true) {
            viewModel.search(edtSearch.text.toString())
            rcv.requestFocus()
        }
    }

    /**
     * The text set here also fires onTextChanged and so requests suggestions. The search then runs
     * directly, without the tryStartSearch check.
     */
    private inner class SuggestClickListener constructor(
        private val textView: TextView,
        private val fragment: YoutubeFragment
    ) : View.OnClickListener {
        override fun onClick(v: View) {
            fragment.edtSearch.setText(textView.text.toString())
            fragment.performSearch()
        }
    }

    /**
     * Both flags are reset in bindObservers each time a view is created.
     */
    private var connected = false
    private var needsReload = false

    override fun onStart() {
        super.onStart()
        // Moves focus to the grid, so edtSearch doesn't hold focus when the fragment starts.
        rcv.requestFocus()
    }

    private fun restoreSearchState() {
        // Uses the "keyword" argument when present, otherwise an empty string. A null value stored
        // under the key also becomes an empty string below.
        val keyword = if (arguments?.containsKey("keyword") == true) arguments?.getString("keyword") else ""
        // The adapter is created only here, after the observers are registered. LiveData delivers
        // values only once the view lifecycle is started, so observers that use youtubeAdapter run
        // after it is set.
        youtubeAdapter = QueueAdapter(activity!!.applicationContext!!)
        youtubeAdapter.setListener(this)
        rcv.adapter = youtubeAdapter
        edtSearch.setText(keyword ?: "")

        // The first search runs only when connectedState is true. Otherwise the connect button and
        // the not-connected message are shown.
        if (App.instance.connectedState.value == true) {
            setLoading(true)
            viewModel.search(keyword ?: "")
        } else {
            btnConnect.visibility = View.VISIBLE
            showEmptyState(true, getString(R.string.not_connect_to_kara_box_yet))
        }
    }

    // click button search
    override fun onClick(v: View?) {
        // btnSearch is the only id handled. Any other view passed here is ignored.
        when (v?.id) {
            R.id.btnSearch -> {
                if (!tryStartSearch()) {
                    performSearch()
                }
            }
        }
    }

    override fun onItemClick(media: MediaInfo?) {
        hideKeyboard()
        // Hides the keyboard first, then sends the tapped item. A null item throws here.
        App.instance.sendMediaCommand(media!!)
    }

    private fun showKeyboard(edit: EditText) {
        edit.requestFocus()
        val imm =
            activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        imm?.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT)
        // Puts the cursor after the last character.
        edit.setSelection(edit.getText().length)
    }

    private fun updateSongState(songId: Int, progress: Int, state: Int) {
        // Adapter updates are posted to the UI thread because the event may not arrive on it.
        activity?.runOnUiThread {
            youtubeAdapter.updateSongState(songId, progress, state)
        }
    }

    private fun showSuggestions(suggestions: List<String>) {
        val textViews: Array<TextView> = getSuggestTags()
        // Example: with three suggestions, tags 1–3 show them and tags 4–5 become INVISIBLE, so
        // they keep their layout space. Suggestions beyond the fifth are ignored.
        for (i in textViews.indices) {
            val textView = textViews[i]
            if (suggestions.size > i) {
                textView.visibility = View.VISIBLE
                textView.text = suggestions[i]
            } else {
                textView.visibility = View.INVISIBLE
            }
        }
    }

    private fun showEmptyState(visible: Boolean, message: String) {
        llNoData.visibility = if (visible) View.VISIBLE else View.GONE
        // The message is set even when the panel is hidden. setLoading passes an empty string in
        // that case.
        tvNoData.text = message
    }

    private fun setLoading(loading: Boolean) {
        llLoading.visibility = if (loading) View.VISIBLE else View.GONE
        if (loading) {
            // Starting a load always hides the empty-state panel. Ending a load leaves it to the
            // getLoading observer.
            showEmptyState(false, "")
        }
    }

    private fun setSuggestionsVisible(visible: Boolean) {
        // Uses GONE rather than INVISIBLE, so the hidden panel takes no space in the layout.
        ctlSuggest.visibility = if (visible) View.VISIBLE else View.GONE
    }
}
