/*
 * Lets an admin set a new four-character password on the remote side. The save button checks the
 * two fields locally and queues request 21 on the app's remote client, and the later
 * Command21Event reply becomes a success or failure toast. setupListeners must run from
 * onViewCreated, so that view and viewLifecycleOwner already exist when the observer and button
 * listener are attached.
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
import vn.garrifen.ktvremote.App
import vn.garrifen.ktvremote.R
import vn.garrifen.ktvremote.getString2
import vn.garrifen.ktvremote.ViewIds
import vn.garrifen.ktvremote.event.Command21Event
import vn.garrifen.ktvremote.p.EventBus

class AdminPasswordFragment : BaseAdminFragment() {

    /**
     * Only the exact body "1" counts as saved; null, "0" or any other text shows the failure
     * message. An exception while showing the toast is printed and not rethrown.
     */
    private fun showSaveResult(body: String?) {
        Log.d("SMCLog", "----- onAdminSetPassword body: $body")
        try {
            if (body == "1") {
                Toast.makeText(activity, getString2(R.string.save_successfully), Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(activity, getString2(R.string.save_failed), Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun setupListeners() {
        // The observer goes with this view, and resumed keeps a fragment that is not in front
        // from showing a result toast.
        activity?.let {
            EventBus.observe(Command21Event::class.java).observe(viewLifecycleOwner, Observer<Command21Event> { event ->
                if (resumed) showSaveResult(event.body)
            })
        }

        view!!.findViewById<Button>(ViewIds.btnSave).setOnClickListener {
            // The fields are looked up when the button is clicked, so their text at that moment is
            // what gets checked and sent.
            val edtNewPassword = view!!.findViewById<EditText>(ViewIds.edtNewPassword)
            val edtReEnterPassword = view!!.findViewById<EditText>(ViewIds.edtReEnterPassword)

            // The password must be exactly 4 characters
            if (edtNewPassword.text.toString().length != 4) {
                Toast.makeText(activity, getString2(R.string.invalid_password), Toast.LENGTH_SHORT).show()
            } else if (edtNewPassword.text.toString() != edtReEnterPassword.text.toString()) {
                Toast.makeText(activity, getString2(R.string.re_enter_password_wrong), Toast.LENGTH_SHORT).show()
            } else {
                val client = App.instance.remoteClient
                // Request 21 carries the new password. The reply comes back later as an
                // Command21Event. With no remote client, nothing is sent and no message is
                // shown.
                client?.enqueue(21, 0, edtNewPassword.text.toString())
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_admin_password, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupListeners()
    }
}
