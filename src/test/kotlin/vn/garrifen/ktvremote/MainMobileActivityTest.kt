package vn.garrifen.ktvremote

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.navigation.fragment.findNavController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The phone app from its start (MainActivity hands over to MainMobileActivity), on the box stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-port")
class MainMobileActivityTest {
    @get:Rule
    val standIn = BoxStandIn()

    private lateinit var activity: MainMobileActivity

    private fun view(id: Int) = activity.findViewById<View>(id)
    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun click(id: Int) = view(id).performClick()
    private fun destination() = activity.supportFragmentManager.findFragmentById(R.id.mNavHostFragment)!!
        .findNavController().currentDestination?.id
    private fun dialog(tag: String) = activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment?
    private fun wifiIcon() = shadowOf(activity.findViewById<ImageView>(R.id.imvBtnWifi).drawable).createdFromResId

    @Test
    fun startsConnectsAndTheWifiIconFollowsTheConnection() {
        activity = standIn.startPhone()
        assertEquals(R.id.mYoutubeFragment, destination())
        assertEquals("demo-key", App.instance.appConfig.apiKey)
        assertEquals(View.VISIBLE, view(R.id.llFooter).visibility)
        assertEquals(R.drawable.icon_bottom_wifi_connect, wifiIcon())
        click(R.id.imvBtnWifi)
        standIn.waitFor { dialog("ConfirmDialog")?.isAdded == true }
        assertTrue(dialog("ConfirmDialog")!!.requireView().findViewById<TextView>(ViewIds.tvMessage).text.contains("127.0.0.1"))
        dialog("ConfirmDialog")!!.dismiss()

        standIn.box.stop()
        standIn.waitFor { wifiIcon() == R.drawable.icon_bottom_wifi_disconnect }
        assertEquals(View.VISIBLE, view(R.id.rlNotificationConnect).visibility)
        click(R.id.imvBtnWifi)
        assertEquals("android.net.wifi.PICK_WIFI_NETWORK", shadowOf(activity).nextStartedActivity.action)
    }
}
