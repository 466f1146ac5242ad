/*
 * Edits the announcement settings held by the remote side: an announcement on/off flag, its text,
 * and a flag for showing the WiFi password. Each onResume requests the current values with command
 * 71. Non-empty Command71Event replies then fill the two switches and the text field, or show a
 * toast for a three-element reply. Save packs the three controls into a JSON array and sends it as
 * command 71's payload. onPause posts an empty Command71Event, which the observer's isNotEmpty
 * check skips.
 */
package vn.garrifen.ktvremote.ui.main.admin

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.lifecycle.Observer
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import com.kyleduo.switchbutton.SwitchButton
import vn.garrifen.ktvremote.App
import vn.garrifen.ktvremote.R
import vn.garrifen.ktvremote.event.Command71Event
import vn.garrifen.ktvremote.p.EventBus
import vn.garrifen.ktvremote.p.RouteWithArgs

/**
 * One onClick handles both the back layout and the Save button.
 */
class AdminWelcomeTextFragment : BaseAdminFragment(), View.OnClickListener {
    private val logTag = "AdminWelcomeTextFragment"

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_admin_welcome_text, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs after super.onViewCreated, so requireView returns the view just inflated.
        setupListeners()
    }

    // Setup listeners
    private fun setupListeners() {
        // Subscribe announcement setting response
        activity?.let {
            EventBus.instance.observe(Command71Event::class.java).observe(
                viewLifecycleOwner,
                Observer { event ->
                    if (isResumed && event.body.isNotEmpty()) {
                        // Empty bodies, such as the one this fragment posts in onPause, are
                        // skipped. Replies arriving while the fragment is not resumed are also
                        // dropped.
                        parseAnnouncementResponse(event.body)
                    }
                })
        }

        // Buttons
        requireView().findViewById<RelativeLayout>(R.id.rlBack).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnSave).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // Back routes to "general" without sending the current control values.
            R.id.rlBack -> EventBus.instance.post(RouteWithArgs("general"))
            R.id.btnSave -> saveSettings()
        }
    }

    // Save announcement settings
    private fun saveSettings() {
        // Payload order is show-announcement flag, text, then show-WiFi-password flag, e.g.
        // [true,"Welcome",false]. A four-element reply carries these same three values at indexes
        // 1 to 3.
        val arr = JsonArray()
        arr.add(requireView().findViewById<SwitchButton>(R.id.swbShowAnnouncement).isChecked)
        arr.add(requireView().findViewById<EditText>(R.id.edtEnterText).text.toString())
        arr.add(requireView().findViewById<SwitchButton>(R.id.swbShowWifiPassword).isChecked)

        App.instance.remoteClient?.enqueue(
            71,
            0,
            Gson().toJson(arr)
        )
    }

    // Parse announcement setting response json array
    private fun parseAnnouncementResponse(response: String) {
        Log.d("SMCLog", "----- onAdminAnnouncement body: $response")

        try {
            val jsonArray = JsonParser().parse(response).asJsonArray

            Log.d("SMCLog", "----- onAdminAnnouncement jsonArray: ${jsonArray.size()}")
            // In a four-element reply, index 0 is unread and the rest fill the controls. In a
            // three-element reply, index 2 is a message shown as a toast. Other sizes change
            // nothing, and wrong element types throw into the catch.
            if (jsonArray.size() == 4) {
                val showAnnouncementBool = jsonArray[1].asBoolean
                val enterTextString = jsonArray[2].asString
                val showWiFiPasswordBool = jsonArray[3].asBoolean

                requireView().findViewById<SwitchButton>(R.id.swbShowAnnouncement).isChecked =
                    showAnnouncementBool
                requireView().findViewById<EditText>(R.id.edtEnterText).setText(enterTextString)
                requireView().findViewById<SwitchButton>(R.id.swbShowWifiPassword).isChecked =
                    showWiFiPasswordBool
            } else if (jsonArray.size() == 3) {
                val message = jsonArray[2].asString
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            Log.e(logTag, "----- error: ", e)
        }
    }

    override fun onPause() {
        super.onPause()
        // The empty body updates no controls because the observer skips empty events.
        EventBus.instance.post(Command71Event(""))
    }

    override fun onResume() {
        super.onResume()
        // Command 71 without a payload requests the current settings. It is sent each time the
        // fragment resumes, so the controls are refilled on every return.
        App.instance.remoteClient?.enqueue(71)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
