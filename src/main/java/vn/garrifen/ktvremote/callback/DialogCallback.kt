package vn.garrifen.ktvremote.callback

import androidx.fragment.app.DialogFragment

/**
 * Receives the dialog fragment when it opens and when it closes.
 */
interface DialogCallback {
    fun onDialogOpened(dialog: DialogFragment)
    fun onDialogClosed(dialog: DialogFragment)
}
