/*
 * Lets an admin pick song languages and a file count, then asks the device to clean the HDD and
 * follows its progress. onResume sends a status request, and the two-element reply fills the HDD
 * status text and rebuilds the language checklist. Checklist callbacks keep selectedLanguages
 * current, and the clean button sends the slider's count, capped by those languages' song total,
 * together with their records. Progress replies of three or more elements switch the progress bar
 * and buttons. When a run ends, the screen resets and asks for status again. dataLoaded blocks
 * cleaning until some reply has been parsed.
 */
package vn.garrifen.ktvremote.ui.main.admin

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import vn.garrifen.ktvremote.App
import vn.garrifen.ktvremote.R
import vn.garrifen.ktvremote.ViewIds
import vn.garrifen.ktvremote.getString2
import vn.garrifen.ktvremote.adapter.CheckListAdapter
import vn.garrifen.ktvremote.model2.LanguageCountSong
import vn.garrifen.ktvremote.event.Command94Event
import vn.garrifen.ktvremote.p.EventBus

/**
 * Admin screen for clearing songs off the HDD. Every request goes out as command 94 with a JSON
 * array whose first element is one of the request codes below. Replies arrive on the Command94Event
 * bus channel.
 */
class AdminCleanUpHddFragment : BaseAdminFragment(), View.OnClickListener, CheckListAdapter.CheckListener {

    private val logTag = "javaClass"

    /**
     * Each request body starts with one of these codes. Progress replies carry the same code as
     * their first element, which is how a clean reply is told apart from a cancel reply.
     */
    private val requestStatusCode = 1
    private val requestCleanCode = 2
    private val requestCancelCode = 3

    private var languageAdapter: CheckListAdapter? = null
    /**
     * This list is the single record of checked languages. startClean reads it, and it is cleared
     * on reset and on every status reply.
     */
    private val selectedLanguages = arrayListOf<LanguageCountSong>()
    /**
     * Any reply that parses as a JSON array sets this to true, whatever its size, and
     * resetCleanState sets it back to false.
     */
    private var dataLoaded = false

    /**
     * The slider position indexes this list, so progress 0 means 100 files and progress 9 means
     * 1000. The slider's range must stay within 0..9 for these lookups.
     */
    val fileCountOptions = arrayListOf(
        100, 200, 300, 400, 500, 600, 700, 800, 900, 1000
    )

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_admin_clean_up_hdd, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (requireView().findViewById<SeekBar>(ViewIds.seekBarNumberOfFile))
            .setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                // For example, progress 3 shows "400" followed by the localized song word.
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    (requireView().findViewById<TextView>(ViewIds.tvValueNumberOfFile))
                        .text = "${fileCountOptions[progress]} ${getString2(R.string.song)}"
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit

                override fun onStopTrackingTouch(seekBar: SeekBar?) = Unit
            })

        (requireView().findViewById<RecyclerView>(ViewIds.rcvLanguage))
            .layoutManager = GridLayoutManager(activity, 2)
        ((requireView().findViewById<RecyclerView>(ViewIds.rcvLanguage))
            .itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false

        bindListeners()
        // The slider listener is set first so that moving progress to 1 here fires
        // onProgressChanged and writes the initial label of 200.
        resetCleanState()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun bindListeners() {
        activity?.let {
            // The observer is tied to viewLifecycleOwner, so it is dropped with the view and
            // registered again each time a view is created.
            EventBus.instance.observe(Command94Event::class.java)
                .observe(viewLifecycleOwner, Observer {
                    // Bodies that arrive while this fragment is not resumed are dropped.
                    if (resumed) {
                        onAdminCleanHdd(it.body)
                    }
                })
        }

        (requireView().findViewById<Button>(ViewIds.btnCleanUpHdd))
            .setOnClickListener(this)
        (requireView().findViewById<Button>(ViewIds.btnCancel))
            .setOnClickListener(this)
    }

    override fun onResume() {
        super.onResume()

        // Every resume asks again for status. The reply is handled by the two-element branch of
        // onAdminCleanHdd. If there is no remote client, nothing is sent and the loading overlay
        // stays visible.
        val jsonArray = JsonArray()
        jsonArray.add(requestStatusCode)
        App.instance.remoteClient?.run {
            this.enqueue(94, 0, Gson().toJson(jsonArray))
        }
    }

    override fun onClick(v: View?) {
        // Clicks from any other view fall through and are ignored.
        when (v?.id) {
            R.id.btnCleanUpHdd -> startClean()
            R.id.btnCancel -> cancelClean()
        }
    }

    /**
     * Shows the loading overlay, clears the selection and the list, and moves the slider back to
     * index 1 (200 files). startClean then refuses to run until the next reply arrives.
     */
    private fun resetCleanState() {
        setLoadingVisible(true)
        dataLoaded = false
        (requireView().findViewById<SeekBar>(ViewIds.seekBarNumberOfFile))
            .progress = 1
        selectedLanguages.clear()
        languageAdapter?.setItems(listOf())
        view?.findViewById<TextView>(ViewIds.tvHddStatus)
            ?.text = "..."
    }

    /**
     * The checks run in order, and each failure shows a toast and sends nothing. First a reply
     * must have loaded, then at least one language must be checked, then the slider index must be
     * valid.
     */
    private fun startClean() {
        if (!dataLoaded) {
            Toast.makeText(
                activity,
                getString2(R.string.please_wait_load_hdd_status),
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        if (selectedLanguages.isEmpty()) {
            Toast.makeText(activity, getString2(R.string.please_choose_language), Toast.LENGTH_SHORT).show()
            return
        }

        // The lookup is wrapped so that a slider position outside the list becomes a toast instead
        // of an exception.
        val fileCount = try {
            fileCountOptions[(requireView().findViewById<SeekBar>(ViewIds.seekBarNumberOfFile))
                .progress]
        } catch (e: Exception) {
            Toast.makeText(activity, getString2(R.string.number_file_hdd_remove_invalid), Toast.LENGTH_SHORT)
                .show()
            return
        }

        // The total song count of the checked languages is the most files that can be asked for.
        val maxFileCount = selectedLanguages.sumBy {
            it.countSong
        }
        if (fileCount > 0) {
            val body = JsonArray()
            body.add(requestCleanCode)
            // For example, if the checked languages hold 120 and 50 songs and the slider shows
            // 200, the request asks for 170. The body is [2, count, [language records]].
            body.add(if (fileCount > maxFileCount) maxFileCount else fileCount)
            val languages = JsonArray()
            selectedLanguages.forEach {
                languages.add(it.toRecord())
            }
            body.add(languages)
            (requireView().findViewById<TextView>(ViewIds.tvClearingStatus))
                .text = "..."
            // The clearing text keeps its placeholder until a progress reply overwrites it.
            App.instance.remoteClient?.run {
                this.enqueue(94, 0, Gson().toJson(body))
            }
        } else {
            Toast.makeText(activity, getString2(R.string.number_file_hdd_remove_invalid), Toast.LENGTH_SHORT)
                .show()
        }
    }

    /**
     * Sends [3]. The reply with code 3 only updates the clearing text. The buttons and progress
     * bar change only on clean progress replies.
     */
    private fun cancelClean() {
        (requireView().findViewById<TextView>(ViewIds.tvClearingStatus))
            .text = "..."
        val body = JsonArray()
        body.add(requestCancelCode)
        App.instance.remoteClient?.run {
            this.enqueue(94, 0, Gson().toJson(body))
        }
    }

    /**
     * Dispatches on array size: two elements is a status reply, and three or more is a progress
     * reply. Other sizes still hide the overlay and set dataLoaded. Malformed JSON or wrong
     * element types are caught and logged. If parsing fails, the overlay stays and dataLoaded is
     * unchanged.
     */
    private fun onAdminCleanHdd(body: String) {
        Log.d("SMCLog", "----- onAdminCleanHdd body: $body")

        try {
            val jsonArray = JsonParser().parse(body).asJsonArray
            Log.d("SMCLog", "----- onAdminCleanHdd jsonArray: ${jsonArray.size()}")
            setLoadingVisible(false)
            dataLoaded = true

            when {
                // Expected shape: [statusText, [[int, string, int], ...]].
                jsonArray.size() == 2 -> {
                    // trang thai clean
                    val clearing = jsonArray[0].asString
                    view?.findViewById<TextView>(ViewIds.tvHddStatus)
                        ?.text = clearing

                    val languages = jsonArray[1].asJsonArray
                    val items = arrayListOf<LanguageCountSong>()
                    languages.forEach {
                        val language = it.asJsonArray
                        // Language entries that do not have exactly three elements are skipped.
                        if (language.size() == 3) {
                            items.add(LanguageCountSong(
                                language[0].asInt,
                                language[1].asString,
                                language[2].asInt
                            ))
                        }
                    }

                    // A new adapter is built on every status reply, so the checkbox states shown
                    // and the selection start from the new items.
                    selectedLanguages.clear()
                    languageAdapter = CheckListAdapter(activity!!)
                    languageAdapter?.setListener(this)

                    (requireView().findViewById<RecyclerView>(ViewIds.rcvLanguage))
                        .adapter = languageAdapter
                    languageAdapter?.setItems(items)
                }
                // Expected shape: [code, status, text, ...]. Replies whose code is neither 2 nor 3
                // change nothing further.
                jsonArray.size() >= 3 -> {
                    // xu ly so bai da xu ly
                    val code = jsonArray[0].asInt
                    if (code == requestCleanCode) {
                        val status = jsonArray[1].asInt
                        // Status 0 or 2 ends a run: the buttons go back to idle, the screen
                        // resets, and a new status request reloads the list. Status 1 shows
                        // progress with a cancel button. Status 3 shows progress with no buttons.
                        // Other status values update only the text.
                        if (status == 0 || status == 2) {
                            (requireView().findViewById<ProgressBar>(ViewIds.pgbCleaning))
                                .visibility = View.INVISIBLE
                            (requireView().findViewById<Button>(ViewIds.btnCancel))
                                .visibility = View.GONE
                            (requireView().findViewById<Button>(ViewIds.btnCleanUpHdd))
                                .visibility = View.VISIBLE
                            resetCleanState()

                            // reload status
                            val statusRequest = JsonArray()
                            statusRequest.add(requestStatusCode)
                            App.instance.remoteClient?.run {
                                this.enqueue(94, 0, Gson().toJson(statusRequest))
                            }
                        } else if (status == 1) {
                            (requireView().findViewById<ProgressBar>(ViewIds.pgbCleaning))
                                .visibility = View.VISIBLE
                            (requireView().findViewById<Button>(ViewIds.btnCancel))
                                .visibility = View.VISIBLE
                            (requireView().findViewById<Button>(ViewIds.btnCleanUpHdd))
                                .visibility = View.GONE
                        } else if (status == 3) {
                            (requireView().findViewById<ProgressBar>(ViewIds.pgbCleaning))
                                .visibility = View.VISIBLE
                            (requireView().findViewById<Button>(ViewIds.btnCancel))
                                .visibility = View.GONE
                            (requireView().findViewById<Button>(ViewIds.btnCleanUpHdd))
                                .visibility = View.GONE
                        }
                        // The clearing text is updated for every clean reply, whatever its status.
                        val clearing = jsonArray[2].asString
                        (requireView().findViewById<TextView>(ViewIds.tvClearingStatus))
                            .text = clearing
                    } else if (code == requestCancelCode) {
                        val clearing = jsonArray[2].asString
                        (requireView().findViewById<TextView>(ViewIds.tvClearingStatus))
                            .text = clearing
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(logTag, "----- error: ", e)
        }
    }

    override fun onCheckChanged(language: LanguageCountSong, checked: Boolean) {
        try {
            if (checked) {
                selectedLanguages.add(language)
            } else {
                selectedLanguages.remove(language)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The adapter asks this when binding rows, so checkbox state always follows selectedLanguages.
     * That is why clearing the list before a new adapter starts every row unchecked.
     */
    override fun isChecked(item: LanguageCountSong) = selectedLanguages.contains(item)

    /**
     * The change is posted to the UI thread, and it is skipped when the fragment has no activity.
     */
    private fun setLoadingVisible(visible: Boolean) {
        activity?.runOnUiThread {
            (requireView().findViewById<LinearLayout>(ViewIds.llLoading))
                .visibility = if (visible) View.VISIBLE else View.GONE
        }
    }
}
