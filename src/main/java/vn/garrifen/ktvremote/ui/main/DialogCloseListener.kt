/*
 * Gives a dialog callback that closes the dialog the same way whether the user cancels or confirms
 * it.
 */
package vn.garrifen.ktvremote.ui.main

import androidx.fragment.app.DialogFragment
import vn.garrifen.ktvremote.callback.DialogCallback

internal class DialogCloseListener : DialogCallback {
    override fun onDialogCancelled(dialog: DialogFragment) {
        dialog.dismiss()
    }

    override fun onDialogConfirmed(dialog: DialogFragment) {
        dialog.dismiss()
    }
}
