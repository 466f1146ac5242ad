/*
 * Asks the user a yes/no question and passes the answer, with the dialog itself, to a
 * DialogCallback. Callers set message and listener before showing; onViewCreated then fills in the
 * texts and binds the buttons. Yes and No only notify the callback and leave dismissing to it,
 * while the close icon reports a cancel and also dismisses.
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
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import vn.garrifen.ktvremote.App
import vn.garrifen.ktvremote.R
import vn.garrifen.ktvremote.ViewIds
import vn.garrifen.ktvremote.callback.DialogCallback

class ConfirmDialog : DialogFragment() {

  /**
   * Read when a button is clicked, so it may be set any time before a press.
   */
  var listener: DialogCallback? = null
  var message = ""
  private var yesText = ""
  private var noText = ""

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    val dialog = super.onCreateDialog(savedInstanceState)
    dialog.apply {
      requestWindowFeature(Window.FEATURE_NO_TITLE)
      window?.setBackgroundDrawable(ColorDrawable(0))
    }
    return dialog
  }

  fun show(fragmentManager: FragmentManager?) {
    fragmentManager ?: return
    super.show(fragmentManager, "ConfirmDialog")
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?,
  ): View {
    // The layout depends on App.instance.isReady. Both layouts must hold the same view ids,
    // because onViewCreated looks them up either way.
    val layId = if (App.instance.isReady)
      R.layout.dialog_confirm
    else
      R.layout.m_dialog_confirm

    return inflater.inflate(layId, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    // Blank labels fall back to the yes and no string resources.
    if (this.yesText.isEmpty()) this.yesText = this.getString(R.string.yes)
    if (this.noText.isEmpty()) this.noText = this.getString(R.string.no)

    requireView().findViewById<Button>(ViewIds.btnConfirmDialogYes).text  = this.yesText
    requireView().findViewById<Button>(ViewIds.btnConfirmDialogYes).setOnClickListener { listener?.onDialogConfirmed(this) }
    requireView().findViewById<Button>(ViewIds.btnConfirmDialogNo).setOnClickListener { listener?.onDialogCancelled(this) }
    requireView().findViewById<Button>(ViewIds.btnConfirmDialogNo).text = this.noText
    requireView().findViewById<TextView>(ViewIds.tvConfirmDialogMessage).text = this.message
    // Unlike No, this path also dismisses, so the callback sees a cancel either way.
    requireView().findViewById<ImageView>(ViewIds.btnClose).setOnClickListener {
      listener?.onDialogCancelled(this)
      this.dismiss()
    }

    super.onViewCreated(view, savedInstanceState)
  }

  override fun onDestroyView() {
    super.onDestroyView()
  }
}
