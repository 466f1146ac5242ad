/*
 * Shows a searchable, paged list of songs and sends a tapped one to the app. Text in the search
 * box drives viewModel.searchNewSongs: each edit starts a fresh search, and scrolling to the last
 * item asks for the next page. Each Command116Event body from the EventBus is passed to
 * viewModel.onResult, and every songsLiveData list replaces the adapter's items. The loadingMore
 * flag is shared by the scroll listener and the list observer. It blocks repeat page requests and
 * keeps the scroll position while a page is being appended. onViewCreated sets the layout manager
 * and view model before bindObservers and initViews, which both use them.
 */
package vn.garrifen.ktvremote.ui.main

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import kotlinx.android.synthetic.main.fragment_new_songs.*
import vn.garrifen.ktvremote.App
import vn.garrifen.ktvremote.R
import vn.garrifen.ktvremote.adapter.SongQueueAdapter
import vn.garrifen.ktvremote.model.Song
import vn.garrifen.ktvremote.event.Command116Event
import vn.garrifen.ktvremote.p.BundleEvent
import vn.garrifen.ktvremote.p.EventBus
import vn.garrifen.ktvremote.model2.MediaInfo
import vn.garrifen.ktvremote.util.DebugLog
import vn.garrifen.ktvremote.viewmodel.SongSearchViewModel

class NewSongsFragment : SongsBaseFragment(), SongQueueAdapter.OnItemClickListener {

    /**
     * Set when a next-page request goes out and cleared by the next list update. While it is true,
     * no further page is requested and the list is not scrolled to the top.
     */
    private var loadingMore = false

    private fun bindObservers() {
        viewModel.songsLiveData.observe(viewLifecycleOwner, object : Observer<List<Song>> {
            override fun onChanged(list: List<Song>) {
                adapter!!.setItems(list)
                // A fresh result jumps back to the first row. A page answer keeps the current
                // position, so the user goes on from where they were.
                if (!loadingMore) {
                    rcv.scrollToPosition(0)
                }
                // Reset on any list update, so reaching the last item again can request another
                // page.
                loadingMore = false
                llNoData.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
            }
        })
        // Tied to viewLifecycleOwner, so this subscription ends when the fragment's view is
        // destroyed.
        EventBus.observe(Command116Event::class.java)
            .observe(viewLifecycleOwner, object : Observer<Command116Event> {
                override fun onChanged(event: Command116Event) {
                    viewModel.onResult(event.body)
                }
            })

        edtSearch.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(
                s: CharSequence,
                start: Int,
                before: Int,
                count: Int
            ) {
                // Checks the untrimmed text, so a box holding only spaces still shows the clear
                // button.
                if (edtSearch.text.toString().isEmpty()) imvClearSearch.visibility =
                    View.GONE else imvClearSearch.visibility = View.VISIBLE
                // Every keystroke starts a fresh search (false) with the trimmed text, the same
                // keyword that paging sends, so the next pages continue this result set.
                viewModel.searchNewSongs(edtSearch.text.toString().trim(), false)
            }

            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun afterTextChanged(s: Editable) {}
        })

        rcv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // An empty list never asks for a page.
                if (recyclerView.adapter!!.itemCount == 0) {
                    return
                }
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                val lastVisibleItem = layoutManager.findLastVisibleItemPosition()
                // findLastVisibleItemPosition returns NO_POSITION (-1) when no row is laid out
                // yet.
                if (lastVisibleItem == RecyclerView.NO_POSITION) {
                    return
                }
                // Request the next page once the last item is reached
                if (lastVisibleItem == recyclerView.adapter!!.itemCount - 1 && !loadingMore) {
                    // Example: with 20 items, the first scroll event that shows position 19 sends
                    // one request. Later events at position 19 are ignored until the observer
                    // clears the flag.
                    loadingMore = true
                    viewModel.searchNewSongs(edtSearch.text.toString().trim(), true)
                }
            }
        })

        // Returning false leaves the touch to the RecyclerView, so scrolling and item taps still
        // work after the keyboard is hidden.
        rcv.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
                hideKeyboard()
                return false
            }
        })

        llSearch.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                showKeyboard(edtSearch)
            }
        })

        imvClearSearch.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Emptying the text fires onTextChanged, which hides this button and starts a
                // fresh search with an empty keyword.
                edtSearch.setText("")
                showKeyboard(edtSearch)
            }
        })

        btnSearchOnYoutube.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val bundle = Bundle()
                // Sends the untrimmed text as "keyword", together with the youtubeFragment id, in
                // a BundleEvent.
                bundle.putString("keyword", edtSearch.text.toString())
                EventBus.post(
                    BundleEvent(R.id.youtubeFragment, bundle)
                )
            }
        })
    }

    private fun initViews() {
        // Shown only when YouTube is enabled in appConfig and "youtube" is also listed among the
        // online sources.
        btnSearchOnYoutube.visibility =
            if (App.instance.appConfig.enableYoutube && App.instance.appConfig.onlineSources().contains("youtube")) View.VISIBLE else View.GONE
        adapter = SongQueueAdapter(requireContext())
        adapter!!.listener = this
        rcv.setAdapter(adapter)
        // Runs an initial fresh search with whatever the box holds, so the list is filled before
        // the user types.
        viewModel.searchNewSongs(edtSearch.text.toString().trim(), false)
    }

    override fun onCreateView(
        layoutInflater: LayoutInflater,
        viewGroup: ViewGroup?,
        bundle: Bundle?
    ): View {
        return layoutInflater.inflate(R.layout.fragment_new_songs, viewGroup, false)
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)
        DebugLog.d("onViewCreated")
        rcv.setLayoutManager(LinearLayoutManager(requireActivity()))
        (rcv.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        // Scoped to this fragment rather than the activity, so its search state belongs to this
        // screen.
        viewModel = ViewModelProvider(this).get(SongSearchViewModel::class.java)
        bindObservers()
        initViews()
    }

    /**
     * Hides the keyboard first, then hands the tapped item's MediaInfo to
     * App.instance.sendMediaCommand.
     */
    override fun onItemClick(mediaInfo: MediaInfo) {
        hideKeyboard()
        App.instance.sendMediaCommand(mediaInfo)
    }
}
