/*
 * Shows a four-digit PIN pad and reports the entry once all four digits are in. Each digit or
 * delete button goes to handleKey, which edits the in-memory password buffer, redraws the four dot
 * indicators and then calls notifyIfComplete. The callback is stored only by show(fragmentManager,
 * callback), so that overload must be used for any result to arrive. The dialog stays open after
 * it reports; the close icon or dismiss closes it and empties the buffer.
 */
package vn.garrifen.ktvremote.view

import android.app.Dialog
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageButton
import android.widget.ImageView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import vn.garrifen.ktvremote.R
import vn.garrifen.ktvremote.ViewIds

class AdminPasswordDialog : DialogFragment() {

  /**
   * Set only by show; while it is null, the safe calls drop completed entries.
   */
  private var listener: PasswordListener? = null
  /**
   * Digits typed so far, zero to four characters long; cleared on dismiss.
   */
  private var password: String = ""

  /**
   * Clearing after super.dismiss means a reused instance reopens with no leftover digits.
   */
  override fun dismiss() {
    super.dismiss()
    password = ""
  }

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    val dialog = super.onCreateDialog(savedInstanceState)
    dialog.apply {
      requestWindowFeature(Window.FEATURE_NO_TITLE)
      window?.setBackgroundDrawable(ColorDrawable(0))
    }
    return dialog
  }

  /**
   * A null manager returns quietly and leaves both the callback and the dialog unset.
   */
  fun show(fragmentManager: FragmentManager?, callback: PasswordListener) {
    fragmentManager ?: return
    this.listener = callback
    super.show(fragmentManager, "ConfirmDialog")
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?,
  ): View {
    return inflater.inflate(R.layout.layout_admin_password_dialog, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    this.bindButtons()
  }

  override fun onDestroyView() {
    super.onDestroyView()
  }

  private fun bindButtons() {
    requireView().findViewById<ImageButton>(ViewIds.button0).setOnClickListener { this.handleKey("0") }
    requireView().findViewById<ImageButton>(ViewIds.button1).setOnClickListener { this.handleKey("1") }
    requireView().findViewById<ImageButton>(ViewIds.button2).setOnClickListener { this.handleKey("2") }
    requireView().findViewById<ImageButton>(ViewIds.button3).setOnClickListener { this.handleKey("3") }
    requireView().findViewById<ImageButton>(ViewIds.button4).setOnClickListener { this.handleKey("4") }
    requireView().findViewById<ImageButton>(ViewIds.button5).setOnClickListener { this.handleKey("5") }
    requireView().findViewById<ImageButton>(ViewIds.button6).setOnClickListener { this.handleKey("6") }
    requireView().findViewById<ImageButton>(ViewIds.button7).setOnClickListener { this.handleKey("7") }
    requireView().findViewById<ImageButton>(ViewIds.button8).setOnClickListener { this.handleKey("8") }
    requireView().findViewById<ImageButton>(ViewIds.button9).setOnClickListener { this.handleKey("9") }
    requireView().findViewById<ImageButton>(ViewIds.buttonDell).setOnClickListener { this.handleKey("del") }
    requireView().findViewById<ImageView>(ViewIds.btnClose).setOnClickListener { this.dismiss() }
  }

  private fun handleKey(key: String) {
    // Delete on an empty buffer changes nothing but still redraws the indicators.
    if (key == "del") {
      if (password.isNotEmpty()) {
        password = password.substring(0, password.length - 1)
      }
    } else {
      // Digits past the fourth are ignored, so a full entry is reported once. To report again the
      // user must delete and retype: 1234, then del, then 7 reports 1237.
      if (password.length == 4) {
        return
      }

      password += key
    }

    this.updateIndicators()
    this.notifyIfComplete()
  }

  private fun notifyIfComplete() {
    if (password.length == 4) {
      this.updateIndicators()
      listener?.onPasswordEntered(password)
    }
  }

  /**
   * Dot n is shown when at least n digits exist. For "12", dots one and two are visible and dots
   * three and four are gone.
   */
  private fun updateIndicators() {
    val length = password.length
    val view = requireView()
    view.findViewById<ImageView>(ViewIds.icInput1).visibility =
      if (length >= 1) View.VISIBLE else View.GONE

    view.findViewById<ImageView>(ViewIds.icInput2).visibility =
      if (length >= 2) View.VISIBLE else View.GONE

    view.findViewById<ImageView>(ViewIds.icInput3).visibility =
      if (length >= 3) View.VISIBLE else View.GONE

    view.findViewById<ImageView>(ViewIds.icInput4).visibility =
      if (length >= 4) View.VISIBLE else View.GONE
  }

  interface PasswordListener {
    fun onPasswordEntered(password: String)
  }
}
