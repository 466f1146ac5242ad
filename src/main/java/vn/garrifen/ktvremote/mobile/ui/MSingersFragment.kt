/*
 * Shows a three-column grid of singers found by keyword, loading further pages when the list is
 * scrolled to its end. Each Command117Event body is passed to the view model through onResult, and
 * every emission of singersLiveData rebuilds or refreshes the adapter, hides the spinner and sets
 * the empty-state panel. The scroll listener and the observer share the loadingMore flag: the
 * listener sets it before a page request, and the observer clears it when that page arrives. In
 * onViewCreated, the view model and observers must be set up before loadInitialData starts the
 * first search. Tapping a singer posts a BundleEvent aimed at mSongsFragment.
 */
package vn.garrifen.ktvremote.mobile.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import vn.garrifen.ktvremote.R
import vn.garrifen.ktvremote.ViewIds
import vn.garrifen.ktvremote.adapter.SingerAdapter
import vn.garrifen.ktvremote.model.Singer
import vn.garrifen.ktvremote.p.BundleEvent
import vn.garrifen.ktvremote.p.EventBus
import vn.garrifen.ktvremote.event.Command117Event
import vn.garrifen.ktvremote.view.GridSpacingItemDecoration
import vn.garrifen.ktvremote.viewmodel.SingerSearchViewModel

class MSingersFragment : Fragment(), SingerAdapter.OnSingerClickListener {
    private lateinit var viewModel: SingerSearchViewModel
    private var adapter: SingerAdapter? = null
    private val spanCount = 3
    /**
     * Starts empty, so the first search runs with an empty keyword, and setKeyword("") before any
     * other keyword does nothing.
     */
    private var keyword: String = ""
    /**
     * Set true by the scroll listener so a visible last row does not fire a request on every
     * scroll tick. It also tells the observer to keep the current adapter instead of building a
     * new one.
     */
    private var loadingMore = false

    /**
     * Starting a load hides the no-data panel. Stopping a load leaves that panel to the caller,
     * which sets it from the result size.
     */
    private fun setLoading(loading: Boolean) {
        val prgLoading = requireView().findViewById<ProgressBar>(ViewIds.prgLoading)
        prgLoading.visibility = if (loading) View.VISIBLE else View.GONE
        if (loading) {
            val llNoData = requireView().findViewById<LinearLayout>(ViewIds.llNoData)
            llNoData.visibility = View.GONE
        }
    }

    private fun hideKeyboard() {
        val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // When nothing has focus, a new View is created only so that its window token can be
        // passed on.
        val view = activity?.currentFocus ?: View(activity)
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    private fun observeData() {
        viewModel.singersLiveData.observe(viewLifecycleOwner, Observer<List<Singer>> { items ->
            if (loadingMore) {
                loadingMore = false
            } else {
                adapter = SingerAdapter(context = activity!!.applicationContext!!)
                adapter!!.listener = this@MSingersFragment
                requireView().findViewById<RecyclerView>(ViewIds.rcv).adapter = adapter
            }
            adapter!!.singers = items
            setLoading(false)
            val noData = requireView().findViewById<LinearLayout>(ViewIds.llNoData)
            // An empty result list shows the no-data panel.
            noData.visibility = if (items.isNotEmpty()) View.GONE else View.VISIBLE
        })
        EventBus.instance.observe(Command117Event::class.java).observe(viewLifecycleOwner, Observer { event ->
            viewModel.onResult(event.body)
        })
        requireView().findViewById<RecyclerView>(ViewIds.rcv).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // No load-more can fire before the first page has any rows.
                if (recyclerView.adapter!!.itemCount == 0) return
                // The cast works because GridLayoutManager extends LinearLayoutManager.
                val gridLayoutManager = recyclerView.layoutManager as LinearLayoutManager
                val lastVisibleItemPosition = gridLayoutManager.findLastVisibleItemPosition()
                if (lastVisibleItemPosition == RecyclerView.NO_POSITION) return
                // For example, with 30 rows the last visible index 29 requests the next page with
                // search(keyword, true). Further calls are blocked until the observer clears the
                // flag.
                if (lastVisibleItemPosition == recyclerView.adapter!!.itemCount - 1 && !loadingMore) {
                    loadingMore = true
                    viewModel.search(keyword, true)
                }
            }
        })
        requireView().findViewById<RecyclerView>(ViewIds.rcv).setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                hideKeyboard()
                // Returning false lets the RecyclerView still receive the touch and scroll.
                return false
            }
        })
    }

    private fun loadInitialData() {
        adapter = SingerAdapter(context = activity!!.applicationContext!!)
        adapter!!.listener = this
        requireView().findViewById<RecyclerView>(ViewIds.rcv).adapter = adapter
        setLoading(true)
        // The false argument marks a fresh search, so the observer will build a new adapter for
        // its result.
        viewModel.search(keyword, false)
    }

    fun setKeyword(keyword: String) {
        // A repeated keyword is ignored. Calling "abc" twice searches only once, and the keyboard
        // stays as it is on the second call.
        if (keyword != this.keyword) {
            this.keyword = keyword
            hideKeyboard()
            setLoading(true)
            viewModel.search(this.keyword, false)
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.m_fragment_singers, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val rcv = requireView().findViewById<RecyclerView>(ViewIds.rcv)
        rcv.layoutManager = GridLayoutManager(activity, spanCount)
        requireView().findViewById<RecyclerView>(ViewIds.rcv).addItemDecoration(
                GridSpacingItemDecoration(spanCount, 40, true))
        // Must run before observeData because viewModel is lateinit.
        viewModel = ViewModelProvider(this)[SingerSearchViewModel::class.java]
        observeData()
        loadInitialData()
    }

    override fun onItemClick(singer: Singer) {
        val bundle = Bundle()
        // The key "singer" is the one MSongsFragment reads from its arguments in onViewCreated.
        bundle.putParcelable("singer", singer)
        EventBus.instance.post(BundleEvent(R.id.mSongsFragment, bundle))
    }
}
