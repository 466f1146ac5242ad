/*
 * Lets an admin search songs and add one to the auto-play list by sending command 29 through the
 * app's remote client. Keyword searches and paging go through SongSearchViewModel, and its
 * songsLiveData fills a SelectionAdapter shown in the RecyclerView. The loadingMore flag tracks
 * whether a page append is still pending. Replies come in on EventBus: Command116Event bodies go
 * to the view model and Command29Event bodies become a success or error toast. The view model is
 * created in onViewCreated before setupListeners and initAdapter run, because both use it.
 */
package vn.garrifen.ktvremote.ui.main.admin

import android.app.Activity
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import kotlinx.android.synthetic.main.fragment_admin_add_auto_play.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import vn.garrifen.ktvremote.App
import vn.garrifen.ktvremote.R
import vn.garrifen.ktvremote.getString2
import vn.garrifen.ktvremote.adapter.SelectionAdapter
import vn.garrifen.ktvremote.model.Song
import vn.garrifen.ktvremote.event.Command116Event
import vn.garrifen.ktvremote.event.Command29Event
import vn.garrifen.ktvremote.p.EventBus
import vn.garrifen.ktvremote.viewmodel.SongSearchViewModel

class AdminAddAutoPlayFragment : BaseAdminFragment(), SelectionAdapter.SelectionListener {
    /**
     * True from a scroll-triggered next-page request until the next songsLiveData emission. It
     * blocks repeated page requests and keeps the list from jumping to the top after an append.
     */
    private var loadingMore = false
    private var adapter: SelectionAdapter? = null

    private var searchInProgress = false

    protected lateinit var viewModel: SongSearchViewModel

    /**
     * Showing the spinner also hides the no-data panel. Hiding the spinner leaves llNoData alone,
     * because the songs observer sets it from the result.
     */
    private fun setLoading(isLoading: Boolean) {
        prgLoading.visibility = if (isLoading) View.VISIBLE else View.GONE
        if (isLoading) {
            llNoData.visibility = View.GONE
        }
    }

    private fun hideKeyboard() {
        val imm = activity?.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        //Find the currently focused view, so we can grab the correct window token from it.
        var view: View? = activity?.currentFocus
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        view = view ?: View(activity)
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    private fun setupListeners() {
        activity?.let {
            // Replies to the command 29 sent by onSelect are shown only while the fragment is
            // resumed. Observing with viewLifecycleOwner drops the observer when the view is
            // destroyed.
            EventBus.instance.observe(Command29Event::class.java).observe(viewLifecycleOwner, Observer {
                if (resumed) {
                    showAddResult(it.body)
                }
            })
            // Command116Event bodies reach the view model only while the fragment is resumed, just
            // like the command 29 replies.
            EventBus.instance.observe(Command116Event::class.java).observe(viewLifecycleOwner, Observer {
                if (resumed) {
                    viewModel.onResult(it.body)
                }
            })
        }

        // Each emission replaces the whole list. After a page append, loadingMore is true, so the
        // scroll position is kept. After a new keyword search it is false, so the list returns to
        // position 0. The flag is then reset.
        viewModel.songsLiveData.observe(viewLifecycleOwner, Observer {
            Log.d(tag, "----- viewModel observe ${it.size}")
            // The adapter is set in initAdapter right after this observer is registered. LiveData
            // delivers values only once the view lifecycle is started, which comes later.
            adapter!!.replaceItems(it.toMutableList())
            setLoading(false)
            if (!loadingMore) {
                rcv.scrollToPosition(0)
            }
            loadingMore = false
            llNoData.visibility = if (it.isNotEmpty()) View.GONE else View.VISIBLE
        })
        edtSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // Every keystroke starts a new, non-paged search with the full current text. The clear
            // icon shows only while the text is non-empty.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                reloadSearch()
                if (edtSearch.text.toString().isEmpty()) {
                    imvClearSearch.visibility = View.GONE
                } else {
                    imvClearSearch.visibility = View.VISIBLE
                }

            }

            override fun afterTextChanged(s: Editable?) {
            }
        })
        // Loads the next page once the last item becomes visible
        rcv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (recyclerView.adapter!!.itemCount != 0) {
                    val lastVisibleItemPosition =
                        (recyclerView.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
                    // With 20 items, for example, reaching position 19 requests the next page
                    // (paged flag true) for the same keyword. This happens only once until the
                    // next emission clears loadingMore.
                    if (lastVisibleItemPosition != RecyclerView.NO_POSITION && lastVisibleItemPosition == recyclerView.adapter!!.itemCount - 1) {
                        if (!loadingMore) {
                            setLoading(true)
                            loadingMore = true
                            viewModel.searchByKeyword(edtSearch.text.toString(), true)
                        }
                    }
                }
            }
        })
        rcv.setOnTouchListener(object : View.OnTouchListener {
            // Returning false hides the keyboard but still lets the RecyclerView handle the touch
            // for scrolling and item clicks.
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                hideKeyboard()
                return false
            }
        })
        imvClearSearch.setOnClickListener {
            // Clearing the text fires onTextChanged, which reloads the search with an empty
            // keyword.
            edtSearch.setText("")
        }
    }

    private fun reloadSearch() {
        setLoading(true)
        viewModel.searchByKeyword(edtSearch.text.toString(), false)
    }

    private fun initAdapter() {
        val selectionAdapter = SelectionAdapter(this)
        selectionAdapter.setHasStableIds(true)
        adapter = selectionAdapter
        rcv.adapter = adapter
        setLoading(true)
        // The first content comes from a non-paged top-songs query with an empty keyword.
        viewModel.searchTopSongs("", false)
    }

    private fun showAddResult(body: String) {
        Log.d("SMCLog", "----- onAdminAddAutoplay body: $body")
        try {
            // A reply of "1" counts as success, while "0" or "-1" gives the error toast. A
            // non-numeric body throws NumberFormatException, which is only logged and shows no
            // toast.
            val success = body.toInt() > 0
            if (success) {
                Toast.makeText(
                    activity,
                    getString2(R.string.success_add_auto_play),
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                Toast.makeText(
                    activity,
                    getString2(R.string.error_add_auto_play),
                    Toast.LENGTH_SHORT
                ).show()
            }
        } catch (e: Exception) {
            Log.e(tag, "----- error: ", e)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflating with a null parent means the root's layout params are not resolved against the
        // container.
        return inflater.inflate(R.layout.fragment_admin_add_auto_play, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        rcv.layoutManager = LinearLayoutManager(activity)
        rcv.setHasFixedSize(true)
        (rcv.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        viewModel = ViewModelProvider(this).get(SongSearchViewModel::class.java)

        setupListeners()
        initAdapter()
    }

    override fun onSelect(song: Song, position: Int) {
        // Sends command 29 with the song id as its payload, and the reply is later shown by
        // showAddResult. If remoteClient is null, the ?. call skips the send and no toast follows.
        App.instance.remoteClient?.enqueue(29, 0, song.id.toString())
        Log.d("SMCLog", "----- on button click: $position")

        lifecycleScope.launch(Dispatchers.Main) {
        }
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }

    private val tag = "javaClass"
}
