package vn.garrifen.ktvremote

import androidx.fragment.app.DialogFragment
import vn.garrifen.ktvremote.callback.DialogCallback

class CancelDialogListener : DialogCallback {
    /**
     * No command is sent; closing only dismisses the dialog.
     */
    override fun onDialogClosed(dialog: DialogFragment) {
        dialog.dismiss()
    }

    override fun onDialogOpened(dialog: DialogFragment) {
    }
}
