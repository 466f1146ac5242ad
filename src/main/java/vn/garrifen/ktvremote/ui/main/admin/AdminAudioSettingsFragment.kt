/*
 * Drives the audio settings screen through remote command 69 in both directions. onResume asks for
 * the current values, and replies come back through an EventBus observer that is tied to the view
 * lifecycle and acts only while the fragment is resumed. A 10-item reply fills the switches and
 * text fields. A 3-item reply reports the outcome of a save. saveAudioSettings reads the form back
 * into a 9-item array whose order matches indices 1 to 9 of the 10-item reply.
 */
package vn.garrifen.ktvremote.ui.main.admin

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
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
import vn.garrifen.ktvremote.event.Command69Event
import vn.garrifen.ktvremote.p.EventBus
import vn.garrifen.ktvremote.p.RouteWithArgs

/**
 * Admin form for audio settings: command 69 with no body asks for the values on resume, and Save
 * sends them back with command 69. Replies arrive as Command69Event.
 */
class AdminAudioSettingsFragment : BaseAdminFragment(), View.OnClickListener {

    /**
     * Log tag used only when onAudioSettingReceived catches an exception.
     */
    private val tag = "AdminAudioSettingsFragment"

    private fun initState() {

    }

    private fun setupListeners() {
        activity?.let {
            // The observer is bound to viewLifecycleOwner, so it stops when the view is destroyed.
            // Events that arrive while resumed is false are dropped, not queued.
            EventBus.observe(Command69Event::class.java).observe(viewLifecycleOwner, Observer<Command69Event> {
                if (resumed) {
                    onAudioSettingReceived(it.body)
                }
            })
        }
        requireView().findViewById<RelativeLayout>(ViewIds.rlBack).setOnClickListener(this)
        requireView().findViewById<Button>(ViewIds.btnSave).setOnClickListener(this)
        // Shows the change-volume-time row only while slow stop is on.
        requireView().findViewById<SwitchButton>(ViewIds.swbSlowStop).setOnCheckedChangeListener { _, isChecked ->
            activity?.runOnUiThread {
                requireView().findViewById<LinearLayout>(ViewIds.llChangeVolumeTime).visibility = if (isChecked) View.VISIBLE else View.GONE
            }
        }
    }

    /**
     * @method onAudioSettingReceived: event bus receive.
     */
    private fun onAudioSettingReceived(body: String) {
        Log.d("SMCLog", "----- " + "onAdminAudioSetting body: " + body)
        try {
            // A body that is not a JSON array throws here, and the catch below only logs it, so
            // the form stays unchanged.
            val jsonArray = JsonParser().parse(body).asJsonArray

            Log.d("SMCLog", "----- " + "onAdminAudioSetting jsonArray: " + jsonArray.size())
            // 10 items: the current settings; 3 items: status, device reply and a message to show.
            if (jsonArray.size() == 10) {
                // Index 0 is not read. For example, [x,true,false,true,true,5,30,40,80,3] gives
                // HDMI on, score off, vocal on, slow stop on, step 5, startup 30, autoplay 40, max
                // 80 and change time 3.
                val hdmiOutput = jsonArray[1].asBoolean
                val jcbScore = jsonArray[2].asBoolean
                val jcbVocal = jsonArray[3].asBoolean
                val slowStop = jsonArray[4].asBoolean
                val volumeStep = jsonArray[5].asInt
                val startupVolume = jsonArray[6].asInt
                val autoplayVolume = jsonArray[7].asInt
                val maxVolume = jsonArray[8].asInt
                val volChangeTime = jsonArray[9].asInt

                requireView().findViewById<SwitchButton>(ViewIds.swbHdmiOutput).isChecked = hdmiOutput
                requireView().findViewById<SwitchButton>(ViewIds.swbScore).isChecked = jcbScore
                requireView().findViewById<SwitchButton>(ViewIds.swbVocalStartup).isChecked = jcbVocal
                requireView().findViewById<SwitchButton>(ViewIds.swbSlowStop).isChecked = slowStop
                requireView().findViewById<EditText>(ViewIds.edtChangeVolumeTime).setText(volChangeTime.toString())
                requireView().findViewById<EditText>(ViewIds.edtVolumeStep).setText(volumeStep.toString())
                requireView().findViewById<EditText>(ViewIds.edtStartupVolume).setText(startupVolume.toString())
                requireView().findViewById<EditText>(ViewIds.edtAutoplayVolume).setText(autoplayVolume.toString())
                requireView().findViewById<EditText>(ViewIds.edtMaxVolume).setText(maxVolume.toString())
            } else if (jsonArray.size() == 3) {
                // A 3-item reply is expected to be [status, device reply, message].
                val status = jsonArray[0].asInt
                val devRep = jsonArray[1].asInt

                // Only status 2 with device reply 0 copies the volume step into the app config.
                // The value is read from the text field as it stands now, not from the reply. If
                // the field is blank or not a number, toInt throws, and the toast below is
                // skipped.
                if (status == 2) {
                    if (devRep == 0) {
                        App.getInstance().appConfig.volumeStep = requireView().findViewById<EditText>(ViewIds.edtVolumeStep).text.toString().trim().toInt()
                    }
                }
                // Any other 3-item reply still shows its message.
                Toast.makeText(activity, jsonArray[2].asString, Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            Log.e(tag, "----- result error", e)
        }

    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // Going back posts a route event instead of popping the fragment stack.
            R.id.rlBack -> EventBus.post(RouteWithArgs("general"))
            R.id.btnSave -> saveAudioSettings()
        }
    }

    // set Express audio settings
    private fun saveAudioSettings() {
        val swbHdmiOutput = requireView().findViewById<SwitchButton>(ViewIds.swbHdmiOutput).isChecked
        val swbScore = requireView().findViewById<SwitchButton>(ViewIds.swbScore).isChecked
        val swbSlowStop = requireView().findViewById<SwitchButton>(ViewIds.swbSlowStop).isChecked
        val swbVocalStartup = requireView().findViewById<SwitchButton>(ViewIds.swbVocalStartup).isChecked
        // toIntOrNull and toLongOrNull return null for empty or non-numeric text. Gson's
        // JsonArray.add stores a null Number as JsonNull, so such a field is sent as null in its
        // slot.
        val volStep = requireView().findViewById<EditText>(ViewIds.edtVolumeStep).text.toString().toIntOrNull()
        val startupVol = requireView().findViewById<EditText>(ViewIds.edtStartupVolume).text.toString().toIntOrNull()
        val autoplayVol = requireView().findViewById<EditText>(ViewIds.edtAutoplayVolume).text.toString().toIntOrNull()
        val maxVol = requireView().findViewById<EditText>(ViewIds.edtMaxVolume).text.toString().toIntOrNull()
        val changeTime = requireView().findViewById<EditText>(ViewIds.edtChangeVolumeTime).text.toString().toLongOrNull()

        // The order here must match indices 1 to 9 of the 10-item reply handled in
        // onAudioSettingReceived. The array has 9 items because that reply's index 0 has no
        // counterpart.
        val jsonArray = JsonArray()
        jsonArray.add(swbHdmiOutput)
        jsonArray.add(swbScore)
        jsonArray.add(swbVocalStartup)
        jsonArray.add(swbSlowStop)
        jsonArray.add(volStep)
        jsonArray.add(startupVol)
        jsonArray.add(autoplayVol)
        jsonArray.add(maxVol)
        jsonArray.add(changeTime)

        // command 69: audio settings, sent with the new values as body
        App.getInstance().remoteClient?.enqueue(69, 0, Gson().toJson(jsonArray))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_admin_audio_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Listeners are attached before initState, and initState does nothing.
        setupListeners()
        initState()
    }

    /**
     * The request is sent on every resume. Its reply arrives after resumed is set, so the observer
     * handles it.
     */
    override fun onResume() {
        super.onResume()
        // command 69 without body: ask for the current audio settings
        App.getInstance().remoteClient?.enqueue(69)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
