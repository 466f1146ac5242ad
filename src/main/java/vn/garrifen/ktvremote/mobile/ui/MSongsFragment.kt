/*
 * Lists songs filtered by keyword and by an optional category, language, singer and ordering, all
 * read from the fragment arguments, and loads further pages at the end of the list. Each
 * Command116Event body is fed to the view model through onResult. Each songsLiveData emission is
 * pushed into the SongQueueAdapter, hides the spinner, scrolls to the top unless it was a
 * load-more page, and toggles the no-data panel. Arguments must be read in onViewCreated before
 * loadInitialData, since the first searchWithFilters call uses them. Tapping a row hands its
 * MediaInfo to App.sendMediaCommand, and the YouTube button posts a BundleEvent for
 * mYoutubeFragment.
 */
package vn.garrifen.ktvremote.mobile.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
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
import vn.garrifen.ktvremote.model.Category
import vn.garrifen.ktvremote.model.Language
import vn.garrifen.ktvremote.model.Singer
import vn.garrifen.ktvremote.model.Song
import vn.garrifen.ktvremote.model2.MediaInfo
import vn.garrifen.ktvremote.p.BundleEvent
import vn.garrifen.ktvremote.p.EventBus
import vn.garrifen.ktvremote.event.Command116Event
import vn.garrifen.ktvremote.viewmodel.SongSearchViewModel
import vn.garrifen.ktvremote.ui.main.SongsBaseFragment

class MSongsFragment : SongsBaseFragment(), SongQueueAdapter.OnItemClickListener {
    /**
     * Set by the scroll listener before a page request and cleared by the observer. It tells the
     * observer whether to keep the scroll position.
     */
    private var loadingMore = false
    /**
     * These filters are readable from outside but set only inside this class. They are filled from
     * the arguments in onViewCreated and all cleared by setKeyword.
     */
    var category: Category? = null
        private set
    var language: Language? = null
        private set
    var singer: Singer? = null
        private set
    /**
     * The default of -1 is replaced in onViewCreated. It becomes null when there are no arguments,
     * or 0 when the bundle lacks "ordering", because Bundle.getInt defaults to 0.
     */
    var ordering: Int? = -1
        private set
    var keyword: String? = ""
        private set

    /**
     * A singleton object is enough because the listener holds no state; it always posts an empty
     * bundle.
     */
    private object SearchOnYoutubeClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            val bundle = Bundle()
            EventBus.instance.post(BundleEvent(R.id.mYoutubeFragment, bundle))
        }
    }

    private fun setLoading(loading: Boolean) {
        val prgLoading = requireView().findViewById<ProgressBar>(ViewIds.prgLoading)
        prgLoading.visibility = if (loading) View.VISIBLE else View.GONE
        if (loading) {
            val llNoData = requireView().findViewById<LinearLayout>(ViewIds.llNoData)
            llNoData.visibility = View.GONE
        }
    }

    private fun observeData() {
        viewModel.songsLiveData.observe(viewLifecycleOwner, Observer<List<Song>> { items ->
            adapter!!.setItems(items)
            setLoading(false)
            // Scroll to top if new search
            if (!loadingMore) {
                requireView().findViewById<RecyclerView>(ViewIds.rcv).scrollToPosition(0)
            }
            // The flag is cleared only after the scroll check, so only the page it asked for skips
            // the jump to the top.
            loadingMore = false
            val noData = requireView().findViewById<LinearLayout>(ViewIds.llNoData)
            // An empty result list shows the no-data panel.
            noData.visibility = if (items.isNotEmpty()) View.GONE else View.VISIBLE
        })
        // Results reach the view model only through these events; the observer is bound to the
        // view lifecycle.
        EventBus.instance.observe(Command116Event::class.java)
                .observe(viewLifecycleOwner, Observer { event ->
                    viewModel.onResult(event.body)
                })
        requireView().findViewById<RecyclerView>(ViewIds.rcv)
                .addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                        super.onScrolled(recyclerView, dx, dy)
                        // No load-more can fire before the first page has any rows.
                        if (recyclerView.adapter!!.itemCount == 0) return
                        val gridLayoutManager = recyclerView.layoutManager as LinearLayoutManager
                        val lastVisibleItemPosition =
                                gridLayoutManager.findLastVisibleItemPosition()
                        if (lastVisibleItemPosition == RecyclerView.NO_POSITION) return
                        // For example, with 50 rows a last visible index of 49 requests the next
                        // page with the current filters and true for paging. The fifth argument is
                        // always -1, as in the other two calls.
                        if (lastVisibleItemPosition == recyclerView.adapter!!.itemCount -
                            1 && !loadingMore) {
                            loadingMore = true
                            viewModel.searchWithFilters(
                                    keyword,
                                    category,
                                    language,
                                    singer,
                                    -1,
                                    ordering,
                                    true)
                        }
                    }
                })
        requireView().findViewById<RecyclerView>(ViewIds.rcv).setOnTouchListener(
                object : View.OnTouchListener {
                    override fun onTouch(v: View, event: MotionEvent): Boolean {
                        hideKeyboard()
                        // Returning false lets the RecyclerView still scroll after the keyboard is
                        // hidden.
                        return false
                    }
                })
        requireView()
                .findViewById<Button>(ViewIds.btnSearchOnYoutube)
                .setOnClickListener(SearchOnYoutubeClickListener)
    }

    private fun loadInitialData() {
        // context!! requires the fragment to be attached, which holds when this runs from
        // onViewCreated.
        adapter = SongQueueAdapter(context!!)
        adapter!!.listener = this
        requireView().findViewById<RecyclerView>(ViewIds.rcv).adapter = adapter
        setLoading(true)
        viewModel.searchWithFilters(keyword, category, language, singer, -1, ordering, false)
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.m_fragment_songs, container, false)
    }

    fun setKeyword(keyword: String) {
        // The keyboard is hidden even when the keyword is unchanged and no search follows.
        hideKeyboard()
        if (keyword == this.keyword) return
        this.keyword = keyword
        // A new keyword drops every filter. A list opened for one singer becomes a plain keyword
        // search: setKeyword("love") leaves singer null and ordering -1.
        this.category = null
        this.language = null
        this.singer = null
        this.ordering = -1
        setLoading(true)
        viewModel.searchWithFilters(
                this.keyword,
                category,
                language,
                singer,
                -1,
                ordering,
                false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The "singer" key matches the bundle posted by MSingersFragment.onItemClick.
        category = arguments?.getParcelable<Category>("category")
        language = arguments?.getParcelable<Language>("language")
        singer = arguments?.getParcelable<Singer>("singer")
        ordering = arguments?.getInt("ordering")
        // getString gives null when the key is absent, so keyword may be null here.
        keyword = arguments?.getString("keyword")
        val rcv = requireView().findViewById<RecyclerView>(ViewIds.rcv)
        rcv.layoutManager = LinearLayoutManager(activity)
        requireView().findViewById<RecyclerView>(ViewIds.rcv).setHasFixedSize(true)
        (requireView().findViewById<RecyclerView>(ViewIds.rcv).itemAnimator as SimpleItemAnimator).supportsChangeAnimations =
        false
        // Must be assigned before observeData and loadInitialData, which both use the view model.
        viewModel = ViewModelProvider(this)[SongSearchViewModel::class.java]
        observeData()
        loadInitialData()
    }

    override fun onItemClick(media: MediaInfo) {
        // The tapped row's media goes straight to the app-wide command sender; this fragment keeps
        // no local state for it.
        App.getInstance().sendMediaCommand(media)
    }
}
