/*
 * Shows a notice dialog with a message, a confirm button and a close icon, and reports each tap to
 * a DialogCallback. The message is kept in a field. If it is set before the view exists,
 * onViewCreated applies it as plain text. Once the view is up, showMessage renders it as HTML on
 * the UI thread. The layout chosen depends on whether the App instance reports ready.
 */
package vn.garrifen.ktvremote.view

import android.app.Dialog
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import vn.garrifen.ktvremote.App
import vn.garrifen.ktvremote.R
import vn.garrifen.ktvremote.ViewIds
import vn.garrifen.ktvremote.callback.DialogCallback

class NoticeDialog : DialogFragment() {
    var message: String = ""
    var listener: DialogCallback? = null
    /**
     * This field is private and never assigned anywhere else in this class, so onViewCreated
     * always sets the button to "OK".
     */
    private var buttonText: String = ""

    fun showMessage(message: String) {
        this.message = message
        // When there is no view yet, this only stores the message, and onViewCreated picks it up
        // later.
        if (view?.findViewById<TextView>(ViewIds.tvMessage) != null) {
            activity?.runOnUiThread {
                // On API 24 and up, the HTML mode overload is used; older devices use the legacy
                // single-argument form.
                view!!.findViewById<TextView>(ViewIds.tvMessage).text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) Html.fromHtml(message, Html.FROM_HTML_MODE_COMPACT) else Html.fromHtml(message)
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.let {
            it.requestWindowFeature(Window.FEATURE_NO_TITLE)
            // The colour is fully transparent (alpha 0), so only the inflated layout is drawn.
            it.window?.setBackgroundDrawable(ColorDrawable(0x00000000))
        }
        return dialog
    }

    fun showConfirm(fm: FragmentManager?) {
        if (fm == null) return
        // A null manager is ignored silently. The fragment tag is "ConfirmDialog".
        super.show(fm, "ConfirmDialog")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return if (App.getInstance().isReady) inflater.inflate(R.layout.dialog_notice, container, false) else inflater.inflate(R.layout.m_dialog_notice, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        if (buttonText.isEmpty()) {
            buttonText = "OK"
        }
        view.findViewById<Button>(ViewIds.btnYes).text = buttonText
        view.findViewById<Button>(ViewIds.btnYes).setOnClickListener {
            // Confirming does not dismiss the dialog; closing is left to the listener.
            listener?.onDialogConfirmed(this)
        }
        view.findViewById<TextView>(ViewIds.tvMessage).text = message
        view.findViewById<ImageView>(ViewIds.btnClose).setOnClickListener {
            // The listener is told before dismiss, so it still sees the dialog attached.
            listener?.onDialogCancelled(this)
            dismiss()
        }
        super.onViewCreated(view, savedInstanceState)
    }

}
