/*
 * Shows and edits the online music source switches on a remote device, and shows a live list of
 * domain ping times. On each resume it shows the progress bar, enqueues command 49 to fetch the
 * switch states, and starts a loop that enqueues command 87 every two seconds until pause cancels
 * it. Replies come back through the event bus as Command49Event and Command87Event, which fill the
 * switches and the ping list. Save sends the current switch states back as command 49. The back
 * and YouTube buttons post route events instead of navigating directly.
 */
package vn.garrifen.ktvremote.ui.main.admin

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonParser

import kotlinx.android.synthetic.main.fragment_admin_online_music.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import vn.garrifen.ktvremote.App
import vn.garrifen.ktvremote.R
import vn.garrifen.ktvremote.adapter.PingDomainAdapter
import vn.garrifen.ktvremote.event.Command49Event
import vn.garrifen.ktvremote.event.Command87Event
import vn.garrifen.ktvremote.p.EventBus
import vn.garrifen.ktvremote.p.RouteWithArgs
import vn.garrifen.ktvremote.model2.PingDomain

class AdminOnlineMusicFragment: BaseAdminFragment(), View.OnClickListener {

    /**
     * Created in setupRecyclerView, so it is null until the view exists and calls through it are
     * skipped until then.
     */
    private var adapter: PingDomainAdapter? = null
    /**
     * Reused buffer for the latest ping reply. It is cleared and refilled on each parse, then
     * handed to the adapter.
     */
    private val pingResults = ArrayList<PingDomain>()
    /**
     * Handle of the current ping loop. Each onResume replaces it with a new job and onPause
     * cancels it.
     */
    private var pingJob: Job? = null
    private val logTag = "javaClass"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return  inflater.inflate(R.layout.fragment_admin_online_music, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //listen event bus
        setupListeners()

        //setup recyclerview
        setupRecyclerView()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun setupListeners() {
        // The observers are tied to viewLifecycleOwner, so they stop when the view is destroyed
        // and are registered again on the next onViewCreated.
        activity?.let {
            // Events can still arrive while this fragment is paused. The resumed check drops
            // those events so they never touch views.
            EventBus.instance.observe(Command49Event::class.java).observe(viewLifecycleOwner, Observer { event ->
                if (resumed) {
                    parseOnlineMusicResponse(event.body)
                }
            })
            EventBus.instance.observe(Command87Event::class.java).observe(viewLifecycleOwner, Observer { event ->
                if (resumed) {
                    parsePingResults(event.body)
                }
            })
        }

        rlBack.setOnClickListener(this)
        btnSave.setOnClickListener(this)
        btnSettingsYoutube.setOnClickListener(this)
    }

    private fun setupRecyclerView() {
        rcv.layoutManager = LinearLayoutManager(activity)
        adapter = PingDomainAdapter()
        rcv.adapter = adapter // Set the adapter
    }

    private fun startPing() {
        // Runs on the main thread, but delay suspends instead of blocking, so the UI stays
        // responsive. With no remote client the enqueue is skipped but the loop keeps ticking
        // every 2000 ms.
        pingJob = GlobalScope.launch(Dispatchers.Main) {
            while (isActive) {
                try {
                    App.getInstance().remoteClient?.enqueue(87)
                    delay(2000)
                } catch (e: Exception) {
                }
            }
        }
    }

    private fun stopPing() {
        // Cancelling makes isActive false, so the loop ends at its next check.
        pingJob?.cancel()
    }

    override fun onPause() {
        super.onPause()
        stopPing()
    }

    override fun onResume() {
        super.onResume()

        // Stays visible until the first ping reply arrives, because parsePingResults hides it and
        // the command 49 reply does not.
        prgLoading.visibility = View.VISIBLE

        App.getInstance().remoteClient?.enqueue(49)

        startPing()
    }

    private fun parseOnlineMusicResponse(content: String) {
        Log.d("SMCLog", "----- onAdminOnlineMusic body: $content")
        try {
            val jsonArray = JsonParser().parse(content).asJsonArray

            // A 4-element reply is [?, youtube, soundcloud, mixcloud], and index 0 is not read. A
            // 3-element reply carries a message at index 2. Any other size is ignored.
            if (jsonArray.size() == 4) {
                // All three values are read before any switch is set, so a non-boolean element
                // throws into the catch below and leaves every switch untouched.
                val enableYoutube: Boolean = jsonArray[1].asBoolean
                val enableSoundCloud: Boolean = jsonArray[2].asBoolean
                val enableMixCloud: Boolean = jsonArray[3].asBoolean
                sbEnableYoutube.isChecked = enableYoutube
                sbSoundCloud.isChecked = enableSoundCloud
                sbMixCloud.isChecked = enableMixCloud
            } else if (jsonArray.size() == 3) {
                val message: String = jsonArray[2].asString
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            Log.e(logTag, "----- error: ", e)
        }
    }

    private fun parsePingResults(content: String) {
        Log.d("SMCLog", "----- onAdminPingAllDomain body: $content")
        try {
            val jsonArray = JsonParser().parse(content).asJsonArray
            // Cleared before the loop, so each reply replaces the previous list instead of adding
            // to it.
            pingResults.clear()
            prgLoading.visibility = View.GONE
            jsonArray.forEach { domainResultArray ->
                val entry = domainResultArray.asJsonArray
                // Entries that do not have exactly two elements are skipped. For example,
                // [["a.com","35"],["b.com"]] gives one row: a.com with time "35".
                if (entry.size() == 2) {
                    val domain = entry[0].asString
                    val time = entry[1].asString
                    pingResults.add(PingDomain(domain, time))
                }
            }

            // Not reached if any entry throws, for example a non-array element, so the adapter is
            // not updated for that reply.
            adapter?.setItems(pingResults)
        } catch (e: Exception) {
            Log.e(logTag, "----- error: ", e)
        }
    }

    private fun saveOnlineMusicSettings() {
        // Sends three values, [youtube, soundcloud, mixcloud], without the leading element that
        // the reply carries. With all switches on, the body is "[true,true,true]".
        val jsonArray = JsonArray()
        jsonArray.add(sbEnableYoutube.isChecked)
        jsonArray.add(sbSoundCloud.isChecked)
        jsonArray.add(sbMixCloud.isChecked)
        App.getInstance().remoteClient?.enqueue(49, 0, Gson().toJson(jsonArray))
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.rlBack -> {
                // Navigation goes through the event bus, and this fragment does not replace
                // itself.
                EventBus.instance.post(RouteWithArgs("general"))
            }

            R.id.btnSave -> {
                saveOnlineMusicSettings()
            }

            R.id.btnSettingsYoutube -> {
                EventBus.instance.post(RouteWithArgs("youtube"))
            }
        }
    }
}
