/*
 * Shows the songs of one category in a searchable, paged list and sends a tapped song to the app
 * as a media command. On view creation it reads the category argument, prepares the RecyclerView
 * and a SongSearchViewModel, wires the listeners, then starts the first search. Every search goes
 * through viewModel.searchByCategory, and Command116Event bodies from the EventBus are handed to
 * viewModel.onResult. New lists come back through songsLiveData into the adapter. The loadingMore
 * flag is shared by the scroll listener and the list observer so that a page append can be told
 * apart from a fresh search.
 */
package vn.garrifen.ktvremote.ui.main

import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import kotlinx.android.synthetic.main.fragment_songs_by_category.*
import vn.garrifen.ktvremote.App
import vn.garrifen.ktvremote.R
import vn.garrifen.ktvremote.adapter.SongQueueAdapter
import vn.garrifen.ktvremote.model.Category
import vn.garrifen.ktvremote.event.Command116Event
import vn.garrifen.ktvremote.p.BundleEvent
import vn.garrifen.ktvremote.p.EventBus
import vn.garrifen.ktvremote.model2.MediaInfo
import vn.garrifen.ktvremote.viewmodel.SongSearchViewModel

class SongsByCategoryFragment : SongsBaseFragment(), SongQueueAdapter.OnItemClickListener {

    /**
     * Set to true when the next page is requested and cleared on the next list emission. This
     * keeps one page request pending at a time and keeps the scroll position during appends.
     */
    private var loadingMore: Boolean = false
    private fun setupListeners() {
        viewModel.songsLiveData.observe(viewLifecycleOwner, Observer {
            adapter!!.setItems(it)
            // Only a fresh search jumps back to the top. After a page load the list stays where
            // the user was reading.
            if (!loadingMore) {
                rcv.scrollToPosition(0)
            }
            loadingMore = false
            llNoData.visibility = if (it.isEmpty()) View.VISIBLE else View.GONE
        })
        EventBus.instance.observe(Command116Event::class.java).observe(viewLifecycleOwner, Observer {
            viewModel.onResult(it.body)
        })
        edtSearch.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
            }

            override fun beforeTextChanged(
                p0: CharSequence?,
                p1: Int,
                p2: Int,
                p3: Int,
            ) {
            }

            override fun onTextChanged(
                p0: CharSequence?,
                p1: Int,
                p2: Int,
                p3: Int,
            ) {
                // Runs on every keystroke, so each edit starts a new first-page search. With the
                // prefix switch off, -1 is passed instead of the category id.
                if (edtSearch.text.toString().isEmpty()) {
                    imvClearSearch.visibility = View.GONE
                } else {
                    imvClearSearch.visibility = View.VISIBLE
                }
                viewModel.searchByCategory(
                    edtSearch.text.toString(),
                    if (sbPrefix.isChecked) category.id else -1,
                    false
                )
            }
        })
        rcv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // With no items, itemCount - 1 would be -1, so paging is skipped.
                if (recyclerView.adapter!!.itemCount == 0) return
                val linearLayoutManager =
                    recyclerView.layoutManager as LinearLayoutManager
                val lastVisibleItemPosition = linearLayoutManager.findLastCompletelyVisibleItemPosition()
                // Load the next page once the last item is fully shown
                if (lastVisibleItemPosition != RecyclerView.NO_POSITION &&
                    lastVisibleItemPosition == recyclerView.adapter!!.itemCount - 1) {
                    // onScrolled fires many times while the last row stays visible. The flag
                    // allows a single request until songsLiveData emits again.
                    if (!loadingMore){
                        loadingMore = true
                        viewModel.searchByCategory(
                            edtSearch.text.toString(),
                            if (sbPrefix.isChecked) category.id else -1,
                            true
                        )
                    }
                }
            }
        })
        rcv.setOnTouchListener { v, event ->
            hideKeyboard()
            // Returning false leaves the touch unconsumed, so the list still scrolls after the
            // keyboard is hidden.
            false
        }
        llSearch.setOnClickListener {
            showKeyboard(edtSearch)
        }
        imvClearSearch.setOnClickListener {
            // Setting empty text fires onTextChanged, which hides this icon and reruns the search
            // with an empty query.
            edtSearch.setText("")
            showKeyboard(edtSearch)
        }
        llSwitchPrefix.setOnClickListener {
            updatePrefixState(!sbPrefix.isChecked)
            // sbPrefix is read after updatePrefixState has flipped it, so the search uses the new
            // switch state.
            viewModel.searchByCategory(
                edtSearch.text.toString(),
                if (sbPrefix.isChecked) category.id else -1,
                false
            )
        }
        btnSearchOnYoutube.setOnClickListener {
            val bundle = Bundle()
            bundle.putString("keyword", edtSearch.text.toString())
            // Posts the current query under the key "keyword" together with the youtubeFragment
            // id.
            EventBus.instance.post(BundleEvent(R.id.youtubeFragment, bundle))
        }
    }

    private fun updatePrefixState(checked: Boolean){
        if (checked) {
            sbPrefix.isChecked = true
            tvPrefix.setTextColor(Color.BLACK)
        } else {
            sbPrefix.isChecked = false
            tvPrefix.setTextColor(Color.parseColor("#909090"))
        }
    }

    lateinit var category: Category

    private fun setupViews() {

        btnSearchOnYoutube.visibility =
            if (App.getInstance().appConfig.enableYoutube && App.getInstance().appConfig.onlineSources().contains("youtube")
            ) View.VISIBLE else View.GONE
        adapter = SongQueueAdapter(context!!)
        adapter!!.listener = this
        rcv.adapter = adapter
        // The first load always filters by the category, which matches the switch being set on
        // just below.
        viewModel.searchByCategory("", category.id, false)

        tvPrefix.text = category.name
        updatePrefixState(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_songs_by_category, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The "category" argument must be supplied, because casting a missing value to Category
        // throws.
        category = arguments?.getParcelable("category") as Category
        rcv.layoutManager = LinearLayoutManager(activity)
        (rcv.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        // The view model must exist before setupListeners and setupViews read it.
        viewModel = ViewModelProvider(this).get(SongSearchViewModel::class.java)
        setupListeners()
        setupViews()

    }

    /**
     * Hides the keyboard first, then passes the tapped MediaInfo to App.sendMediaCommand.
     */
    override fun onItemClick(media: MediaInfo) {
        hideKeyboard()
        App.getInstance().sendMediaCommand(media)
    }
}
