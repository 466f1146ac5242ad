/*
 * Gives an admin two buttons that send codes to the remote client. The btnReboot button first
 * opens a confirm dialog, and code 50 is sent only when the user confirms. The btnShutdown button
 * sends code 51 at once. Neither button sends anything while remoteClient is null.
 */
package vn.garrifen.ktvremote.ui.main.admin

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import vn.garrifen.ktvremote.App
import vn.garrifen.ktvremote.R
import vn.garrifen.ktvremote.getString2
import vn.garrifen.ktvremote.ViewIds
import vn.garrifen.ktvremote.callback.DialogCallback
import vn.garrifen.ktvremote.view.ConfirmDialog

class AdminShutdownFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Passing false for attachToRoot leaves attaching the view to the fragment manager.
        return inflater.inflate(R.layout.fragment_admin_shutdown, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupButtons()
    }

    private fun setupButtons() {
        requireView().findViewById<Button>(ViewIds.btnReboot).setOnClickListener {
            showConfirmDialog()
        }

        requireView().findViewById<Button>(ViewIds.btnShutdown).setOnClickListener {
            sendShutdownCommand()
        }
    }

    private fun showConfirmDialog() {
        val confirmDialog = ConfirmDialog()
        confirmDialog.message = getString2(R.string.confirm_reset)
        confirmDialog.listener = ConfirmActionListener()
        confirmDialog.show(activity?.supportFragmentManager)
    }

    private fun sendShutdownCommand() {
        val client = App.instance.remoteClient
        if (client != null)
            // Sends only the code, with none of the extra arguments that the removal requests
            // pass.
            client.enqueue(51)
    }

    /**
     * A nested (not inner) class, so it holds no reference to the fragment and reaches the client
     * through App.instance.
     */
    private class ConfirmActionListener : DialogCallback {
        /**
         * Closes the dialog when it is cancelled, without sending anything.
         */
        override fun onDialogCancelled(dialog: DialogFragment) {
            dialog.dismiss()
        }

        override fun onDialogConfirmed(dialog: DialogFragment) {
            val client = App.instance.remoteClient
            if (client != null) {
                // Code 50 is sent only from the dialog-confirmed callback, before the dialog is
                // dismissed.
                client.enqueue(50)
            }
            dialog.dismiss()
        }
    }
}
