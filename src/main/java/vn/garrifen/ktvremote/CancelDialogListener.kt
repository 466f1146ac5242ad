package vn.garrifen.ktvremote

import androidx.fragment.app.DialogFragment
import vn.garrifen.ktvremote.callback.DialogCallback

class CancelDialogListener : DialogCallback {
    /**
     * No command is sent; confirming only dismisses the dialog.
     */
    override fun onDialogConfirmed(dialog: DialogFragment) {
        dialog.dismiss()
    }

    override fun onDialogCancelled(dialog: DialogFragment) {
    }
}
