package vn.garrifen.ktvremote

import androidx.fragment.app.DialogFragment
import vn.garrifen.ktvremote.callback.DialogCallback

class DismissDialogListener : DialogCallback {
    /**
     * Same as CancelDialogListener: nothing on cancel, only dismiss() on confirm.
     */
    override fun onDialogConfirmed(dialog: DialogFragment) {
        dialog.dismiss()
    }

    override fun onDialogCancelled(dialog: DialogFragment) {
    }
}
