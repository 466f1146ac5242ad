/*
 * Lets the user search songs and add them to favorites on the remote. Results come from
 * SongSearchViewModel. Typing starts a new search, scrolling to the last row asks for the next
 * page, and each songsLiveData emission refreshes the adapter. Choosing a song sends a code-141
 * request carrying the session token and song id, and the Command141Event reply is shown as a
 * toast. Command116Event bodies go to the view model's onResult, and the back and logout buttons
 * navigate by posting BundleEvent.
 */
package vn.garrifen.ktvremote.ui.main

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import vn.garrifen.ktvremote.App
import vn.garrifen.ktvremote.R
import vn.garrifen.ktvremote.adapter.SongListAdapter
import vn.garrifen.ktvremote.event.Command116Event
import vn.garrifen.ktvremote.event.Command141Event
import vn.garrifen.ktvremote.p.BundleEvent
import vn.garrifen.ktvremote.p.EventBus
import vn.garrifen.ktvremote.model.Song
import vn.garrifen.ktvremote.model2.MediaInfo
import vn.garrifen.ktvremote.viewmodel.SongSearchViewModel

class AddFavSongFragment  : SongsBaseFragment(), SongListAdapter.SongActionListener, View.OnClickListener {

    /**
     * Set when the list reaches its last row and cleared on the next songsLiveData emission. While
     * it is set, no further page request is sent, and that emission keeps the scroll position
     * instead of jumping to the top.
     */
    private var loadingMore = false

    /**
     * Must run after viewModel is assigned, because it observes viewModel.songsLiveData. The
     * LiveData and EventBus observers are bound to viewLifecycleOwner, so they stop when the view
     * is destroyed.
     */
    private fun bindListeners() {
        viewModel.songsLiveData.observe(
            viewLifecycleOwner,
            object : Observer<List<Song>> {

                override fun onChanged(songs: List<Song>) {
                    // adapter is assigned in setupAdapter, which runs right after bindListeners in
                    // onViewCreated, and the !! depends on that assignment coming before the first
                    // delivery.
                    adapter!!.setItems(songs)
                    // A fresh search result scrolls back to the top, while a page requested by
                    // scrolling leaves the user where they were.
                    if (!loadingMore) {
                        requireView().findViewById<RecyclerView>(R.id.rcv).scrollToPosition(0)
                    }
                    loadingMore = false
                    requireView().findViewById<ProgressBar>(R.id.prgLoading).visibility = View.INVISIBLE

                    requireView().findViewById<LinearLayout>(R.id.llNoData).visibility = if (songs.isEmpty()) View.VISIBLE else View.GONE
                }
            }
        )

        EventBus.observe(Command116Event::class.java).observe(
            viewLifecycleOwner,
            object : Observer<Command116Event> {
                override fun onChanged(event: Command116Event) {
                    viewModel.onResult(event.body)
                }
            }
        )

        requireView().findViewById<EditText>(R.id.edtSearch).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            // Every edit, including clearing the box, starts a non-paged search with the whole
            // current text. It also shows the clear icon only while the text is non-empty.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (requireView().findViewById<EditText>(R.id.edtSearch).text.toString().isEmpty()) {
                    requireView().findViewById<ImageView>(R.id.imvClearSearch).visibility = View.GONE
                } else {
                    requireView().findViewById<ImageView>(R.id.imvClearSearch).visibility = View.VISIBLE
                }
                viewModel.searchByKeyword(requireView().findViewById<EditText>(R.id.edtSearch).text.toString(), false)
            }

            override fun afterTextChanged(s: Editable?) {}
        })

        requireView().findViewById<RecyclerView>(R.id.rcv).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Reaching the last item loads the next page
                if (recyclerView.adapter!!.itemCount != 0) {
                    val lastItemPosition =
                        (recyclerView.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
                    // Example: with 20 items, a last visible position of 19 sets loadingMore and
                    // requests the next page for the current text. Later scroll events are ignored
                    // until the list updates. NO_POSITION is excluded for when no row is laid out.
                    if (lastItemPosition != RecyclerView.NO_POSITION && lastItemPosition == recyclerView.adapter!!.itemCount - 1 && !loadingMore) {
                        loadingMore = true
                        viewModel.searchByKeyword(requireView().findViewById<EditText>(R.id.edtSearch).text.toString(), true)
                    }
                }
            }
        })

        // Returning false leaves the touch unconsumed, so the list still scrolls while the
        // keyboard is hidden.
        requireView().findViewById<RecyclerView>(R.id.rcv).setOnTouchListener { _, _ ->
            hideKeyboard()
            false
        }

        requireView().findViewById<LinearLayout>(R.id.llSearch).setOnClickListener {
            showKeyboard(requireView().findViewById(R.id.edtSearch))
        }

        requireView().findViewById<ImageView>(R.id.imvClearSearch).setOnClickListener {
            // Setting empty text fires onTextChanged, which hides this icon and reruns the search
            // with an empty keyword.
            requireView().findViewById<EditText>(R.id.edtSearch).setText("")
            showKeyboard(requireView().findViewById(R.id.edtSearch))
        }

        EventBus.observe(Command141Event::class.java).observe(
            viewLifecycleOwner,
            Observer<Command141Event> { event ->
                Log.d("SMCLog", "----- " + "AddFavSongs " + event.body)
                // Blank bodies, such as the empty Command141Event posted in onResume, are skipped without a
                // toast.
                if (!event.body.isBlank()) {
                    try {
                        // Example: a body of ["x","Added"] is a two-element array and shows
                        // "Added", while a one-element array shows nothing. A body that is not a
                        // JSON array, or whose second element is not a string, throws, and the
                        // exception is only printed.
                        val json = JsonParser().parse(event.body)
                        val arrayData = json.asJsonArray
                        if (arrayData.size() >= 2) {
                            Toast.makeText(context, arrayData[1].asString, Toast.LENGTH_SHORT).show()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        )

        requireView().findViewById<LinearLayout>(R.id.llBtnBack).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.llBtnLogout).setOnClickListener(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_add_fav_song, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Change animations are turned off so rows updated in place by setItems redraw without
        // animating.
        requireView().findViewById<RecyclerView>(R.id.rcv).layoutManager = LinearLayoutManager(activity)
        (requireView().findViewById<RecyclerView>(R.id.rcv).itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false

        viewModel = ViewModelProvider(this).get(SongSearchViewModel::class.java)

        bindListeners()

        setupAdapter()
    }

    private fun setupAdapter() {
        adapter = SongListAdapter(requireContext())
        (adapter as SongListAdapter).setListener(this)

        requireView().findViewById<RecyclerView>(R.id.rcv).adapter = adapter

        // An empty, non-paged search fills the list before the user types anything.
        viewModel.searchByKeyword("", false)
    }

    override fun onStart() {
        super.onStart()
        // The session token is what appears in tvPhoneNumber. It is re-read on every start, so a
        // token changed elsewhere shows when the screen returns.
        requireView().findViewById<TextView>(R.id.tvPhoneNumber).text = App.instance.getSessionToken()
    }

    override fun onResume() {
        super.onResume()
        // Posts an empty body, which the Command141Event observer skips because it is blank.
        EventBus.post(Command141Event(""))
    }

    override fun onSelect(media: MediaInfo) {
        try {
            // A non-numeric id throws NumberFormatException, which is caught, and nothing is sent.
            // Nothing is sent either without a session token or when remoteClient is null.
            // Example: token "abc" and id "42" send ["abc",42] with code 141.
            val songId = Integer.parseInt(media.id)
            val sessionToken = App.instance.getSessionToken()
            if (sessionToken != null) {
                val addFavRequest = JsonArray()
                addFavRequest.apply {
                    add(sessionToken)
                    add(songId)
                }
                val remoteClient = App.instance.remoteClient
                remoteClient?.enqueue(141.toShort(), 0, Gson().toJson(addFavRequest))
            }
        } catch (e: NumberFormatException) {
            e.printStackTrace()
        }
    }

    override fun onAction(media: MediaInfo) {
        try {
            val songId = Integer.parseInt(media.id)
            val sessionToken = App.instance.getSessionToken()
            if (sessionToken != null) {
                val addFavRequest = JsonArray()
                addFavRequest.apply {
                    add(sessionToken)
                    add(songId)
                }
                val remoteClient = App.instance.remoteClient
                // Sends the same code-141 request with the same payload as onSelect.
                remoteClient?.enqueue(141.toShort(), 0, Gson().toJson(addFavRequest))
            }
        } catch (e: NumberFormatException) {
            e.printStackTrace()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Back posts favSongFragment. Logout first clears the session token and then posts
     * youtubeFragment, so later onSelect or onAction calls send nothing.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.llBtnBack -> {
                EventBus.post(BundleEvent(R.id.favSongFragment))
            }

            R.id.llBtnLogout -> {
                App.instance.setSessionTokenValue(null)
                EventBus.post(BundleEvent(R.id.youtubeFragment))
            }
        }
    }
}
