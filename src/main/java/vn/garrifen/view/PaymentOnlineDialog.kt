/*
 * Shows a full-screen QR-code payment dialog with a title, price text, guide text and a countdown,
 * and reports back through PaymentCallback. The caller sets the public fields and calls show.
 * onViewCreated fills the texts, starts a CountDownTimer from countdownSeconds and loads qrCodeUrl
 * into the image with Picasso. When the timer finishes, the countdown text is hidden, an expiry
 * message is shown and onExpired is called, while any dismissal cancels the timer and calls
 * onDismissed. The four data fields are saved to and restored from the instance-state Bundle, so a
 * recreated dialog shows the same content.
 */
package vn.garrifen.view

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.squareup.picasso.Picasso
import util.time.text.format.DurationFormatter
import vn.garrifen.ktvremote.R
import vn.garrifen.ktvremote.ViewIds

class PaymentOnlineDialog : DialogFragment() {
    var callback: PaymentCallback? = null
    var paymentName: String = ""
    var priceDescription: String = ""
    var qrCodeUrl: String = ""
    var countdownSeconds: Int = 0
    /**
     * Set by startCountdown and cancelled in onDismiss; it holds the only reference to the running
     * timer.
     */
    private var countDownTimer: CountDownTimer? = null

    interface PaymentCallback {
        fun onDismissed()
        fun onExpired()
    }

    private fun startCountdown(seconds: Int) {
        // Total length in milliseconds with one tick per second: countdownSeconds = 90 gives 90000
        // ms, and the time-left text is refreshed about every 1000 ms until onFinish.
        countDownTimer = object : CountDownTimer((seconds * 1000).toLong(), 1000) {
            override fun onFinish() {
                activity?.runOnUiThread(object : Runnable {
                    override fun run() {
                        requireView().findViewById<TextView>(ViewIds.tvCountdown).visibility = View.GONE
                        // The error view takes the countdown's place and shows the
                        // expired-transaction string, and onExpired is called only after the views
                        // have changed.
                        requireView().findViewById<TextView>(ViewIds.tvErrrorPayment).visibility = View.VISIBLE
                        requireView().findViewById<TextView>(ViewIds.tvErrrorPayment).text = getString(R.string.state_transaction_expired)
                        callback?.let {
                            it.onExpired()
                        }
                    }
                })
            }

            override fun onTick(millisUntilFinished: Long) {
                activity?.runOnUiThread(object: Runnable {
                    override fun run() {
                        requireView().findViewById<TextView>(ViewIds.tvCountdown).text = getString(R.string.get_qrcode_time_left, DurationFormatter.formatMillis(millisUntilFinished))
                    }
                })
            }
        }
        countDownTimer?.start()
    }

    override fun onStart() {
        super.onStart()
        dialog?.apply {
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

    override fun onDismiss(dialog: DialogInterface) {
        // Cancelled before the callback so that onTick and onFinish stop once the dialog goes;
        // onDismissed runs for the close button as well as for any other dismissal.
        countDownTimer?.cancel()
        callback?.onDismissed()
        super.onDismiss(dialog)
    }

    /** The fields are set by the caller before show, so a recreated dialog takes them from here. */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        savedInstanceState?.let {
            paymentName = it.getString("paymentName", "")
            priceDescription = it.getString("priceDescription", "")
            qrCodeUrl = it.getString("qrCodeUrl", "")
            countdownSeconds = it.getInt("countdownSeconds")
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("paymentName", paymentName)
        outState.putString("priceDescription", priceDescription)
        outState.putString("qrCodeUrl", qrCodeUrl)
        // countdownSeconds is stored as it was set, not as the time left, so a recreated dialog
        // starts the countdown over from its full length.
        outState.putInt("countdownSeconds", countdownSeconds)
    }

    fun show(fragmentManager: FragmentManager?) {
        fragmentManager?.let { super.show(it, "NoticeDialog") }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.dialog_payment_online, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<ImageView>(ViewIds.btnClose).setOnClickListener(object: View.OnClickListener {
            override fun onClick(clickedView: View?) {
                dismiss()
            }
        })
        requireView().findViewById<TextView>(ViewIds.tvTitle).text = getString(R.string.payment_name, paymentName)
        requireView().findViewById<TextView>(ViewIds.tvPriceDescription).text = priceDescription
        requireView().findViewById<TextView>(ViewIds.tvDescription).text = getString(R.string.payment_guide, paymentName)

        // Started each time the view is created; with countdownSeconds left at 0 the timer
        // finishes right away and the expired state shows.
        startCountdown(countdownSeconds)

        activity?.runOnUiThread(object: Runnable {
            override fun run() {
                with(Picasso.get()) {
                    val creator = this.load(qrCodeUrl)
                    // Scaled to 200 by 200 pixels before being placed in the QR image view.
                    creator.resize(200, 200)
                    creator.into(requireView().findViewById<ImageView>(ViewIds.imvQrcode))
                }
            }
        })

        super.onViewCreated(view, savedInstanceState)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
