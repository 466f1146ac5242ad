/*
 * Shows a four-column grid of languages fetched over the socket, and opens a language's songs when
 * one is tapped. onViewCreated sets up the grid and subscribes to Command119Event first. It then
 * calls setupAdapter, which shows the spinner, stamps the request with the current time and sends
 * it. parseLanguages reads each reply as a JSON array of timestamp, status, an unread element and
 * a list of id/name rows, and uses only the reply whose timestamp matches the latest request. A
 * tap posts a BundleEvent carrying the chosen language and the songs-by-language destination.
 */
package vn.garrifen.ktvremote.ui.main

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import vn.garrifen.ktvremote.App
import vn.garrifen.ktvremote.R
import vn.garrifen.ktvremote.ViewIds
import vn.garrifen.ktvremote.sendSocketGetLanguage
import vn.garrifen.ktvremote.adapter.GenreAdapter
import vn.garrifen.ktvremote.model.Language
import vn.garrifen.ktvremote.p.BundleEvent
import vn.garrifen.ktvremote.p.EventBus
import vn.garrifen.ktvremote.event.Command119Event
import vn.garrifen.ktvremote.view.GridSpacingItemDecoration
import java.util.Date

class LanguageFragment : Fragment(), GenreAdapter.GenreListener {
    /**
     * Null until setupAdapter runs, so the update in parseLanguages uses a safe call.
     */
    private var adapter: GenreAdapter? = null
    private val logTag = "LanguageFragment"
    /**
     * Echoed back as the first element of the reply; only a reply with this exact value is used.
     */
    private var searchStartTime: Long = 0

    private fun parseLanguages(result: String) {
        try {
            val languages: MutableList<Language> = ArrayList()
            // A reply that is not a JSON array, or is too short, throws here or below and lands in
            // the catch.
            val jsonElement = JsonParser().parse(result)
            val jsonArray = jsonElement.asJsonArray

            // Only accept the answer to the latest request. An earlier one (the bus replays the
            // last reply to a new screen) neither clears the grid nor hides the spinner.
            if (jsonArray[0].asLong != searchStartTime) return
            // Example: with searchStartTime 1000, the reply [1000, 1, 0, [[3, "A"], [7, "B"]]]
            // yields languages with ids 3 and 7, while [999, 1, 0, ...] returns at the check
            // above.
            if (jsonArray[1].asInt == 1) {
                for (element in jsonArray[3].asJsonArray) {
                    val row = element.asJsonArray
                    val id = row[0].asInt
                    val name = row[1].asString
                    languages.add(Language(id, name))
                }
            }

            // This also runs for an answer whose status is not 1, and then the grid gets an
            // empty list.
            lifecycleScope.launch(Dispatchers.Main) {
                // Launched in lifecycleScope, so the update is dropped if the fragment is
                // destroyed first.
                adapter?.setGenres(languages)
            }
        } catch (ex: Exception) {
            Log.e(logTag, "----- result error", ex)
        }

        // Placed after the catch, so the spinner hides on every current answer, including a
        // malformed one.
        showLoading(false)
    }

    /**
     * requireView is only reached while a view exists: from onViewCreated, and from an observer
     * bound to the view's lifecycle.
     */
    private fun showLoading(isShow: Boolean) {
        val viewLoading = requireView().findViewById<ProgressBar>(ViewIds.prgLoading)
        viewLoading.visibility = if (isShow) View.VISIBLE else View.GONE
    }

    private fun setupAdapter() {
        // The !! holds here because this runs from onViewCreated, while the fragment is attached.
        adapter = GenreAdapter(context!!)
        adapter!!.setListener(this)

        requireView().findViewById<RecyclerView>(ViewIds.rcv).adapter = adapter

        showLoading(true)

        // A fresh stamp for each new view, so a reply to an earlier view's request fails the match
        // in parseLanguages.
        searchStartTime = Date().time
        App.instance.sendSocketGetLanguage(searchStartTime)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_language, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<RecyclerView>(ViewIds.rcv).layoutManager = GridLayoutManager(activity, 4)
        // The decoration is given the same column count as the layout manager.
        requireView().findViewById<RecyclerView>(ViewIds.rcv).addItemDecoration(GridSpacingItemDecoration(4, 50, false))

        // Bound to viewLifecycleOwner, so replies stop arriving once the view is destroyed.
        // Subscribing before setupAdapter means the subscription exists before the request goes
        // out.
        EventBus.observe(Command119Event::class.java).observe(viewLifecycleOwner, Observer {
            parseLanguages(it.body)
        })

        setupAdapter()
    }

    override fun onGenreClick(language: Language) {
        val bundle = Bundle()
        bundle.putParcelable("language", language)

        // The language travels in the bundle under the key "language".
        EventBus.post(BundleEvent(R.id.songsByLanguageFragment, bundle))
    }

}
