/*
 * Shows the favourite songs tied to the session token and lets the user play one, act on one, or
 * send them all to the remote. onViewCreated creates the view model and registers the observers in
 * bindObservers, then setDataFirst builds the adapter, shows the spinner and sends request 139.
 * Replies to 139 and 140 are parsed into Song rows and stored in the view model's songsLiveData,
 * whose observer feeds the adapter and the empty-state panel. Clicks send request 140 for one song
 * or 45 for the whole list, or post navigation events.
 */
package vn.garrifen.ktvremote.ui.main

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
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
import vn.garrifen.ktvremote.ViewIds
import vn.garrifen.ktvremote.adapter.PlaylistSongAdapter
import vn.garrifen.ktvremote.model.Song
import vn.garrifen.ktvremote.model2.MediaInfo
import vn.garrifen.ktvremote.event.Command139Event
import vn.garrifen.ktvremote.event.Command140Event
import vn.garrifen.ktvremote.p.BundleEvent
import vn.garrifen.ktvremote.p.EventBus
import vn.garrifen.ktvremote.viewmodel.SongSearchViewModel

/**
 * Lists the favourite songs for the session token. Request 139 loads them, 140 acts on one song,
 * and 45 sends the whole list. The list arrives through Command139Event or Command140Event replies.
 */
class FavSongFragment : SongsBaseFragment(),
    PlaylistSongAdapter.PlaylistSongListener,
    View.OnClickListener {

    private fun bindObservers() {
        // LiveData delivers only once the view lifecycle is started, which comes after
        // setDataFirst has assigned adapter in onViewCreated, so the non-null assertion holds on
        // first delivery.
        viewModel.songsLiveData.observe(viewLifecycleOwner, Observer { songs ->
            adapter!!.setItems(songs)
            val llNoData = requireView().findViewById<LinearLayout>(ViewIds.llNoData)
            llNoData.visibility = if (songs.isEmpty()) View.VISIBLE else View.GONE
        })

        // EVENT remote result
        val remoteResultObserver = Observer<Command139Event> { t ->
            if (!t.body.isBlank()) {
                try {
                    // The expected shape is [code, message, rows]. For example, [0, "", [[row]]]
                    // replaces the list with one song, while [1, "text"] shows "text" as a toast
                    // and leaves the list as it is.
                    val result = JsonParser().parse(t.body).asJsonArray
                    // A reply with fewer than two elements changes nothing except hiding the
                    // spinner below.
                    if (result.size() >= 2) {
                        val code = result[0].asInt
                        if (code == 0) {
                            // Code 0 with no third element leaves the current list unchanged.
                            if (result.size() >= 3) {
                                val arrData = result[2].asJsonArray
                                val songs = arrayListOf<Song>()
                                for (element in arrData) {
                                    val arrSong = element.asJsonArray
                                    // Each row must hold at least nine values in the order the
                                    // Song constructor takes. A shorter row or a wrong type
                                    // throws, and the catch drops the whole reply, so a partial
                                    // list is never stored.
                                    songs.add(
                                        Song(
                                            arrSong[0].asInt,
                                            arrSong[1].asString,
                                            arrSong[2].asInt,
                                            arrSong[3].asInt,
                                            arrSong[4].asInt,
                                            arrSong[5].asString,
                                            arrSong[6].asString,
                                            arrSong[7].asString,
                                            arrSong[8].asInt
                                        )
                                    )
                                }
                                // Setting the value triggers the songs observer above, which
                                // refreshes the adapter and shows the no-data panel when the list
                                // is empty.
                                viewModel.songsLiveData.value = songs
                            }
                        } else {
                            val msg = result[1].asString
                            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                // Hidden for every non-blank Command139Event reply, including failed parses.
                // Command140Event replies never touch the spinner.
                val progressBar =
                    requireView().findViewById<ProgressBar>(ViewIds.prgLoading)
                progressBar.visibility = View.GONE
            }
        }
        EventBus.instance.observe(Command139Event::class.java)
        .observe(viewLifecycleOwner, remoteResultObserver)

        // EVENT remote result
        val remoteResultFavObserver = Observer<Command140Event> { t ->
            if (!t.body.isBlank()) {
                try {
                    // Uses the same format and handling as the 139 reply, so a successful answer
                    // to request 140 replaces the whole list rather than patching one song.
                    val result = JsonParser().parse(t.body).asJsonArray
                    if (result.size() >= 2) {
                        val code = result[0].asInt
                        if (code == 0) {
                            if (result.size() >= 3) {
                                val arrData = result[2].asJsonArray
                                val songs = arrayListOf<Song>()
                                for (element in arrData) {
                                    val arrSong = element.asJsonArray
                                    songs.add(
                                        Song(
                                            arrSong[0].asInt,
                                            arrSong[1].asString,
                                            arrSong[2].asInt,
                                            arrSong[3].asInt,
                                            arrSong[4].asInt,
                                            arrSong[5].asString,
                                            arrSong[6].asString,
                                            arrSong[7].asString,
                                            arrSong[8].asInt
                                        )
                                    )
                                }
                                viewModel.songsLiveData.value = songs

                            }
                        } else {
                            val msg = result[1].asString
                            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        }
        EventBus.instance.observe(Command140Event::class.java)
            .observe(viewLifecycleOwner, remoteResultFavObserver)

        requireView().findViewById<LinearLayout>(ViewIds.llBtnBack).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(ViewIds.llBtnLogout).setOnClickListener(this)
        requireView().findViewById<Button>(ViewIds.btnSelectAllSong).setOnClickListener(this)
        requireView().findViewById<Button>(ViewIds.btnAddFavSong).setOnClickListener(this)
    }

    /**
     * Runs on each view creation. It creates a fresh adapter, hides the empty panel and shows the
     * spinner until a non-blank Command139Event arrives.
     */
    private fun setDataFirst() {
        Log.d("SMCLog", "----- " + "setDataFirst")
        adapter = PlaylistSongAdapter(requireContext())
        (adapter as PlaylistSongAdapter).setListener(this)
        requireView().findViewById<RecyclerView>(ViewIds.rcv).adapter = adapter
        requireView().findViewById<LinearLayout>(ViewIds.llNoData).visibility = View.GONE
        val progressBar = requireView().findViewById<ProgressBar>(ViewIds.prgLoading)
        progressBar.visibility = View.VISIBLE

        val token = App.instance.getSessionToken()
        // With no session token, no request goes out and the spinner stays visible until some
        // non-blank Command139Event arrives.
        if (token != null) {
            // The payload is a one-element JSON array holding the token.
            val payload = JsonArray()
            payload.add(token)
            val remote = App.instance.remoteClient
            // If remoteClient is null, the request is skipped without any message.
            remote?.enqueue(139, 0, Gson().toJson(payload))
        }
    }

    override fun onResume() {
        super.onResume()
        // Both observers in bindObservers skip blank bodies, so these posts change nothing on this
        // screen.
        EventBus.instance.post(Command139Event(""))
        EventBus.instance.post(Command140Event(""))
    }

    override fun onStart() {
        super.onStart()
        val tvPhoneNumber = requireView().findViewById<TextView>(ViewIds.tvPhoneNumber)
        // A null token leaves the field empty.
        tvPhoneNumber.text = App.instance.getSessionToken()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_fav_song, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val rcv = requireView().findViewById<RecyclerView>(ViewIds.rcv)
        val llm = LinearLayoutManager(activity)
        rcv.layoutManager = llm

        (rcv.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        // The view model must exist before bindObservers, which observes its LiveData.
        // setDataFirst has to follow, because it creates the adapter those observers use and sends
        // the request they answer.
        viewModel = ViewModelProvider(this)[SongSearchViewModel::class.java]
        bindObservers()
        setDataFirst()
    }

    /**
     * Sends request 140 with the payload [token, id]; the reply is handled by the Command140Event
     * observer, which replaces the list. A non-numeric id throws NumberFormatException and nothing
     * is sent. A null token also sends nothing.
     */
    override fun onItemAction(media: MediaInfo) {
        try {
            val id = media.id.toInt()
            val token = App.instance.getSessionToken()
            if (token != null) {
                val payload = JsonArray()
                payload.add(token)
                payload.add(id)
                App.instance.remoteClient
                    ?.enqueue(140, 0, Gson().toJson(payload))
            }
        } catch (e: NumberFormatException) {
            e.printStackTrace()
        }
    }

    override fun onItemClick(media: MediaInfo) {
        App.instance.sendMediaCommand(media)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.llBtnBack -> {
                EventBus.instance.post(BundleEvent(R.id.youtubeFragment))
            }

            R.id.llBtnLogout -> {
                // The token is cleared before navigating, so a later visit to this screen sends no
                // 139 request and shows an empty phone field.
                App.instance.setSessionTokenValue(null)
                EventBus.instance.post(BundleEvent(R.id.youtubeFragment))
            }

            R.id.btnSelectAllSong -> {
                // Uses the last list stored in the view model. A null value sends nothing, while
                // an empty list sends an empty array.
                val songs = viewModel.songsLiveData.value
                if (songs != null) {
                    val payload = JsonArray()
                    for (song in songs) {
                        // Each song becomes one row through toRow, so the payload is an array of
                        // rows in list order.
                        payload.add(song.toRow())
                    }
                    App.instance.remoteClient
                        ?.enqueue(45, 0, Gson().toJson(payload))
                }
            }

            R.id.btnAddFavSong -> {
                EventBus.instance.post(BundleEvent(R.id.addFavSongFragment))
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
