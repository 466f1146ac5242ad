package vn.garrifen.ktvremote

import androidx.fragment.app.DialogFragment
import vn.garrifen.ktvremote.callback.DialogCallback

class StopRecordingDialogListener : DialogCallback {
    override fun onDialogCancelled(dialog: DialogFragment) {
        dialog.dismiss()
    }

    override fun onDialogConfirmed(dialog: DialogFragment) {
        // Same command as StartRecordingDialogListener, with 0 instead of 1 as the second body element.
        App.getApp().remoteClient?.enqueue(
            129,
            0,
            "[2,0]"
        )
        dialog.dismiss()
    }
}
