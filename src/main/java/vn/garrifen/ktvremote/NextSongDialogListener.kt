package vn.garrifen.ktvremote

import androidx.fragment.app.DialogFragment
import vn.garrifen.ktvremote.callback.DialogCallback

class NextSongDialogListener : DialogCallback {
    override fun onDialogCancelled(dialog: DialogFragment) {
        dialog.dismiss()
    }

    override fun onDialogConfirmed(dialog: DialogFragment) {
        // The command is queued before dismiss() is called on the dialog.
        App.getApp().remoteClient?.enqueue(
            3,
            0,
            ""
        )
        dialog.dismiss()
    }
}
