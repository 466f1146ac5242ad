/*
 * Shows and edits the music store settings held by the remote server, and starts and follows an
 * HDD scan. On each resume it sends request 74 with no body. The reply comes back as
 * Command74Event and fills the form, and Save sends 74 again with the form values. Scan HDD opens
 * confirmDialog; confirming sends request 64 and opens scanHddDialog, which is then fed by
 * Command64Event. The three database buttons post a BundleEvent aimed at adminUpdateDbFragment,
 * each carrying a different "task" string.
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
import androidx.fragment.app.DialogFragment
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import com.kyleduo.switchbutton.SwitchButton
import vn.garrifen.ktvremote.App
import vn.garrifen.ktvremote.R
import vn.garrifen.ktvremote.getString2
import vn.garrifen.ktvremote.ViewIds
import vn.garrifen.ktvremote.callback.DialogCallback
import vn.garrifen.ktvremote.event.Command64Event
import vn.garrifen.ktvremote.event.Command74Event
import vn.garrifen.ktvremote.p.BundleEvent
import vn.garrifen.ktvremote.p.EventBus
import vn.garrifen.ktvremote.p.FlagHolder
import vn.garrifen.ktvremote.view.ConfirmDialog
import vn.garrifen.ktvremote.view.ScanHddDiaLog

/**
 * Music Store admin panel.
 * Shows embedded HDD song settings and action buttons for DB updates/scanning.
 */
class AdminMusicStoreFragment : BaseAdminFragment() {

    private val tag = AdminMusicStoreFragment::class.java.simpleName

    /**
     * Both dialogs are created once per fragment instance and reused for every scan; their
     * listeners are set in bindListeners and showScanConfirm.
     */
    val scanHddDialog = ScanHddDiaLog()
    val confirmDialog = ConfirmDialog()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_admin_music_store, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindListeners()
        initViews()
    }

    private fun initViews() {
    }

    /**
     * Must run after the view exists, because it uses requireView and viewLifecycleOwner. Tying
     * the observers to viewLifecycleOwner ends them when the view is destroyed, so a recreated
     * view does not get a second set.
     */
    private fun bindListeners() {
        // Relay Music Store data from server
        activity?.let {
            EventBus.observe(Command74Event::class.java).observe(viewLifecycleOwner) {
                // Events that arrive while this fragment is not resumed are dropped rather than
                // queued.
                if (resumed) { onAdminMusicStore(it.body) } }
        }

        // Relay Scan HDD data from server
        activity?.let {
            EventBus.observe(Command64Event::class.java).observe(viewLifecycleOwner) {
                if (resumed) {
                    onAdminScanHdd(it.body)
                }
            }
        }

        // confirmDialog is not closed when the user confirms. onShown closes it only once the
        // progress dialog is up, so one of the two dialogs is always on screen.
        scanHddDialog.listener = object : ScanHddDiaLog.ScanHddListener {
            override fun onShown() {
                confirmDialog.dismiss()
            }

            override fun onCancel() {
                scanHddDialog.dismiss()
                // Cancelling sends request 64 with the body "2", unlike the start request in
                // onDialogConfirmed, which has no body.
                App.instance.remoteClient?.enqueue(64, 0, "2")
            }

            // The OK button only closes the dialog locally and sends nothing to the server.
            override fun onConfirm() {
                scanHddDialog.dismiss()
            }
        }

        requireView().findViewById<Button>(ViewIds.btnSave).setOnClickListener {
            saveSettings()
        }

        // Action buttons
        requireView().findViewById<Button>(ViewIds.btnUpdateFromCloud).setOnClickListener(updateDbClickListener)
        requireView().findViewById<Button>(ViewIds.btnDownloadDb).setOnClickListener(downloadDbClickListener)
        requireView().findViewById<Button>(ViewIds.btnDownloadUserDb).setOnClickListener(downloadUserDbClickListener)

        requireView().findViewById<Button>(ViewIds.btnScanHdd).setOnClickListener {
            showScanConfirm()
        }

        // This listener and the next one keep at least one of cbUndownload and cbOnHdd checked:
        // unchecking one checks the other. Setting the other to true fires its listener with true,
        // which does nothing, so the two listeners do not loop.
        requireView().findViewById<android.widget.CheckBox>(ViewIds.cbUndownload)
            .setOnCheckedChangeListener { _, isChecked ->
                if (!isChecked) {
                    requireView().findViewById<android.widget.CheckBox>(ViewIds.cbOnHdd).isChecked = true
                }
            }
        requireView().findViewById<android.widget.CheckBox>(ViewIds.cbOnHdd)
            .setOnCheckedChangeListener { _, isChecked ->
                if (!isChecked) {
                    requireView().findViewById<android.widget.CheckBox>(ViewIds.cbUndownload).isChecked = true
                }
            }
    }

    private fun saveSettings() {
        // The element order (password, HDD switch, undownload, on-HDD) must match what the server
        // expects for request 74. Sending 74 without a body, as in onResume(), only asks for the current
        // values.
        val request = JsonArray()
        val password = requireView().findViewById<EditText>(ViewIds.edtPassword).text.toString()
        request.add(password)
        request.add(requireView().findViewById<SwitchButton>(ViewIds.swbEnableHddSongs).isChecked)
        request.add(requireView().findViewById<android.widget.CheckBox>(ViewIds.cbUndownload).isChecked)
        request.add(requireView().findViewById<android.widget.CheckBox>(ViewIds.cbOnHdd).isChecked)
        // If remoteClient is null, nothing is sent and the user gets no feedback.
        App.instance.remoteClient?.enqueue(74, 0, Gson().toJson(request))
    }

    private fun showScanConfirm() {
        confirmDialog.message = getString2(R.string.confirm_scan_hd)
        confirmDialog.listener = object : DialogCallback {
            override fun onDialogCancelled(dialog: DialogFragment) {
                dialog.dismiss()
            }

            // The scan request is sent before the progress dialog is shown. Progress then arrives
            // through Command64Event.
            override fun onDialogConfirmed(dialog: DialogFragment) {
                App.instance.remoteClient?.enqueue(64)
                scanHddDialog.show(activity?.supportFragmentManager)
            }
        }
        confirmDialog.show(activity?.supportFragmentManager)
    }

    /**
     * This runs on every resume, so coming back to the screen reloads the settings from the
     * server.
     */
    override fun onResume() {
        super.onResume()
        // Request the current music store settings
        App.instance.remoteClient?.enqueue(74)
    }

    /**
     * Handles two reply shapes. A 5-element array is the settings, where element 0 is not read and
     * elements 1 to 4 map to password, HDD switch, undownload and on-HDD. A 3-element array is
     * [code, code, message]. Arrays of any other size are ignored. Parse or type errors are caught
     * and logged.
     */
    private fun onAdminMusicStore(body: String) {
        Log.d("SMCLog", "----- onAdminMusicStore body length: ${body.length}")
        try {
            val jsonArray = JsonParser().parse(body).asJsonArray
            Log.d("SMCLog", "----- onAdminMusicStore jsonArray: ${jsonArray.size()}")
            if (jsonArray.size() == 5) {
                // All four values are read before any view is changed, so a bad element type
                // throws before the form is touched and leaves it as it was.
                val password = jsonArray[1].asString
                val enableHddSongs = jsonArray[2].asBoolean
                val undownload = jsonArray[3].asBoolean
                val onHdd = jsonArray[4].asBoolean
                requireView().findViewById<EditText>(ViewIds.edtPassword).setText(password)
                requireView().findViewById<SwitchButton>(ViewIds.swbEnableHddSongs).isChecked = enableHddSongs
                requireView().findViewById<android.widget.CheckBox>(ViewIds.cbUndownload).isChecked = undownload
                requireView().findViewById<android.widget.CheckBox>(ViewIds.cbOnHdd).isChecked = onHdd
            } else if (jsonArray.size() == 3) {
                val errorCode1 = jsonArray[0].asInt
                val errorCode2 = jsonArray[1].asInt
                // For example, [2, 0, "text"] posts a FlagHolder with the switch state now on
                // screen and then shows "text". [1, 0, "text"] only shows the toast.
                if (errorCode1 == 2 && errorCode2 == 0) {
                    EventBus.post(FlagHolder(
                            requireView().findViewById<SwitchButton>(ViewIds.swbEnableHddSongs).isChecked))
                }
                val errorMessage = jsonArray[2].asString
                Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            Log.e(tag, "----- error: ", e)
        }
    }

    private fun onAdminScanHdd(body: String) {
        Log.d("SMCLog", "----- AdminScanHdd body: $body")
        try {
            // Expects exactly four "|"-separated fields: type, message, percent and a fourth that
            // is not read. For example, "1|Scanning|100|x" shows the complete state because
            // percent is 100, and "3|Busy|40|x" hides the OK button.
            val values = body.split("|")
            if (values.size == 4) {
                // Both toInt calls run before showMessage, so a non-numeric type or percent throws
                // and leaves the dialog unchanged.
                val type = values[0].toInt()
                val message = values[1]
                val percent = values[2].toInt()
                scanHddDialog.showMessage(message)
                // These conditions are checked in order, so a type 3 message with percent 100
                // shows the complete state and does not hide the button.
                if (type == 0 || type == 2 || percent == 100) {
                    scanHddDialog.showCompleteState()
                } else if (type == 3) {
                    scanHddDialog.hideOkButton()
                }
            }
        } catch (e: Exception) {
            Log.e(tag, "----- error: ", e)
        }
    }

    /**
     * These listeners are singleton objects that hold no fragment reference. Only the "task" value
     * differs between them, and the receiver of the BundleEvent tells them apart by that string.
     */
    private object updateDbClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            val bundle = Bundle()
            bundle.putString("task", "update_db")
            EventBus.post(BundleEvent(R.id.adminUpdateDbFragment, bundle))
        }
    }

    private object downloadDbClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            val bundle = Bundle()
            bundle.putString("task", "download_db")
            EventBus.post(BundleEvent(R.id.adminUpdateDbFragment, bundle))
        }
    }

    private object downloadUserDbClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            val bundle = Bundle()
            bundle.putString("task", "download_user_db")
            EventBus.post(BundleEvent(R.id.adminUpdateDbFragment, bundle))
        }
    }
}
