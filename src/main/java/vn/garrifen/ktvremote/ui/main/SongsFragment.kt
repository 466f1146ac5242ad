/*
 * Shows a keyword-searchable song list that loads further pages as it is scrolled, and sends a
 * tapped song through App.instance.sendMediaCommand. onViewCreated configures the RecyclerView and
 * gets the SongSearchViewModel, then runs setupListeners before initList, so the observers and the
 * EventBus subscription exist before the first search. Each edit of the search field starts a
 * fresh search. Reaching the last row requests an appended page. The loadingMore flag lets only
 * one such request run at a time, and the songsLiveData observer clears it. Command116Event bodies
 * are handed to viewModel.onResult.
 */
package vn.garrifen.ktvremote.ui.main

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import vn.garrifen.ktvremote.App
import vn.garrifen.ktvremote.R
import vn.garrifen.ktvremote.ViewIds
import vn.garrifen.ktvremote.adapter.SongQueueAdapter
import vn.garrifen.ktvremote.model2.MediaInfo
import vn.garrifen.ktvremote.event.Command116Event
import vn.garrifen.ktvremote.p.BundleEvent
import vn.garrifen.ktvremote.p.EventBus
import vn.garrifen.ktvremote.viewmodel.SongSearchViewModel

class SongsFragment : SongsBaseFragment(), SongQueueAdapter.OnItemClickListener {
    /**
     * Set when an append request goes out and cleared by the next songsLiveData emission. While it
     * is true, further bottom-of-list scrolls send nothing, and the observer does not jump back to
     * the top.
     */
    private var loadingMore = false
    private fun showLoading(isLoading: Boolean) {
        requireView().findViewById<ProgressBar>(ViewIds.prgLoading)!!.visibility = if (isLoading) View.VISIBLE else View.GONE

        // Hiding the empty-state view here means the spinner and the "no data" view never show
        // together.
        if (isLoading) {
            requireView().findViewById<LinearLayout>(ViewIds.llNoData)!!.visibility = View.GONE
        }
    }

    private fun setupListeners() {
        // Each emission passes the whole list to setItems and hides the spinner. Only results that
        // were not appended scroll back to the first row, so a new page keeps the user's place. An
        // empty list shows llNoData.
        viewModel.songsLiveData.observe(viewLifecycleOwner, Observer {
            adapter!!.setItems(it)
            showLoading(false)
            if (!loadingMore) {
                requireView().findViewById<RecyclerView>(ViewIds.rcv)!!.scrollToPosition(0)
            }
            loadingMore = false

            requireView().findViewById<LinearLayout>(ViewIds.llNoData)!!.visibility =
                if (it.isNotEmpty()) View.GONE else View.VISIBLE
        })

        // The subscription is bound to viewLifecycleOwner, so it stops delivering once the view is
        // destroyed.
        EventBus.instance.observe(Command116Event::class.java)
            .observe(viewLifecycleOwner, Observer { bodyHolder ->
                viewModel.onResult(bodyHolder.body)
            })

        requireView().findViewById<EditText>(ViewIds.edtSearch)!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            // Every change, including clearing the field, starts a new non-append search. The
            // text is trimmed, as for paging, so later pages continue this result set.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // The clear icon is shown only while the field holds text.
                if (requireView().findViewById<EditText>(ViewIds.edtSearch)!!.text.toString().isEmpty()) {
                    requireView().findViewById<ImageView>(ViewIds.imvClearSearch)!!.visibility = View.GONE
                } else {
                    requireView().findViewById<ImageView>(ViewIds.imvClearSearch)!!.visibility = View.VISIBLE
                }
                // The spinner stays up until the songsLiveData observer hides it.
                showLoading(true)
                viewModel.searchByKeyword(requireView().findViewById<EditText>(ViewIds.edtSearch)!!.text.toString().trim(), false)
            }
            override fun afterTextChanged(s: Editable) {}
        })

        requireView().findViewById<RecyclerView>(ViewIds.rcv)!!.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // The zero check keeps an empty list from matching as its own last row. For
                // example, with 20 items, a last visible index of 19 triggers one append request.
                if (recyclerView.adapter!!.itemCount != 0) {
                    val last = (recyclerView.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
                    if (last != RecyclerView.NO_POSITION && last == recyclerView.adapter!!.itemCount - 1) {
                        if (!loadingMore) {
                            loadingMore = true
                            viewModel.searchByKeyword(requireView().findViewById<EditText>(ViewIds.edtSearch)!!.text.toString().trim(), true)
                        }
                    }
                }
            }
        })

        requireView().findViewById<RecyclerView>(ViewIds.rcv)!!
            .setOnTouchListener { _, _ ->
                hideKeyboard()
                // Returning false leaves the touch unconsumed, so scrolling and item clicks still
                // work. The touch only dismisses the keyboard.
                false
            }

        requireView().findViewById<LinearLayout>(ViewIds.llSearch)!!.setOnClickListener { showKeyboard(requireView().findViewById<EditText>(ViewIds.edtSearch)!!) }

        requireView().findViewById<ImageView>(ViewIds.imvClearSearch)!!.setOnClickListener {
            // Clearing the text fires onTextChanged, which hides this icon and runs an
            // empty-keyword search.
            requireView().findViewById<EditText>(ViewIds.edtSearch)!!.setText("")
            showKeyboard(requireView().findViewById(ViewIds.edtSearch))
        }

        requireView().findViewById<Button>(ViewIds.btnSearchOnYoutube)!!.setOnClickListener {
            val bundle = Bundle()
            // Unlike the searches, the keyword is sent untrimmed. The bundle goes to
            // R.id.youtubeFragment through the EventBus.
            bundle.putString("keyword", requireView().findViewById<EditText>(ViewIds.edtSearch)!!.text.toString())
            EventBus.instance.post(BundleEvent(R.id.youtubeFragment, bundle))
        }
    }

    private fun initList() {
        val onlineSources = App.instance.appConfig.onlineSources()
        // The button appears only when YouTube is enabled and "youtube" is among the online
        // sources.
        requireView().findViewById<Button>(ViewIds.btnSearchOnYoutube)!!.visibility =
            if (App.instance.appConfig.enableYoutube && onlineSources.contains("youtube")) View.VISIBLE else View.GONE

        adapter = SongQueueAdapter(requireContext())
        adapter!!.listener = this
        requireView().findViewById<RecyclerView>(ViewIds.rcv)!!.adapter = adapter

        showLoading(true)

        //call first time
        viewModel.searchByKeyword(requireView().findViewById<EditText>(ViewIds.edtSearch)!!.text.toString().trim(), false)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_songs, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RecyclerView>(ViewIds.rcv)!!.layoutManager = LinearLayoutManager(activity)
        requireView().findViewById<RecyclerView>(ViewIds.rcv)!!.setHasFixedSize(true)
        (requireView().findViewById<RecyclerView>(ViewIds.rcv)!!.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        viewModel = ViewModelProvider(this).get(SongSearchViewModel::class.java)

        setupListeners()
        initList()
    }

    override fun onItemClick(media: MediaInfo) {
        // The keyboard is closed before the command is sent.
        hideKeyboard()
        App.instance.sendMediaCommand(media)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
