/*
 * Shows songs filtered by one language, read from the fragment arguments, with a search box and a
 * prefix switch that narrows results to that language. Typing, toggling the switch and scrolling
 * to the last row all call the view model's searchByLanguage, and the loadingMore flag separates
 * fresh searches from load-more requests. Results arrive as Command116Event bodies, go to the view
 * model, and come back through songsLiveData into the adapter. setupObservers runs before
 * setupViews, which creates the adapter and starts the first search.
 */
package vn.garrifen.ktvremote.ui.main

import android.graphics.Color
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
import kotlinx.android.synthetic.main.fragment_songs_by_language.*
import vn.garrifen.ktvremote.App
import vn.garrifen.ktvremote.R
import vn.garrifen.ktvremote.adapter.SongQueueAdapter
import vn.garrifen.ktvremote.model.Language
import vn.garrifen.ktvremote.event.Command116Event
import vn.garrifen.ktvremote.p.EventBus
import vn.garrifen.ktvremote.p.BundleEvent
import vn.garrifen.ktvremote.model2.MediaInfo
import vn.garrifen.ktvremote.viewmodel.SongSearchViewModel

class SongsByLanguageFragment : SongsBaseFragment(), SongQueueAdapter.OnItemClickListener {
    /**
     * Set true when a load-more request starts and cleared on the next songsLiveData emission, so
     * one bottom-of-list scroll triggers only one request and a load-more result does not jump to
     * the top.
     */
    private var loadingMore = false
    lateinit var language: Language

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_songs_by_language, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The caller must put a Language under "language"; if it is missing, the cast of null
        // throws here.
        language = arguments?.getParcelable<Language>("language") as Language

        rcv.layoutManager = LinearLayoutManager(activity)
        (rcv.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        viewModel = ViewModelProvider(this).get(SongSearchViewModel::class.java)
        setupObservers()
        setupViews()
    }

    private fun setupObservers() {
        viewModel.songsLiveData.observe(viewLifecycleOwner, Observer {
            adapter!!.setItems(it)
            // A result that does not follow a load-more request is a new search, so the list
            // returns to the first row.
            if (!loadingMore) {
                rcv.scrollToPosition(0)
            }
            loadingMore = false
            llNoData.visibility = if (it.isNotEmpty()) View.GONE else View.VISIBLE
        })
        // Raw result bodies are passed to the view model, which is expected to publish them
        // through songsLiveData.
        EventBus.observe(Command116Event::class.java).observe(viewLifecycleOwner, Observer {
            viewModel.onResult(it.body)
        })
        rcv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (recyclerView.adapter!!.itemCount == 0) {
                    return
                }
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                val lastVisible = layoutManager.findLastVisibleItemPosition()
                // Requests the next page once the final row is visible; NO_POSITION is excluded
                // for a list with no laid-out rows.
                if (lastVisible != RecyclerView.NO_POSITION && lastVisible == recyclerView.adapter!!.itemCount - 1) {
                    if (!loadingMore) {
                        loadingMore = true
                        // The language id is sent only while the prefix switch is on; otherwise -1
                        // is passed.
                        viewModel.searchByLanguage(edtSearch.text.toString(), if (sbPrefix.isChecked) language.id else -1, isLoadMore = true)
                    }
                }
            }
        })

        edtSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}
            override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
                if (edtSearch.text.toString().isEmpty()) {
                    imvClearSearch.visibility = View.GONE
                } else {
                    imvClearSearch.visibility = View.VISIBLE
                }
                // Every keystroke starts a fresh search, so loadingMore is not set and the result
                // scrolls to the top.
                viewModel.searchByLanguage(edtSearch.text.toString(), if (sbPrefix.isChecked) language.id else -1, isLoadMore = false)
            }

            override fun afterTextChanged(editable: Editable?) {}
        })
        rcv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (recyclerView.adapter!!.itemCount == 0) {
                    return
                }
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                val lastVisible = layoutManager.findLastVisibleItemPosition()
                if (lastVisible != RecyclerView.NO_POSITION && lastVisible == recyclerView.adapter!!.itemCount - 1) {
                    if (!loadingMore) {
                        loadingMore = true
                        viewModel.searchByLanguage(edtSearch.text.toString(), if (sbPrefix.isChecked) language.id else -1, isLoadMore = true)
                    }
                }
            }
        })
        // Returning false leaves the touch unconsumed, so the list still scrolls after the
        // keyboard is hidden.
        rcv.setOnTouchListener { _, event: MotionEvent? ->
            hideKeyboard()
            false
        }
        llSearch.setOnClickListener {
            showKeyboard(edtSearch)
        }
        imvClearSearch.setOnClickListener {
            edtSearch.setText("")
            showKeyboard(edtSearch)
        }
        llSwitchPrefix.setOnClickListener {
            // The switch flips first, so the search below reads the new state: turning it off
            // sends -1 as the language id.
            applyPrefixState(!sbPrefix.isChecked)
            viewModel.searchByLanguage(edtSearch.text.toString(), if (sbPrefix.isChecked) language.id else -1, isLoadMore = false)
        }
        btnSearchOnYoutube.setOnClickListener {
            // Posts the current search text under "keyword" along with the youtubeFragment
            // destination id.
            EventBus.post(BundleEvent(
                R.id.youtubeFragment,
                Bundle().apply {
                    putString("keyword", edtSearch.text.toString())
                }
            ))
        }
    }

    private fun setupViews() {
        // The button is shown only when YouTube is enabled and "youtube" is listed among the
        // online sources.
        btnSearchOnYoutube.visibility = if (App.instance.appConfig.enableYoutube && App.instance.appConfig.onlineSources().contains("youtube")) View.VISIBLE else View.GONE
        adapter = SongQueueAdapter(context!!)
        adapter!!.listener = this
        rcv.adapter = adapter
        // The first search always filters by language.id, matching the switch that
        // applyPrefixState(true) turns on just after.
        viewModel.searchByLanguage("", language.id, isLoadMore = false)
        tvPrefix.text = language.name
        applyPrefixState(true)
    }

    /**
     * Sets the switch and shades the language label black when on or grey when off; it does not
     * start a search itself.
     */
    private fun applyPrefixState(isOn: Boolean) {
        if (isOn) {
            sbPrefix.isChecked = true
            tvPrefix.setTextColor(Color.BLACK)
        } else {
            sbPrefix.isChecked = false
            tvPrefix.setTextColor(Color.parseColor("#909090"))
        }
    }

    override fun onItemClick(media: MediaInfo) {
        // Hides the keyboard before sending the chosen song through App.sendMediaCommand.
        hideKeyboard()
        App.instance.sendMediaCommand(media)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
