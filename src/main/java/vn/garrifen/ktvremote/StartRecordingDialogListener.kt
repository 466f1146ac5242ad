package vn.garrifen.ktvremote

import androidx.fragment.app.DialogFragment
import vn.garrifen.ktvremote.callback.DialogCallback

class StartRecordingDialogListener : DialogCallback {
    override fun onDialogCancelled(dialog: DialogFragment) {
        dialog.dismiss()
    }

    override fun onDialogConfirmed(dialog: DialogFragment) {
        // Differs from StopRecordingDialogListener only in the second body element: 1 here, 0 there.
        App.getApp().remoteClient?.enqueue(
            129,
            0,
            "[2,1]"
        )
        dialog.dismiss()
    }
}
