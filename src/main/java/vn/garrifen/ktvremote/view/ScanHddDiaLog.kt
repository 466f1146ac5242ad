/*
 * Runs a dialog for a scan in two stages. It opens with a loading bar and a button labelled cancel
 * that calls onCancel. showCompleteState then relabels the button as complete, rewires it to
 * onConfirm and hides the bar. The listener must be set before show so that onShown, fired once
 * the view is built, reaches it. Each view update catches its exceptions and prints them.
 */
package vn.garrifen.ktvremote.view

import android.app.Dialog
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import vn.garrifen.ktvremote.R
import vn.garrifen.ktvremote.ViewIds

class ScanHddDiaLog : DialogFragment() {
    var listener: ScanHddListener? = null
    fun showMessage(message: String) {
        activity?.runOnUiThread {
            // If the view is gone, view!! throws, and the exception is caught and printed, so the
            // message is dropped.
            try {
                view!!.findViewById<TextView>(ViewIds.tvConfirmDialogMessage).text = message
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.let {
            it.requestWindowFeature(Window.FEATURE_NO_TITLE)
            it.window?.setBackgroundDrawable(ColorDrawable(0x00000000))
            // Touching outside does not close the dialog, so the button is the only way out.
            it.setCanceledOnTouchOutside(false)
        }
        return dialog
    }

    /**
     * Unlike the other updaters, this one is not posted to the UI thread, so it must be called
     * from the main thread.
     */
    fun hideOkButton() {
        try {
            view!!.findViewById<Button>(ViewIds.btnConfirmDialogOk).visibility = View.INVISIBLE
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun showCompleteState() {
        activity?.runOnUiThread {
            try {
                // This replaces the cancel handler set in onViewCreated, so the same button now
                // confirms.
                view!!.findViewById<Button>(ViewIds.btnConfirmDialogOk).setOnClickListener {
                    listener?.onConfirm()
                }
                view!!.findViewById<Button>(ViewIds.btnConfirmDialogOk).text = getString(R.string.complete)
                view!!.findViewById<Button>(ViewIds.btnConfirmDialogOk).visibility = View.VISIBLE
                // GONE removes the bar from the layout, while hideOkButton uses INVISIBLE, which
                // keeps the button's space.
                view!!.findViewById<ProgressBar>(ViewIds.pgbLoading).visibility = View.GONE
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun show(fm: FragmentManager?) {
        if (fm == null) return
        try {
            // Any exception from show is printed and the dialog is not shown.
            super.show(fm, "ScanHddDiaLog")
        } catch (e: Exception){
            e.printStackTrace()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.layout_scan_hdd_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<Button>(ViewIds.btnConfirmDialogOk).text = getString(R.string.cancel)
        view.findViewById<Button>(ViewIds.btnConfirmDialogOk).setOnClickListener {
            listener?.onCancel()
        }
        super.onViewCreated(view, savedInstanceState)
        // onShown is called after the view and the cancel button are wired, so the listener can
        // call the update methods safely.
        listener?.onShown()
    }

    interface ScanHddListener {
        fun onConfirm()
        fun onShown()
        fun onCancel()
    }
}
