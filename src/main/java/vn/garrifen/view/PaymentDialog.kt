/*
 * Shows a full-screen, untitled dialog with a description text and a compact list of payment
 * methods, and closes it from its close button. The caller sets description and extraPackages,
 * then calls show. onViewCreated wires the close button and builds a CompactAdapter from those
 * fields once, and the adapter hands item clicks to the listener given to the constructor.
 */
package vn.garrifen.view

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import vn.garrifen.ktvremote.R
import vn.garrifen.ktvremote.ViewIds
import vn.garrifen.ktvremote.adapter.CompactAdapter
import vn.garrifen.ktvremote.model2.PaymentMethod

class PaymentDialog(private val paymentListener: CompactAdapter.ItemListener?) : DialogFragment(),
    View.OnClickListener {

    /**
     * Read only once, in setupContent during onViewCreated, so values set after the view exists do
     * not reach the list or the text.
     */
    var extraPackages: List<PaymentMethod> = emptyList()
    var description: String = ""

    private var adapter: CompactAdapter? = null

    private fun initCloseButton() {
        requireView().findViewById<ImageView>(ViewIds.btnClose).setOnClickListener(this)
    }

    private fun setupContent() {
        requireView().findViewById<TextView>(ViewIds.tvDescription).run {
            text = this@PaymentDialog.description
        }
        // The listener must be non-null by this point, or this line throws when the view is
        // created; compact = true is passed straight to the adapter.
        adapter = CompactAdapter(paymentListener!!, compact = true)
        adapter?.items = extraPackages
        requireView().findViewById<RecyclerView>(ViewIds.rcvExtraPackage).run {
            this.adapter = this@PaymentDialog.adapter
        }
    }

    override fun onStart() {
        super.onStart()
        dialog?.apply {
            // Done in onStart because the dialog window exists only after creation; MATCH_PARENT
            // on both sides with a transparent background lets the inflated layout fill the
            // screen.
            window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).apply {
            this.requestWindowFeature(Window.FEATURE_NO_TITLE)
            this.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.btnClose -> {
                dismiss()
            }
        }
    }

    fun show(fragmentManager: FragmentManager?) {
        // A null manager shows nothing.
        fragmentManager?.let { super.show(it, "NoticeDialog") }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_payment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initCloseButton()
        setupContent()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
