/*
 * Shows a searchable, paged list of songs and lets an admin remove a song or its file through the
 * remote client. Song results come from the view model's songsLiveData into the adapter. An empty
 * keyword first asks for top songs, each text change runs a fresh search, and reaching the last
 * row asks for the next page. A removal sends a JSON request with code 40, and the Command40Event
 * reply shows a status toast and runs the current search again. Command116Event bodies are passed
 * to the view model's onResult, and the loadingMore flag links the scroll listener to the songs
 * observer.
 */
package vn.garrifen.ktvremote.ui.main.admin

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import vn.garrifen.ktvremote.App
import vn.garrifen.ktvremote.R
import vn.garrifen.ktvremote.ViewIds
import vn.garrifen.ktvremote.adapter.RemoveSongAdapter
import vn.garrifen.ktvremote.model.Song
import vn.garrifen.ktvremote.event.Command116Event
import vn.garrifen.ktvremote.event.Command40Event
import vn.garrifen.ktvremote.p.EventBus
import vn.garrifen.ktvremote.viewmodel.SongSearchViewModel

class AdminRemoveSongs : BaseAdminFragment(), RemoveSongAdapter.RemoveSongListener {
    /**
     * Scoped to this fragment by ViewModelProvider(this), and assigned in onViewCreated before
     * setupListeners, whose observers and watchers use it.
     */
    protected lateinit var viewModel: SongSearchViewModel
    private val tag = "javaClass"
    /**
     * True while a next-page request is waiting. It blocks further page requests and keeps the
     * list from jumping to the top when that page arrives.
     */
    private var loadingMore = false

    /**
     * The first element of a removal request, which tells remove-song (1) apart from remove-file
     * (2).
     */
    private val removeSongAction = 1
    private val removeFileAction = 2
    /**
     * Null until initAdapter, which runs after setupListeners in onViewCreated.
     */
    private var adapter: RemoveSongAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_admin_remove_songs, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RecyclerView>(ViewIds.rcv).layoutManager = LinearLayoutManager(activity)
        (requireView().findViewById<RecyclerView>(ViewIds.rcv).itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        viewModel = ViewModelProvider(this).get(SongSearchViewModel::class.java)
        setupListeners()
        initAdapter()
    }

    /**
     * Showing the spinner also hides the no-data view. Hiding the spinner leaves that view to the
     * songs observer, which sets it from the list size.
     */
    private fun showLoading(show: Boolean) {
        val prgLoading = requireView().findViewById<ProgressBar>(ViewIds.prgLoading)
        prgLoading.visibility = if (show) View.VISIBLE else View.GONE
        if (show) {
            val llNoData = requireView().findViewById<LinearLayout>(ViewIds.llNoData)
            llNoData.visibility = View.GONE
        }
    }

    private fun setupListeners() {
        val hostActivity = activity
        if (hostActivity != null) {
            // The resumed check drops events while the fragment is not in front.
            EventBus.instance.observe(Command40Event::class.java).observe(viewLifecycleOwner) { event: Command40Event ->
                if (resumed) handleRemoveResponse(event.body)
            }
            EventBus.instance.observe(Command116Event::class.java)
                .observe(viewLifecycleOwner) { event: Command116Event ->
                    if (resumed) viewModel.onResult(event.body)
                }
        }

        viewModel.songsLiveData.observe(viewLifecycleOwner) { songs: List<Song>? ->
            Log.d(tag, "----- viewModel observe " + songs!!.size)
            adapter!!.setSongs(songs)
            showLoading(false)
            // A fresh search jumps back to the first row, while an appended page keeps the user's
            // scroll position.
            if (!loadingMore) {
                requireView().findViewById<RecyclerView>(ViewIds.rcv).scrollToPosition(0)
            }
            loadingMore = false
            val llNoData = requireView().findViewById<LinearLayout>(ViewIds.llNoData)
            llNoData.visibility = if (songs.isNotEmpty()) View.GONE else View.VISIBLE
        }
        requireView().findViewById<EditText>(ViewIds.edtSearch).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            // Each edit starts a fresh search (second argument false) with the whole field text.
            // The clear icon is shown only while the text is non-empty.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                showLoading(true)
                viewModel.searchByKeyword(requireView().findViewById<EditText>(ViewIds.edtSearch).text.toString(), false)

                val text = requireView().findViewById<EditText>(ViewIds.edtSearch).text.toString()
                if (text.isEmpty()) {
                    requireView().findViewById<ImageView>(ViewIds.imvClearSearch).visibility = View.GONE
                } else {
                    requireView().findViewById<ImageView>(ViewIds.imvClearSearch).visibility = View.VISIBLE
                }
            }

            override fun afterTextChanged(s: Editable) {}
        })

        requireView().findViewById<RecyclerView>(ViewIds.rcv).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // if the list is not empty and the last visible item is the last item
                if (recyclerView.adapter!!.itemCount != 0 && (recyclerView.layoutManager as LinearLayoutManager).findLastVisibleItemPosition() != -1 && (recyclerView.layoutManager as LinearLayoutManager)
                        .findLastVisibleItemPosition() == recyclerView.adapter!!.itemCount - 1 && !loadingMore
                ) {
                    // Set when the last item becomes visible, and the next page is asked for. The
                    // songs observer clears it on its next delivery.
                    loadingMore = true
                    viewModel.searchByKeyword(requireView().findViewById<EditText>(ViewIds.edtSearch).text.toString(), true)
                }
            }
        })
        // Returning false leaves the touch to the RecyclerView, so scrolling still works after the
        // keyboard is hidden.
        requireView().findViewById<RecyclerView>(ViewIds.rcv).setOnTouchListener { v: View?, event: MotionEvent? ->
            hideKeyboard()
            false
        }
        // Setting the text to "" fires onTextChanged, which runs a fresh search and hides this
        // icon.
        requireView().findViewById<ImageView>(ViewIds.imvClearSearch).setOnClickListener { v: View? ->
            requireView().findViewById<EditText>(ViewIds.edtSearch).setText("")
        }
    }

    private fun hideKeyboard() {
        // Uses the window token of the focused view, or of a new View when nothing has focus.
        val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(
            (activity?.currentFocus ?: View(activity)).windowToken, 0
        )
    }

    private fun initAdapter() {
        adapter = RemoveSongAdapter(context!!)
        adapter!!.setListener(this)
        requireView().findViewById<RecyclerView>(ViewIds.rcv).adapter = adapter
        showLoading(true)
        // The spinner shown here stays until the observer receives this first result.
        viewModel.searchTopSongs("", false)
    }

    /**
     * The body must be a JSON array. Only a three-element reply shows a toast, so ["x","y","done"]
     * shows "done", while other sizes skip the toast and still search again. A parse or element
     * error is logged, and the search is then skipped.
     */
    private fun handleRemoveResponse(body: String) {
        Log.d("SMCLog", "----- onAdminRemoveSongs body: $body")
        try {
            val parser = JsonParser()

            val jsonArray = parser.parse(body).asJsonArray
            Log.d("SMCLog", "----- onAdminRemoveSongs jsonArray: " + jsonArray.size())
            if (jsonArray.size() == 3) {
                val state = jsonArray[2].asString
                Toast.makeText(requireActivity(), state, Toast.LENGTH_SHORT).show()
            }
            // Searches again, so the list drops what was removed and its result hides the spinner.
            viewModel.searchByKeyword(requireView().findViewById<EditText>(ViewIds.edtSearch).text.toString(), false)
        } catch (e: Exception) {
            Log.e(tag, "----- error: ", e)
        }
    }

    /**
     * Builds [action, [id]] with action 1. For a numeric id 7, the request is [1,[7]], sent with
     * code 40 and 0.
     */
    override fun onRemoveSong(position: Int, song: Song) {
        showLoading(true)
        val request = JsonArray()
        request.add(removeSongAction)
        val params = JsonArray()
        params.add(song.id)
        request.add(params)

        // Does nothing when remoteClient is null. The spinner then stays visible until a songs
        // result arrives (the reply to the removal searches again).
        App.instance.remoteClient?.enqueue(40, 0, Gson().toJson(request))
    }

    /**
     * Same request shape with action 2, so the reply goes through the same Command40Event handler
     * as onRemoveSong.
     */
    override fun onRemoveFile(position: Int, song: Song) {
        showLoading(true)
        val request = JsonArray()
        request.add(removeFileAction)
        val params = JsonArray()
        params.add(song.id)
        request.add(params)

        App.instance.remoteClient?.enqueue(40, 0, Gson().toJson(request))
    }


}
