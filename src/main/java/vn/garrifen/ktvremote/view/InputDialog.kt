/*
 * Prompts for one line of text in a full-screen, transparent dialog with the soft keyboard forced
 * open. Callers set message, inputType and listener before show; onViewCreated copies them into
 * the views, and bindListeners wires the controls. The OK button and the keyboard's Done action
 * both hide the keyboard and pass the current text to onInputConfirmed without dismissing, so
 * closing is up to the listener. The close icon dismisses without calling the listener.
 */
package vn.garrifen.ktvremote.view

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import vn.garrifen.ktvremote.R
import vn.garrifen.ktvremote.ViewIds

class InputDialog : DialogFragment(), View.OnClickListener {
  var listener: InputListener? = null
  var message: String = ""
  /**
   * An InputType bit mask applied to the edit field in onViewCreated; plain text by default.
   */
  var inputType = InputType.TYPE_CLASS_TEXT
  private var allCaps: Boolean = false
  private var text: String = ""

  /**
   * Runs on every start, so the full-screen size and keyboard mode are set again each time the
   * dialog becomes visible.
   */
  override fun onStart() {
    super.onStart()
    dialog?.let {
      it.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT)
      it.window?.setBackgroundDrawable(ColorDrawable(0))
      // ALWAYS_VISIBLE raises the keyboard when the window gains focus. ADJUST_NOTHING keeps the
      // full-screen layout from resizing or panning under the keyboard.
      it.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE or
          WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
    }
  }

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    val dialog = super.onCreateDialog(savedInstanceState)
    dialog.apply {
      requestWindowFeature(Window.FEATURE_NO_TITLE)
      window?.setBackgroundDrawable(ColorDrawable(0))
    }
    return dialog
  }

  override fun onClick(v: View?) {
    when (v?.id) {

    }
  }

  fun show(fragmentManager: FragmentManager?) {
    fragmentManager ?: return
    super.show(fragmentManager, "InputDialog")
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?,
  ): View {
    return inflater.inflate(R.layout.dialog_input, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    requireView().findViewById<TextView>(ViewIds.tvMessage).text = this.message
    requireView().findViewById<EditText>(ViewIds.edtInput).inputType = this.inputType

    if (this.allCaps)
      // The += builds a new filter array with AllCaps appended, so any filters the layout already
      // set are kept.
      requireView().findViewById<EditText>(ViewIds.edtInput).filters += InputFilter.AllCaps()

    requireView().findViewById<EditText>(ViewIds.edtInput).setText(this.text)

    this.bindListeners()

    super.onViewCreated(view, savedInstanceState)
  }

  override fun onDestroyView() {
    super.onDestroyView()
  }

  private fun bindListeners() {
    requireView().findViewById<ImageView>(ViewIds.btnClose).setOnClickListener {
      this.hideKeyboard(it)
      this.dismiss()
    }

    requireView().findViewById<Button>(ViewIds.btnOk).setOnClickListener {
      this.hideKeyboard(it)
      listener?.onInputConfirmed(requireView().findViewById<EditText>(ViewIds.edtInput).text.toString())
    }

    // Only IME_ACTION_DONE confirms; other actions pass through untouched.
    requireView().findViewById<EditText>(ViewIds.edtInput).setOnEditorActionListener { v, actionId, event ->
      if (actionId == EditorInfo.IME_ACTION_DONE) {
        requireView().findViewById<EditText>(ViewIds.edtInput).also { hideKeyboard(it) }
        listener?.onInputConfirmed(requireView().findViewById<EditText>(ViewIds.edtInput).text.toString())
      }

      // Returning false lets the editor also run its default handling for the action.
      return@setOnEditorActionListener false
    }
  }

  /**
   * Flag 0 hides the keyboard with no restricting flags; any view attached to the dialog's window
   * supplies the token.
   */
  fun hideKeyboard(view: View) {
    val imm: InputMethodManager =
      view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

    imm.hideSoftInputFromWindow(view.windowToken, 0)
  }

  interface InputListener {
    fun onInputConfirmed(text: String)
  }
}
