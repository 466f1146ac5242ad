/*
 * Reads and saves the device's hotspot name, password and remote code. onResume sends the read
 * request, and the six-element reply fills the three fields and stores the two enabled flags. The
 * save button validates the fields and sends the flags and field values. A two-element reply then
 * reports success or failure in a toast. The flags have no controls on this screen, so a save
 * sends back whatever the last read returned.
 */
package vn.garrifen.ktvremote.ui.main.admin

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.lifecycle.Observer
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import vn.garrifen.ktvremote.App
import vn.garrifen.ktvremote.R
import vn.garrifen.ktvremote.ViewIds
import vn.garrifen.ktvremote.getString2
import vn.garrifen.ktvremote.event.Command86Event
import vn.garrifen.ktvremote.p.EventBus

/**
 * Admin screen for the hotspot settings. The current settings are read with command 86 and no
 * body, and saved with command 86 and a JSON array. Replies arrive on the Command86Event bus
 * channel.
 */
class AdminHotspotFragment : BaseAdminFragment(), View.OnClickListener {

    private val logTag = "AdminHotspotFragment"
    /**
     * Set only by a six-element reply and sent back unchanged on save. If no read reply has
     * arrived, both stay true.
     */
    private var hotspotEnabled = true
    private var remoteCodeEnabled = true

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_admin_hotspot, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        bindListeners()

        setupViews()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onClick(v: View?) {
        TODO("Not yet implemented")
    }

    private fun bindListeners() {
        activity?.let {
            EventBus.instance.observe(Command86Event::class.java)
                .observe(viewLifecycleOwner, Observer {
                    // The observer goes with this view, and replies are only handled while this
                    // fragment is resumed.
                    if (resumed) {
                        onAdminHotspot(it.body)
                    }
                })
        }

        (requireView().findViewById<Button>(ViewIds.btnSave))
            .setOnClickListener(View.OnClickListener {
                saveSettings()
            })
    }

    private fun setupViews() {

    }

    override fun onResume() {
        super.onResume()

        App.instance.remoteClient?.run {
            // Every resume reloads the settings, and the reply overwrites any unsaved edits in the
            // fields.
            this.enqueue(86)
        }
    }

    private fun onAdminHotspot(body: String) {
        // the body carries the hotspot password, so only its length is logged
        Log.d("SMCLog", "----- onAdminHotspot body length: ${body.length}")

        try { val jsonArray = JsonParser().parse(body).asJsonArray
            Log.d("SMCLog", "----- onAdminHotspot jsonArray: ${jsonArray.size()}")

            when {
                // Expected shape: [any, hotspotEnabled, remoteCodeEnabled, name, password,
                // remoteCode]. Element 0 is not read.
                jsonArray.size() == 6 -> {
                    hotspotEnabled = jsonArray[1].asBoolean
                    remoteCodeEnabled = jsonArray[2].asBoolean
                    val name = jsonArray[3].asString
                    val password = jsonArray[4].asString
                    // All values are read before any field is set. A non-numeric remote code
                    // throws and is caught, which leaves every field as it was, although both
                    // flags have already been updated.
                    val remoteCode = jsonArray[5].asInt

                    (requireView().findViewById<EditText>(ViewIds.edtName))
                        .setText(name)
                    (requireView().findViewById<EditText>(ViewIds.edtPassword))
                        .setText(password)
                    (requireView().findViewById<EditText>(ViewIds.edtRemoteCode))
                        .setText(remoteCode.toString())
                }
                // Expected shape: [any, result]. Only a result of 1 counts as success.
                jsonArray.size() == 2 -> {
                    val message = if (jsonArray[1].asInt == 1)
                        getString2(R.string.save_successfully)
                    else getString2(R.string.save_failed)
                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
                }
            }
        } catch (e: Exception) {
            Log.e(logTag, "----- error: ", e)
        }
    }

    /**
     * Only the first failing check shows a toast, and in that case nothing is sent. The name must
     * not be empty and the password needs at least 8 characters, so "abc1234" is rejected. The
     * remote code may be empty, but otherwise it needs 3 or more characters, so "12" is rejected
     * and "123" passes.
     */
    private fun saveSettings() {
        val name = (requireView().findViewById<EditText>(ViewIds.edtName))
            .text.toString()
        val password = (requireView().findViewById<EditText>(ViewIds.edtPassword))
            .text.toString()
        val remoteCode = (requireView().findViewById<EditText>(ViewIds.edtRemoteCode))
            .text.toString()
        if (name.isEmpty()) {
            Toast.makeText(
                context,
                getString2(R.string.error_name_is_empty),
                Toast.LENGTH_SHORT
            ).show()
        } else if (password.length < 8) {
            Toast.makeText(
                context,
                getString2(R.string.invalid_hotspot_password),
                Toast.LENGTH_SHORT
            ).show()
        } else if (remoteCode.isNotEmpty() && remoteCode.length < 3) {
            Toast.makeText(
                context,
                getString2(R.string.invalid_remote_code),
                Toast.LENGTH_SHORT
            ).show()
        } else {
            // The body order is [hotspotEnabled, remoteCodeEnabled, name, password, remoteCode].
            // The remote code is sent as text.
            val jsonArray = JsonArray()
            jsonArray.add(hotspotEnabled)
            jsonArray.add(remoteCodeEnabled)
            jsonArray.add((requireView().findViewById<EditText>(ViewIds.edtName))
                .text.toString())
            jsonArray.add((requireView().findViewById<EditText>(ViewIds.edtPassword))
                .text.toString())
            jsonArray.add((requireView().findViewById<EditText>(ViewIds.edtRemoteCode))
                .text.toString())
            App.instance.remoteClient?.run {
                this.enqueue(86, 0, Gson().toJson(jsonArray))
            }
        }
    }

}
