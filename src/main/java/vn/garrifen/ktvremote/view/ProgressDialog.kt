/*
 * Shows a full-screen dialog with a transparent background, a message, a progress bar and a
 * description line. updateProgress pushes new values to these views on the UI thread. The close
 * button dismisses the dialog and then notifies OnCloseListener. The message is read only in
 * onViewCreated, so it must be set before showProgress. updateProgress dereferences the view, so
 * it needs the view to exist.
 */
package vn.garrifen.ktvremote.view

import android.app.Dialog
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import vn.garrifen.ktvremote.R
import vn.garrifen.ktvremote.ViewIds

class ProgressDialog : DialogFragment(), View.OnClickListener {
    /**
     * This is only the log tag. The fragment tag passed in showProgress is a separate string.
     */
    private var tag = "ProgressDialog"

    interface OnCloseListener {
        fun onClose()
    }

    private fun bindCloseButton() {
        view!!.findViewById<ImageView>(ViewIds.btnClose).setOnClickListener(this)
    }

    override fun onStart() {
        super.onStart()
        val dialog = dialog
        // The window is sized in onStart, where it exists, and MATCH_PARENT on both axes makes the
        // dialog fill the screen.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        dialog?.window?.setBackgroundDrawable(ColorDrawable(0x00000000))
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window?.setBackgroundDrawable(ColorDrawable(0x00000000))
        return dialog
    }

    override fun onClick(v: View?) {
        if (v?.id == R.id.btnClose) {
            // The dialog is dismissed first and the listener notified after, so the listener sees
            // a dialog that is already closing.
            dismiss()
            listener?.onClose()
        }
    }

    var listener: OnCloseListener? = null
    var message: String = ""

    fun showProgress(fm: FragmentManager?) {
        if (fm == null) return
        super.show(fm, "ProcesDialog")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.dialog_progress, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<TextView>(ViewIds.tvMessage).text = message
        super.onViewCreated(view, savedInstanceState)
        // This runs after super, when the view returned by onCreateView is set, so the view!!
        // inside bindCloseButton has a value.
        bindCloseButton()
    }

    fun updateProgress(percent: Int, description: String) {
        Log.d(tag, "----- " + "percent $percent")
        activity?.runOnUiThread {
            // The percent is written straight to the bar, so its valid range is the bar's max as
            // set in the layout.
            view!!.findViewById<ProgressBar>(ViewIds.pgbCopy).progress = percent
            view!!.findViewById<TextView>(ViewIds.tvCopy).text = description
        }
    }
}
