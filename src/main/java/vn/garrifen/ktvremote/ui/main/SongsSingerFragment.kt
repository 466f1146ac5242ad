/*
 * Lists the songs of one singer, taken from the "singer" fragment argument, under a header with
 * the singer's image and name, and loads further pages at the end of the list. onViewCreated reads
 * the singer, configures the RecyclerView and SongSearchViewModel, and registers observers in
 * setupListeners. Only after that does bindSinger fill the header and issue the first
 * searchBySinger. An end-of-list scroll requests the next page, and the loadingMore flag blocks
 * repeat requests until songsLiveData emits again. A tapped song goes to
 * App.instance.sendMediaCommand.
 */
package vn.garrifen.ktvremote.ui.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.squareup.picasso.Picasso
import vn.garrifen.ktvremote.App
import vn.garrifen.ktvremote.BoxAddress
import vn.garrifen.ktvremote.R
import vn.garrifen.ktvremote.ViewIds
import vn.garrifen.ktvremote.adapter.SongQueueAdapter
import vn.garrifen.ktvremote.model.Singer
import vn.garrifen.ktvremote.model2.MediaInfo
import vn.garrifen.ktvremote.event.Command116Event
import vn.garrifen.ktvremote.p.EventBus
import vn.garrifen.ktvremote.viewmodel.SongSearchViewModel

class SongsSingerFragment : SongsBaseFragment(), SongQueueAdapter.OnItemClickListener {
    private var loadingMore = false
    /**
     * Assigned in onViewCreated before setupListeners and bindSinger, which both read it.
     */
    lateinit var singer: Singer

    private fun setupListeners() {
        viewModel.songsLiveData.observe(viewLifecycleOwner, Observer {
            // Any emission clears the flag, so the next scroll to the end can request another
            // page.
            if (loadingMore) {
                loadingMore = false
            }

            // No spinner is used and the list never scrolls back to the top, so appended pages
            // keep the scroll position.
            adapter!!.setItems(it)

            requireView().findViewById<LinearLayout>(ViewIds.llNoData)!!.visibility =
                if (it.isNotEmpty()) View.GONE else View.VISIBLE
        })

        EventBus.instance.observe(Command116Event::class.java)
            .observe(viewLifecycleOwner, Observer { bodyHolder ->
                viewModel.onResult(bodyHolder.body)
            })

        requireView().findViewById<RecyclerView>(ViewIds.rcv)!!.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (recyclerView.adapter!!.itemCount != 0) {
                    val last = (recyclerView.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
                    // With 30 items, a last visible index of 29 sends one searchBySinger(id, true)
                    // request.
                    if (last != RecyclerView.NO_POSITION && last == recyclerView.adapter!!.itemCount - 1) {
                        if (!loadingMore) {
                            loadingMore = true
                            val singerId = singer.id
                            viewModel.searchBySinger(singerId, true)
                        }
                    }
                }
            }
        })
    }

    private fun bindSinger() {
        // image file name combines the location id and the singer id
        val imageUrl =
            "http://${BoxAddress.host}:${BoxAddress.httpPort}/singer/" + ((singer.locationId ?: 0) * 1000000 + singer.id) + ".jpg"

        Picasso.get()
            .load(imageUrl)
            .placeholder(R.drawable.image_singer_default)
            .error(R.drawable.image_singer_default)
            .into(requireView().findViewById<ImageView>(ViewIds.imv_singer))

        requireView().findViewById<TextView>(ViewIds.tv_singer_name).text = singer.name

        adapter = SongQueueAdapter(requireContext())
        adapter!!.listener = this
        requireView().findViewById<RecyclerView>(ViewIds.rcv)!!.adapter = adapter

        viewModel.searchBySinger(singer.id, false)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_songs_singer, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The cast to a non-null Singer throws if the argument is missing.
        singer = arguments?.getParcelable<Singer>("singer") as Singer

        requireView().findViewById<RecyclerView>(ViewIds.rcv)!!.layoutManager = LinearLayoutManager(activity)
        (requireView().findViewById<RecyclerView>(ViewIds.rcv)!!.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        viewModel = ViewModelProvider(this).get(SongSearchViewModel::class.java)

        setupListeners()
        bindSinger()
    }

    override fun onItemClick(media: MediaInfo) {
        // Unlike the keyword list, no keyboard is dismissed before sending.
        App.instance.sendMediaCommand(media)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
