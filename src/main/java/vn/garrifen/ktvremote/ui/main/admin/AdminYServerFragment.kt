/*
 * Shows the domains the remote side reports, with a ping value for each, and lets the user send a
 * domain typed into a text field. Requests and the domain both go out through the remote client
 * under command 96. onViewCreated wires the event-bus observer, the click listeners and the list.
 * onResume shows a spinner, sends one request and starts a loop that repeats it every second until
 * onPause cancels it. Replies arrive as Command96Event and are parsed only while the fragment is
 * resumed: status 1 refills the list and hides the spinner, and status 2 shows a toast.
 */
package vn.garrifen.ktvremote.ui.main.admin

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.JsonParser

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import vn.garrifen.ktvremote.App
import vn.garrifen.ktvremote.R
import vn.garrifen.ktvremote.adapter.PingDomainAdapter
import vn.garrifen.ktvremote.event.Command96Event
import vn.garrifen.ktvremote.p.EventBus
import vn.garrifen.ktvremote.p.RouteWithArgs
import vn.garrifen.ktvremote.model2.PingDomain

class AdminYServerFragment : BaseAdminFragment(), View.OnClickListener {
    private val tag = AdminYServerFragment::class.java.name
    /**
     * Reused for every reply; it is cleared and refilled in parseResponse, then handed to the
     * adapter.
     */
    private var pingResults = mutableListOf<PingDomain>()
    private var adapter: PingDomainAdapter? = null
    /**
     * Handle to the polling loop; startPing cancels any previous one before launching, so this
     * fragment never leaves two loops running.
     */
    private var pingJob: Job? = null

    // Response is a JSON array: [status, ..., payload]; status 1 carries a list of
    // [domain, ping] pairs, status 2 carries a message to show
    private fun parseResponse(body: String){
        Log.d("SMCLog", "----- onAdminYServer body: $body")
        try{
            val jsonArray = JsonParser().parse(body).asJsonArray
            Log.d("SMCLog", "----- onAdminYServer jsonArray: ${jsonArray.size()}")
            // Replies with fewer than three elements are ignored because both statuses read
            // element 2. For example, [1, x, [["a","20"]]] yields one PingDomain("a","20").
            if(jsonArray.size() >= 3){
                val status = jsonArray[0].asInt
                if(status == 1){
                    // Clearing first makes each reply replace the list rather than append to it.
                    pingResults.clear()
                    val loadingProgressBar = requireView().findViewById<ProgressBar>(R.id.prgLoading)
                    loadingProgressBar.visibility = View.GONE
                    val pingDomainArray = jsonArray[2].asJsonArray
                    for (i in pingDomainArray) {
                        val pingDomainItems = i.asJsonArray
                        // Inner entries that do not have exactly two elements are skipped without
                        // error.
                        if(pingDomainItems.size() == 2){
                            val domain = pingDomainItems[0].asString
                            val ping = pingDomainItems[1].asString
                            Log.d("SMCLog", "----- domain: $domain - ping: $ping")
                            pingResults.add(PingDomain(domain, ping))
                        }
                    }
                    adapter?.setItems(pingResults)
                } else if(status == 2){
                    val message = jsonArray[2].asString
                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
                }
            }
        }catch (e: Exception){
            Log.e(tag ?: "SMCLog", "----- error: ", e)
        }
    }

    private fun bindListeners(){
        activity?.let {
            // Responses that arrive while this screen is not resumed are ignored.
            EventBus.instance.observe(Command96Event::class.java).observe(viewLifecycleOwner, Observer<Command96Event> { event ->
                if(isResumed){
                    parseResponse(event.body)
                }
            })
        }
        requireView().findViewById<RelativeLayout>(R.id.rlBack).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnSave).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnRemoveManual).setOnClickListener(this)
    }

    private fun sendIp(){
        val edtDomain = requireView().findViewById<EditText>(R.id.edtIp1)
        val domain = edtDomain.text.toString()
        // The field text is sent unchanged, even when it is empty.
        App.getInstance().remoteClient?.enqueue(96, 0, domain)
    }

    private fun setupRecyclerView(){
        requireView().findViewById<RecyclerView>(R.id.rcv).layoutManager = LinearLayoutManager(activity)
        adapter = PingDomainAdapter()
        requireView().findViewById<RecyclerView>(R.id.rcv).adapter = adapter
    }

    // Re-requests the server list every second while the screen is shown
    private fun startPing() {
        pingJob?.cancel()
        // The loop runs on the main thread, and delay suspends rather than blocks. The job is not
        // tied to the lifecycle, so only stopPing ends it.
        pingJob = GlobalScope.launch(Dispatchers.Main) {
            while (isActive) {
                // When the job is cancelled during delay, the cancellation exception is caught
                // here, but isActive is then false, so the loop still exits.
                try {
                    App.getInstance().remoteClient?.enqueue(96)
                    delay(1000)
                } catch (e: Exception) {
                }
            }
        }
    }

    private fun stopPing() {
        pingJob?.cancel()
    }

    override fun onPause() {
        super.onPause()
        stopPing()
    }

    override fun onResume() {
        super.onResume()
        // The spinner stays visible until a status-1 reply hides it. Because the loop sends before
        // its first delay, two requests go out at once here.
        val loadingProgressBar = requireView().findViewById<ProgressBar>(R.id.prgLoading)
        loadingProgressBar.visibility = View.VISIBLE
        App.getInstance().remoteClient?.enqueue(96)
        startPing()
    }

    override fun onClick(v: View?) {
        when(v?.id){
            R.id.rlBack-> {
                EventBus.instance.post(RouteWithArgs("general"))
            }
            R.id.btnSave->{
                sendIp()
            }
            R.id.btnRemoveManual->{
                val edtDomain = requireView().findViewById<EditText>(R.id.edtIp1)
                // Only clears the field; nothing is sent until Save is pressed.
                edtDomain.setText("")
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_admin_yserver, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // bindListeners needs requireView and viewLifecycleOwner, which are valid only once the
        // view exists, as they are here.
        bindListeners()
        setupRecyclerView()
    }
}
