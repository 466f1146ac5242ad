/*
 * Shows and edits the log and ADB switches of a remote device. Each resume enqueues command 90,
 * and the reply arrives as a Command90Event that sets the switches or shows a message while the
 * fragment is resumed. Save sends the two switch states back as command 90. Toggling ADB first
 * asks for a password in a dialog, and the dual screen button enqueues command 98, whose reply is
 * not handled here.
 */
package vn.garrifen.ktvremote.ui.main.admin

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.lifecycle.Observer

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonParser

import kotlinx.android.synthetic.main.fragment_admin_other_settings.*

import vn.garrifen.ktvremote.App
import vn.garrifen.ktvremote.R
import vn.garrifen.ktvremote.getString2
import vn.garrifen.ktvremote.event.Command90Event
import vn.garrifen.ktvremote.p.EventBus
import vn.garrifen.ktvremote.p.RouteWithArgs
import vn.garrifen.ktvremote.view.AdminPasswordDialog

class AdminOtherSettings: BaseAdminFragment(), View.OnClickListener {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return  inflater.inflate(R.layout.fragment_admin_other_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //listen event bus
        setupListeners()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private val logTag = "AdminOtherSettings"


    private fun setupListeners() {
        activity?.let {
            // Tied to viewLifecycleOwner and filtered by resumed, so replies that arrive while the
            // fragment is paused are dropped.
            EventBus.instance.observe(Command90Event::class.java).observe(viewLifecycleOwner, Observer { event ->
                if (resumed) {
                    parseOtherSettingsResponse(event.body)
                }
            })
        }

        rlBack.setOnClickListener(this)
        btnSave.setOnClickListener(this)
        btnSwitchSingleDualScreenMode.setOnClickListener(this)
        rlEnableAdb.setOnClickListener(this)
    }

    override fun onResume() {
        super.onResume()

        // There is no loading indicator here. If the remote client is null nothing is sent and the
        // switches keep their current state.
        App.getInstance().remoteClient?.enqueue(90)
    }

    private fun parseOtherSettingsResponse(content: String) {
        Log.d("SMCLog", "----- onAdminOtherSetting body: $content")
        try {
            val jsonArray = JsonParser().parse(content).asJsonArray

            Log.d("SMCLog", "----- onAdminOtherSetting jsonArray: ${jsonArray.size()}")
            // Only 3-element replies are read, and the first element picks the case. Code 1
            // carries [1, log, adb], so [1,true,false] turns logging on and ADB off. Code 2
            // carries a message at index 2, and any other code is ignored.
            if (jsonArray.size() == 3) {
                val resultCode: Int = jsonArray[0].asInt
                if (resultCode == 1) {
                    val isLogOn: Boolean = jsonArray[1].asBoolean
                    val isAdbOn: Boolean = jsonArray[2].asBoolean
                    swbEnableLog.isChecked = isLogOn
                    swbEnableAdb.isChecked = isAdbOn
                } else if (resultCode == 2) {
                    val message: String = jsonArray[2].asString
                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
                }
            }
        } catch (e: Exception) {
            Log.e(logTag, "----- result error", e)
        }
    }

    private fun saveOtherSettings() {
        val jsonArray = JsonArray()
        // The log state goes first and the ADB state second, the same order in which the reply is
        // read.
        jsonArray.add(swbEnableLog.isChecked)
        jsonArray.add(swbEnableAdb.isChecked)
        App.getInstance().remoteClient?.enqueue(90, 0, Gson().toJson(jsonArray))
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.rlBack -> {
                EventBus.instance.post(RouteWithArgs("general"))
            }
            R.id.btnSave -> {
                saveOtherSettings()
            }
            R.id.rlEnableAdb -> {
                val passwordDialog = AdminPasswordDialog()
                passwordDialog.show(fragmentManager, object :
                    AdminPasswordDialog.PasswordListener {
                    override fun onPasswordEntered(password: String) {
                        if (password == "8989") {
                            // Only the local switch flips, and nothing is sent until Save. A wrong
                            // entry keeps the dialog open and shows a toast.
                            swbEnableAdb.isChecked = !swbEnableAdb.isChecked
                            passwordDialog.dismiss()
                        } else {
                            Toast.makeText(activity, getString2(R.string.password_incorrect), Toast.LENGTH_SHORT).show()
                        }
                    }
                })
            }

            R.id.btnSwitchSingleDualScreenMode -> {
                // Sent right away without confirmation, and no reply event for it is observed in
                // this fragment.
                App.getInstance().remoteClient?.enqueue(98)
            }
        }
    }
}
