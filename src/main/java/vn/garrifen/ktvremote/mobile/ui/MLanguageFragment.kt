/*
 * Lists languages fetched over the app's socket and sends the tapped one to the songs screen,
 * using Command119Event and sendSocketGetLanguage. onViewCreated attaches a layout manager,
 * subscribes to the reply event and calls initList, which binds the adapter, shows the spinner and
 * sends a request stamped with the current time. parseLanguages keeps the rows only when the reply
 * echoes that stamp and reports status 1. requestTime is the one piece of state tying a request to
 * its reply.
 */
package vn.garrifen.ktvremote.mobile.ui

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import vn.garrifen.ktvremote.App
import vn.garrifen.ktvremote.R
import vn.garrifen.ktvremote.sendSocketGetLanguage
import vn.garrifen.ktvremote.ViewIds
import vn.garrifen.ktvremote.adapter.GenreListAdapter
import vn.garrifen.ktvremote.model.Language
import vn.garrifen.ktvremote.p.BundleEvent
import vn.garrifen.ktvremote.p.EventBus
import vn.garrifen.ktvremote.event.Command119Event
import java.util.Date

class MLanguageFragment : Fragment(), GenreListAdapter.GenreItemListener {

    private val tag = "LanguageFragment"

    private var languageAdapter: GenreListAdapter? = null
    private var requestTime: Long = 0
    /**
     * Stores the tapped Language under the key "language" and posts it on the EventBus with the
     * mSongsFragment id.
     */
    override fun onGenreClick(language: Language) {
        val bundle = Bundle().apply {
            putParcelable("language", language)
        }
        EventBus.post(BundleEvent(R.id.mSongsFragment, bundle))
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.m_fragment_language, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<RecyclerView>(ViewIds.rcv).apply {
            layoutManager = LinearLayoutManager(activity)
        }

        // Tied to the view's lifecycle and registered before initList sends the request, so
        // replies are handled only while this view exists.
        EventBus.observe(Command119Event::class.java).observe(viewLifecycleOwner) {
            parseLanguages(it.body)
        }

        initList()
    }

    private fun initList() {
        // context!! throws if the fragment is detached; here it runs from onViewCreated, when a
        // context is present.
        languageAdapter = GenreListAdapter(context!!).also {
            it.setListener(this)
        }

        requireView().findViewById<RecyclerView>(ViewIds.rcv).apply {
            adapter = languageAdapter
        }
        showLoading(true)

        // A newer request overwrites this stamp, so replies to older requests fail the check in
        // parseLanguages.
        requestTime = Date().time
        App.getInstance().sendSocketGetLanguage(requestTime)
    }

    private fun showLoading(loading: Boolean) {
        requireView().findViewById<ProgressBar>(ViewIds.prgLoading).visibility =
            if (loading) View.VISIBLE else View.GONE
    }

    private fun parseLanguages(response: String) {
        try {
            val languages = mutableListOf<Language>()
            // Response: [requestTime, status, ..., [[id, name], ...]]
            val root = JsonParser().parse(response)
            val dataArr = root.asJsonArray
            val reqTime = dataArr[0].asLong

            // Only the answer to the latest request with status 1 is used
            if (reqTime == requestTime) {
                val status = dataArr[1].asInt
                if (status == 1) {
                    // With requestTime 42, the reply [42, 1, x, [[1, "English"]]] is read at index
                    // 3 and adds Language(1, "English"); an item lacking a name throws, and the
                    // exception is logged.
                    val languageArr = dataArr[3].asJsonArray
                    languageArr.forEach {
                        val item = it.asJsonArray
                        val id = item[0].asInt
                        val name = item[1].asString
                        languages.add(Language(id, name))
                    }
                }
            }

            // An unmatched time or status still sends the empty list to the adapter.
            lifecycleScope.launch(Dispatchers.Main) {
                languageAdapter?.setGenres(languages)
            }

        } catch (e: Exception) {
            Log.e(tag, "----- result error", e)
        }
        showLoading(false)
    }
}
