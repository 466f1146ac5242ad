/*
 * Shows status messages for an update run on the remote side and lets the user finish it. Once the
 * view exists, each Command61Event from the event bus is parsed and its status field is shown in
 * the message view. Pressing the finish button queues command 61 with commandArg on the remote
 * client and posts an event naming the admin screen.
 */
package vn.garrifen.ktvremote.ui.main

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import kotlinx.android.synthetic.main.fragment_update_db.*
import vn.garrifen.ktvremote.App
import vn.garrifen.ktvremote.R
import vn.garrifen.ktvremote.event.Command61Event
import vn.garrifen.ktvremote.p.BundleEvent
import vn.garrifen.ktvremote.p.EventBus

@Suppress("DEPRECATION")
class UpdateDbSoftwareFragment : Fragment(), View.OnClickListener {

    private val logTag = "javaClass"

    /**
     * Argument sent with command 61 when the finish button is pressed.
     */
    private val commandArg = "3"

    private fun showStatusMessage(body: String) {
        android.util.Log.d("SMCLog", "----- " +"onAdminUpdateSoftware body: $body")
        try {
            // Three '|'-separated fields: the first two must be numbers, the last one is shown
            val data = body.split("|")
            // A body with any other field count is ignored without logging, and the previous text
            // stays.
            if (data.size == 3) {
                // For "10|4|Copying" the view shows "Copying". For "a|4|Copying" toInt throws, so
                // nothing is shown and the error is only logged.
                val total_files = data[0].toInt()
                val download_pos = data[1].toInt()
                val status = data[2]
                tvMessage.text = status
            }
        } catch (e: Exception) {
            Log.e(logTag, "----- " + "error: ", e)
        }
    }

    private fun setupListeners() {
        // Observation is tied to the fragment view's lifecycle, so it ends with the view.
        EventBus.instance.observe(Command61Event::class.java)
            .observe(viewLifecycleOwner, Observer {
                showStatusMessage(it.body)
            })
        btnFinish.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v) {
            btnFinish -> {
                // The safe call skips the command when no remote client is set, but the
                // admin-screen event is posted either way.
                App.instance.remoteClient?.enqueue(61, 0, commandArg)
                EventBus.instance.post(BundleEvent(R.id.adminFragment))
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_update_db, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupListeners()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
