package vn.garrifen.ktvremote

import androidx.fragment.app.DialogFragment
import vn.garrifen.ktvremote.callback.DialogCallback

class DismissDialogListener : DialogCallback {
    /**
     * Same as CancelDialogListener: nothing on open, only dismiss() on close.
     */
    override fun onDialogClosed(dialog: DialogFragment) {
        dialog.dismiss()
    }

    override fun onDialogOpened(dialog: DialogFragment) {
    }
}
