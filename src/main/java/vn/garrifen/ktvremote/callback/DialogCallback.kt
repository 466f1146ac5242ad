package vn.garrifen.ktvremote.callback

import androidx.fragment.app.DialogFragment

/**
 * Receives the dialog fragment when it is confirmed and when it is cancelled.
 */
interface DialogCallback {
    fun onDialogCancelled(dialog: DialogFragment)
    fun onDialogConfirmed(dialog: DialogFragment)
}
