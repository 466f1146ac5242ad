/*
 * Shows and edits the YouTube settings held by the connected device, using the app's remote
 * client. On resume it queues command 88 to ask for the current settings. The reply arrives as a
 * Command88Event, and applyYoutubeConfig spreads it over the quality buttons, the cache switch,
 * the seek bars and the labels. Quality taps change only the selectedOutput and
 * selectedCacheQuality fields and the highlighted button, and seek bar moves change only their
 * labels. Nothing is sent until Save, when saveSettings reads those fields and widgets back into a
 * JSON array and queues it as command 88.
 */
package vn.garrifen.ktvremote.ui.main.admin

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.Observer
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import com.kyleduo.switchbutton.SwitchButton
import vn.garrifen.ktvremote.App
import vn.garrifen.ktvremote.R
import vn.garrifen.ktvremote.ViewIds
import vn.garrifen.ktvremote.event.Command88Event
import vn.garrifen.ktvremote.p.EventBus
import vn.garrifen.ktvremote.p.RouteWithArgs
import vn.garrifen.ktvremote.getString2

class AdminYoutubeFragment : BaseAdminFragment(), View.OnClickListener {

    private val tag = "AdminYoutubeFragment"

    /**
     * Tag string of the chosen output quality button. It stays empty until a reply or a tap sets
     * it, and it is sent as is on save.
     */
    private var selectedOutput = ""
    /**
     * Tag string of the chosen cache quality button. It is filled by a reply or a tap and read by
     * saveSettings.
     */
    private var selectedCacheQuality = ""

    /**
     * Seek bar progress is an index into this list. Progress 3 stands for 15 songs, and a song
     * count read from the device maps back to an index as value / 5.
     */
    val mixHddValues: ArrayList<Int> = arrayListOf(0,5,10,15,20,25,30,35,40,45,50)
    /**
     * The max-cache seek bar progress is an index into this list, so progress 4 stands for 500 GB.
     */
    val maxCacheValues: ArrayList<Int> = arrayListOf(100,200,300,400,500,600,700,800,900,1000)

    /**
     * A quality value equal to this string hides the 720, 1080 and 4K buttons in
     * applyYoutubeConfig.
     */
    private val qualityLockCodes = "Hi3719CV100"

    /**
     * Parses a reply body as a JSON array and acts on its size alone. Nine entries carry the full
     * settings, three carry a message at index 2, and any other size is ignored. A body that is
     * not an array, or an entry of the wrong type, throws inside the try and is only logged, so
     * the screen keeps what it already showed.
     */
    private fun applyYoutubeConfig(body: String) {
        Log.d("SMCLog", "----- onAdminYoutubeConfig body: $body")
        try {
            val jsonArray = JsonParser().parse(body).asJsonArray
            Log.d("SMCLog", "----- onAdminYoutubeConfig jsonArray: ${jsonArray.size()}")

            // Index 0 is not read. Indices 1 to 8 are read in a different order from the
            // five-entry array that saveSettings sends.
            if (jsonArray.size() == 9) { //OK
                val quality = jsonArray[1].asString
                val outputQuality = jsonArray[2].asString
                val enableCache = jsonArray[3].asBoolean
                // Stored before highlighting, so a save made without touching the cache buttons
                // sends back the value the device reported.
                this.selectedCacheQuality = jsonArray[4].asString
                val maxMixtSong = jsonArray[5].asInt
                val maxMixStorage = jsonArray[6].asInt
                val usedSpace = jsonArray[7].asString
                val cacheSize = jsonArray[8].asString

                setOutputQuality(outputQuality)
                requireView().findViewById<SwitchButton>(ViewIds.swbEnableCache).isChecked = enableCache


                highlightCacheQuality(selectedCacheQuality)

                // Example: 25 songs gives progress 5, and mixHddValues[5] turns that back into 25
                // on save.
                requireView().findViewById<SeekBar>(ViewIds.seekBarMixHdd).progress = maxMixtSong / 5
                requireView().findViewById<TextView>(ViewIds.tvValueMaxMixHdd).text = "$maxMixtSong ${getString2(R.string.song)}"

                // maxCacheValues starts at 100, so index 0 stands for 100 GB
                requireView().findViewById<SeekBar>(ViewIds.seekBarMaxCache).progress = maxMixStorage / 100 - 1
                // Example: 300 GB gives progress 300 / 100 - 1 = 2, and maxCacheValues[2] is 300
                // again.
                requireView().findViewById<TextView>(ViewIds.tvValueMaxCache).text = "$maxMixStorage GB"

                // Used space and cache size are shown exactly as the device formats them, with no
                // parsing.
                requireView().findViewById<TextView>(ViewIds.tvUsedCacheSpace).text = usedSpace
                requireView().findViewById<TextView>(ViewIds.tvCacheSize).text = cacheSize


                // The buttons are made INVISIBLE, not GONE, so the rows keep their layout. Only
                // the SD buttons stay usable, and nothing in this fragment shows the others again.
                if (listOf(qualityLockCodes).contains(quality)) {
                    //Hide
                    requireView().findViewById<Button>(ViewIds.btnCacheQuality1080).visibility = View.INVISIBLE
                    requireView().findViewById<Button>(ViewIds.btnCacheQuality720).visibility = View.INVISIBLE
                    requireView().findViewById<Button>(ViewIds.btnCacheQuality4k).visibility = View.INVISIBLE
                    requireView().findViewById<Button>(ViewIds.btnOutput720).visibility = View.INVISIBLE
                    requireView().findViewById<Button>(ViewIds.btnOutput1080).visibility = View.INVISIBLE
                    requireView().findViewById<Button>(ViewIds.btnOutput4k).visibility = View.INVISIBLE
                }
            } else if (jsonArray.size() == 3) { //Message
                // A three-entry reply is shown to the user as a short toast and changes no
                // settings on screen.
                val message = jsonArray[2].asString
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            Log.e(tag, "----- error: ", e)
        }
    }

    /**
     * Tap path for cache quality: it records the choice for saveSettings and then moves the
     * highlight.
     */
    private fun setCacheQuality(cacheQuality: String){
        this.selectedCacheQuality = cacheQuality
        highlightCacheQuality(cacheQuality)
    }

    /**
     * Clears all four cache buttons, then selects the one whose tag equals the value, ignoring
     * case. A value that matches no tag, such as the empty string before the first reply, leaves
     * no button selected.
     */
    private fun highlightCacheQuality(cacheQuality: String) {
        this.clearCacheSelection()
        val cacheQualities = listOf<Button>(
            requireView().findViewById(ViewIds.btnCacheQualitySD),
            requireView().findViewById(ViewIds.btnCacheQuality720),
            requireView().findViewById(ViewIds.btnCacheQuality1080),
            requireView().findViewById(ViewIds.btnCacheQuality4k)
        )
        cacheQualities.forEach {
            if (it.tag.toString().equals(cacheQuality, true)) {
                it.isSelected = true
            }
        }
    }

    /**
     * Tap and reply path for output quality: it records the value for saveSettings and moves the
     * highlight.
     */
    private fun setOutputQuality(outputQuality: String){
        this.selectedOutput = outputQuality
        highlightOutputQuality(outputQuality)
    }

    /**
     * Uses the same case-insensitive tag matching as highlightCacheQuality, over the four output
     * buttons.
     */
    private fun highlightOutputQuality(outputQuality: String) {
        this.clearOutputSelection()
        val outputQualities = listOf<Button>(
            requireView().findViewById(ViewIds.btnOutputSD),
            requireView().findViewById(ViewIds.btnOutput720),
            requireView().findViewById(ViewIds.btnOutput1080),
            requireView().findViewById(ViewIds.btnOutput4k)
        )
        outputQualities.forEach {
            if (it.tag.toString().equals(outputQuality, true)) {
                it.isSelected = true
            }
        }
    }

    /**
     * Builds a five-entry payload in a fixed order: output quality, cache switch, cache quality,
     * song count and cache size in GB. The seek bars supply indices, so progress 2 on both bars
     * sends 10 songs and 300 GB. If there is no remote client, the save is dropped without notice.
     */
    private fun saveSettings() {
        val jsonArray = JsonArray()
        jsonArray.add(this.selectedOutput) //0
        jsonArray.add((requireView().findViewById<SwitchButton>(ViewIds.swbEnableCache)).isChecked) //1
        jsonArray.add(this.selectedCacheQuality) //2
        jsonArray.add(mixHddValues[requireView().findViewById<SeekBar>(ViewIds.seekBarMixHdd).progress]) //3
        jsonArray.add(maxCacheValues[requireView().findViewById<SeekBar>(ViewIds.seekBarMaxCache).progress]) //4

        val client = App.instance.remoteClient
        if (client != null) {
            val message = Gson().toJson(jsonArray)
            // 88 is the command id of the YouTube config
            client.enqueue(88, 0, message)
        }
    }

    /**
     * Resets the selected state used as the highlight. It runs before each new selection, so at
     * most one cache button stays selected.
     */
    private fun clearCacheSelection(){
        val cacheQualities = listOf<Button>(
            requireView().findViewById(ViewIds.btnCacheQualitySD),
            requireView().findViewById(ViewIds.btnCacheQuality720),
            requireView().findViewById(ViewIds.btnCacheQuality1080),
            requireView().findViewById(ViewIds.btnCacheQuality4k)
        )
        cacheQualities.forEach {
            it.isSelected = false
        }
    }

    /**
     * Same reset as clearCacheSelection, applied to the output buttons.
     */
    private fun clearOutputSelection(){
        val outputQualities = listOf<Button>(
            requireView().findViewById(ViewIds.btnOutputSD),
            requireView().findViewById(ViewIds.btnOutput720),
            requireView().findViewById(ViewIds.btnOutput1080),
            requireView().findViewById(ViewIds.btnOutput4k)
        )
        outputQualities.forEach {
            it.isSelected = false
        }
    }

    /**
     * Asks the device for its settings every time the fragment comes to the front. super.onResume
     * has already set resumed, so the Command88Event observer will apply the answer.
     */
    override fun onResume() {
        super.onResume()
        val client = App.instance.remoteClient
        if (client != null){
            client.enqueue(88)
        }
    }

    /**
     * Dispatches by view id. Each quality button passes its own tag, so every button's tag must be
     * the exact value the device uses for that quality.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.rlBack -> {
                // Posts the same route key that FragAdminGeneral uses for its Online tile.
                EventBus.instance.post(RouteWithArgs("online music"))
            }
            R.id.btnSave -> {
                 saveSettings()
            }
            R.id.btnOutputSD, R.id.btnOutput720, R.id.btnOutput1080, R.id.btnOutput4k -> {
                setOutputQuality(view.tag.toString())
            }
            R.id.btnCacheQualitySD, R.id.btnCacheQuality720, R.id.btnCacheQuality1080, R.id.btnCacheQuality4k -> {
                setCacheQuality(view.tag.toString())
            }
            else -> {

            }
        }
    }

    /**
     * The bus observer is bound to the view's lifecycle, so it goes with this view.
     */
    private fun setupListeners() {
        // Subscribes only while attached to an activity. Replies that arrive while the fragment is
        // paused are dropped, and the next onResume asks again.
        this.activity?.let {
            EventBus.instance
                .observe(Command88Event::class.java)
                .observe(viewLifecycleOwner, Observer { e ->
                    if (this.resumed) {
                        applyYoutubeConfig(e.body)
                    }
                })
        }

        // Every button and the back row share this fragment as their click listener, and onClick
        // sorts them by id.
        this.requireView().let {
            it.findViewById<RelativeLayout>(ViewIds.rlBack).setOnClickListener(this)
            it.findViewById<Button>(ViewIds.btnSave).setOnClickListener(this)
            it.findViewById<Button>(ViewIds.btnCacheQualitySD).setOnClickListener(this)
            it.findViewById<Button>(ViewIds.btnCacheQuality720).setOnClickListener(this)
            it.findViewById<Button>(ViewIds.btnCacheQuality1080).setOnClickListener(this)
            it.findViewById<Button>(ViewIds.btnCacheQuality4k).setOnClickListener(this)
            it.findViewById<Button>(ViewIds.btnOutputSD).setOnClickListener(this)
            it.findViewById<Button>(ViewIds.btnOutput720).setOnClickListener(this)
            it.findViewById<Button>(ViewIds.btnOutput1080).setOnClickListener(this)
            it.findViewById<Button>(ViewIds.btnOutput4k).setOnClickListener(this)
            it.findViewById<Button>(ViewIds.btnRemoveCache).setOnClickListener(this)

            it.findViewById<SeekBar>(ViewIds.seekBarMixHdd)
                .setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener {
                    // Runs both for user drags and for the progress set in applyYoutubeConfig, so
                    // the label always follows the bar. The progress indexes mixHddValues
                    // directly.
                    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                        requireView().findViewById<TextView>(ViewIds.tvValueMaxMixHdd).text = "${mixHddValues[progress]} ${getString2(R.string.song)}"
                    }

                    override fun onStartTrackingTouch(seekBar: SeekBar?) {
                    }

                    override fun onStopTrackingTouch(seekBar: SeekBar?) {
                    }
                })

            it.findViewById<SeekBar>(ViewIds.seekBarMaxCache)
                .setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener {
                    // Same label update for the cache bar, where the progress indexes
                    // maxCacheValues.
                    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                        requireView().findViewById<TextView>(ViewIds.tvValueMaxCache).text = "${maxCacheValues[progress]} GB"
                    }

                    override fun onStartTrackingTouch(seekBar: SeekBar?) {
                    }

                    override fun onStopTrackingTouch(seekBar: SeekBar?) {
                    }
                })
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_admin_youtube, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Called here and not in onCreateView, because every listener setup step looks views up
        // through requireView.
        setupListeners()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
