/*
 * Shows and saves the remote side's record settings through command 91. Each onResume queues a
 * bare 91 request. While the fragment is resumed, parseRecordResponse handles the Command91Event
 * reply: a seven-element JSON array fills the form, and a three-element array reports the outcome
 * of a save. The save button packs the form into a six-element JSON array and sends it as 91 with
 * data. Listeners are attached in onViewCreated, which runs before onResume, so the observer is in
 * place before the first request goes out.
 */
package vn.garrifen.ktvremote.ui.main.admin

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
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
import vn.garrifen.ktvremote.ViewIds
import vn.garrifen.ktvremote.event.Command91Event
import vn.garrifen.ktvremote.p.EventBus
import vn.garrifen.ktvremote.event.ConfigUpdatedEvent
import vn.garrifen.ktvremote.p.RouteWithArgs

class AdminRecordSettingsFragment : BaseAdminFragment(), View.OnClickListener {
    private val logTag = "AdminRecordSettingsFragment"

    /**
     * A body that does not parse as a JSON array changes nothing, and neither does an array of any
     * other size; errors are logged under logTag.
     */
    private fun parseRecordResponse(body: String?) {
        Log.d("SMCLog", "----- onAdminRecord body: $body")
        try {
            val jsonArray = JsonParser().parse(body).asJsonArray
            Log.d("SMCLog", "----- onAdminRecord jsonArray: ${jsonArray.size()}")

            // 7 elements: current settings; 3 elements: result of a save request
            if (jsonArray.size() == 7) {
                // Element 0 is not read here. Elements 1 to 6 map in order to the same six
                // controls that btnSave reads, so a loaded form can be saved back unchanged.
                val enableRecord = jsonArray[1].asBoolean
                val isUseMediaRecorder = jsonArray[2].asBoolean
                val maxRecordFile = jsonArray[3].asInt.toString()
                val percentRecordVolume = jsonArray[4].asInt.toString()

                val isWriteUSB = jsonArray[5].asBoolean
                val isWriteSMS = jsonArray[6].asBoolean

                // All six values are parsed before any control is touched. A bad element, such as
                // text where asInt expects a number, throws to the catch and leaves the whole form
                // as it was.
                view!!.findViewById<SwitchButton>(ViewIds.swbEnableRecord).isChecked = enableRecord
                view!!.findViewById<SwitchButton>(ViewIds.swbEnableMediaRecorder).isChecked = isUseMediaRecorder
                view!!.findViewById<EditText>(ViewIds.edtMaxRecordFile).setText(maxRecordFile)
                view!!.findViewById<EditText>(ViewIds.edtPercentRecordVolume).setText(percentRecordVolume)

                view!!.findViewById<CheckBox>(ViewIds.cbUSB).isChecked = isWriteUSB
                view!!.findViewById<CheckBox>(ViewIds.cbSMS).isChecked = isWriteSMS
            } else if (jsonArray.size() == 3) {
                val status = jsonArray[0].asInt
                val code = jsonArray[1].asInt
                // Only status 2 with code 0 updates the local config, and then only enableRecord,
                // taken from the switch as it is now and not from the reply. The message toast is
                // shown whatever the status.
                if (status == 2 && code == 0) {
                    App.instance.appConfig.enableRecord = view!!.findViewById<SwitchButton>(ViewIds.swbEnableRecord).isChecked
                    EventBus.post(ConfigUpdatedEvent())
                }
                val message = jsonArray[2].asString
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            Log.e(logTag, "----- error: ", e)
        }
    }

    private fun setupListeners() {
        activity?.let {
            EventBus.observe(Command91Event::class.java).observe(viewLifecycleOwner, Observer<Command91Event> { event ->
                if (resumed) parseRecordResponse(event.body)
            })
        }

        view!!.findViewById<RelativeLayout>(ViewIds.rlBack).setOnClickListener(this)
        view!!.findViewById<Button>(ViewIds.btnSave).setOnClickListener(this)
    }

    override fun onResume() {
        super.onResume()
        // Request the current record settings
        val client = App.instance.remoteClient
        client?.enqueue(91)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.rlBack -> {
                EventBus.post(RouteWithArgs("general"))
            }

            R.id.btnSave -> {
                // The edit fields go out as unchecked strings, e.g.
                // [true,false,"10","80",true,false], while the settings reply carries them as
                // numbers.
                val req = JsonArray()
                req.add(view!!.findViewById<SwitchButton>(ViewIds.swbEnableRecord).isChecked)
                req.add(view!!.findViewById<SwitchButton>(ViewIds.swbEnableMediaRecorder).isChecked)
                req.add(view!!.findViewById<EditText>(ViewIds.edtMaxRecordFile).text.toString())
                req.add(view!!.findViewById<EditText>(ViewIds.edtPercentRecordVolume).text.toString())

                req.add(view!!.findViewById<CheckBox>(ViewIds.cbUSB).isChecked)
                req.add(view!!.findViewById<CheckBox>(ViewIds.cbSMS).isChecked)

                val client = App.instance.remoteClient
                val data = Gson().toJson(req)
                client?.enqueue(91, 0, data)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_admin_record_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupListeners()
    }
}
