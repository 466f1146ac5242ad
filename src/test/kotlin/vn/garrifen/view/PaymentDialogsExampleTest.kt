/*
 * Shows PaymentDialog and PaymentOnlineDialog in a bare AppCompatActivity under Robolectric, and
 * checks their text, callbacks and countdown. Each dialog is set up through its public fields
 * before show, then the main looper is idled so that its views exist. idleFor moves the clock on
 * to drive the countdown. A recreated activity checks that the online dialog gets its fields back.
 */
package vn.garrifen.view

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import vn.garrifen.ktvremote.R
import vn.garrifen.ktvremote.adapter.CompactAdapter
import vn.garrifen.ktvremote.model2.PaymentMethod

/** The payment dialogs are a library nothing in the app opens: this example shows each in a plain activity. */
@RunWith(RobolectricTestRunner::class)
class PaymentDialogsExampleTest {
    /**
     * Built and set up per test instance, and JUnit creates a new instance for every test.
     */
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    /**
     * Runs pending main-looper work without moving the clock, so dialog views get created but
     * countdowns do not advance.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun text(root: View, id: Int) = root.findViewById<TextView>(id).text.toString()

    @Test
    fun paymentDialogListsItsMethodsAndHandsOverTheChosenOne() {
        // PaymentMethod's first, third and fourth arguments are read back as the name, the price
        // and the logo.
        val methods = listOf(PaymentMethod("30 days", "momo", 50000, null), PaymentMethod("1 year", "zalopay", 450000, null))
        var picked: PaymentMethod? = null
        val dialog = PaymentDialog(object : CompactAdapter.ItemListener {
            override fun onItemClick(paymentMethod: PaymentMethod) { picked = paymentMethod }
        })
        dialog.description = "Choose a package"
        dialog.extraPackages = methods
        dialog.show(activity.supportFragmentManager)
        idle()

        val root = dialog.requireView()
        assertEquals("Choose a package", text(root, R.id.tvDescription))
        val rcv = root.findViewById<RecyclerView>(R.id.rcvExtraPackage)
        // RecyclerView creates child rows only when measured and laid out, and a fixed 800 by 800
        // pixel box holds both rows.
        rcv.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        rcv.layout(0, 0, 800, 800)
        val rows = (0 until rcv.childCount).map { rcv.getChildAt(it) }
        // Each row shows its name and its price with thousands grouped, so 50000 appears as
        // 50,000.
        assertEquals(listOf("30 days 50,000", "1 year 450,000"), rows.map { text(it, R.id.tvPaymentName) + " " + text(it, R.id.tvPaymentPrice) })
        // Tapping a row passes that row's PaymentMethod to the listener.
        rows[1].performClick()
        assertEquals(methods[1], picked)
    }

    @Test
    fun paymentOnlineDialogCountsDownAndShowsItsExpiry() {
        // Android creates manifest providers at start; Robolectric only on first use (Picasso's gives it its context)
        RuntimeEnvironment.getApplication().contentResolver.acquireContentProviderClient("vn.garrifen.ktvremote.com.squareup.picasso")?.close()
        val method = PaymentMethod("MoMo", "momo", 50000, "android.resource://vn.garrifen.ktvremote/drawable/ic_close")
        var expired = false
        val dialog = PaymentOnlineDialog()
        dialog.paymentName = method.name!!
        // %,d groups thousands using the default locale, turning 50000 into 50,000.
        dialog.priceDescription = String.format("%,d", method.price)
        dialog.qrCodeUrl = method.logo!!
        // Three seconds shows as 00:03, then as 00:02 once the clock has moved on one second.
        dialog.countdownSeconds = 3
        dialog.callback = object : PaymentOnlineDialog.PaymentCallback {
            override fun onDismissed() {}
            override fun onExpired() { expired = true }
        }
        dialog.show(activity.supportFragmentManager)
        idle()

        val root = dialog.requireView()
        assertEquals(activity.getString(R.string.payment_name, "MoMo"), text(root, R.id.tvTitle))
        assertEquals("50,000", text(root, R.id.tvPriceDescription))
        assertEquals(activity.getString(R.string.get_qrcode_time_left, "00:03"), text(root, R.id.tvCountdown))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(activity.getString(R.string.get_qrcode_time_left, "00:02"), text(root, R.id.tvCountdown))

        // Three more seconds pass the end, so onExpired runs and the countdown is replaced by the
        // expired message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue(expired)
        assertEquals(View.GONE, root.findViewById<View>(R.id.tvCountdown).visibility)
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.tvErrrorPayment).visibility)
        assertEquals(activity.getString(R.string.state_transaction_expired), text(root, R.id.tvErrrorPayment))
    }

    @Test
    fun paymentOnlineDialogKeepsItsPaymentWhenRecreated() {
        RuntimeEnvironment.getApplication().contentResolver.acquireContentProviderClient("vn.garrifen.ktvremote.com.squareup.picasso")?.close()
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        val dialog = PaymentOnlineDialog()
        dialog.paymentName = "MoMo"
        dialog.qrCodeUrl = "android.resource://vn.garrifen.ktvremote/drawable/ic_close"
        // 60 seconds reads as 01:00. It is unchanged after recreating because idle moves no time.
        dialog.countdownSeconds = 60
        dialog.show(controller.get().supportFragmentManager)
        idle()

        controller.recreate() // as on rotation: the dialog comes back without its fields set
        idle()
        // No tag is passed to show, so the dialog must add itself under the tag NoticeDialog.
        val restored = controller.get().supportFragmentManager.findFragmentByTag("NoticeDialog")!!
        // The title still carries the payment name, so the name survived the recreation.
        assertEquals(activity.getString(R.string.payment_name, "MoMo"), text(restored.requireView(), R.id.tvTitle))
        assertEquals(activity.getString(R.string.get_qrcode_time_left, "01:00"), text(restored.requireView(), R.id.tvCountdown))
    }
}
