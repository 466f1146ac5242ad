package vn.garrifen.ktvremote

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import androidx.navigation.fragment.findNavController
import ktvbox.KtvBoxStub
import org.junit.Assert.assertTrue
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import vn.garrifen.ktvremote.p.EventBus
import vn.garrifen.ktvremote.view.AdminPasswordDialog

/**
 * Starts the box stand-in (stubs/) on free ports and points the app at it through the
 * ktv.box.* settings; afterwards stops the activities it launched, releases the app's socket
 * and stops the stand-in.
 */
class BoxStandIn : ExternalResource() {
    lateinit var box: KtvBoxStub
    private val launched = mutableListOf<ActivityController<*>>()

    /** Launches [type] as Android does; it is stopped after the test, so its observers of the static EventBus stop too. */
    fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): T {
        // Android creates manifest providers at start; Robolectric only on first use (Picasso's gives it its context)
        App.instance.contentResolver.acquireContentProviderClient("vn.garrifen.ktvremote.com.squareup.picasso")?.close()
        return Robolectric.buildActivity(type, intent).setup().also { launched += it }.get()
    }

    /** Starts the app on a phone as the launcher does: MainActivity hands over to MainMobileActivity, which loads, connects and has the box's footer. */
    fun startPhone(): MainMobileActivity {
        val started = shadowOf(launch(MainActivity::class.java)).nextStartedActivity
        val activity = launch(MainMobileActivity::class.java, started)
        val navHost = activity.supportFragmentManager.findFragmentById(R.id.mNavHostFragment)!!
        waitFor {
            navHost.findNavController().currentDestination?.id.let { it != null && it != R.id.mLoadingFragment } &&
                App.instance.connectedState.value == true && App.instance.footerInfoLive.value != null
        }
        return activity
    }

    /** Starts the tablet app as the launcher does and waits until it has loaded, connected and had the box's footer. */
    fun startTablet(): MainActivity {
        val activity = launch(MainActivity::class.java)
        val navHost = activity.supportFragmentManager.findFragmentById(R.id.navHostFragment)!!
        waitFor {
            navHost.findNavController().currentDestination?.id.let { it != null && it != R.id.loadingFragment } &&
                App.instance.connectedState.value == true && App.instance.footerInfoLive.value != null
        }
        return activity
    }

    override fun before() {
        // As in a new process: no event an earlier test posted on the static bus is replayed to this one's screens
        EventBus::class.java.getDeclaredField("publishers").apply { isAccessible = true }.let { (it.get(EventBus) as MutableMap<*, *>).clear() }
        box = KtvBoxStub(0, 0, "stubs/box-data.json")
        box.start()
        System.setProperty("ktv.box.host", "127.0.0.1")
        System.setProperty("ktv.box.port", box.tcpPort.toString())
        System.setProperty("ktv.box.httpPort", box.httpPort.toString())
        System.setProperty("ktv.api.root", "http://127.0.0.1:${box.httpPort}/")
        System.setProperty("ktv.net.probeIp", "127.0.0.1")
        System.setProperty("ktv.net.probeUrl", "http://127.0.0.1:${box.httpPort}/app/cfg")
        // The app was created before this rule ran, so its config has the API root already
        App.instance.appConfig.apiRootUrl = "http://127.0.0.1:${box.httpPort}/"
    }

    /** A box that was stopped comes back on the same ports. */
    fun restart() {
        box = KtvBoxStub(box.tcpPort, box.httpPort, "stubs/box-data.json")
        box.start()
    }

    override fun after() {
        // stopped, not destroyed: MainActivity ends the process when it is destroyed
        launched.forEach { runCatching { it.pause().stop() } }
        // what stopping posted is delivered now: a LiveData post left pending would swallow later posts of its type
        shadowOf(Looper.getMainLooper()).idle()
        App.instance.release()
        box.stop()
    }

    /** Enters [pin] (by default the box's admin password; '\b' is the delete key) on the admin password dialog that [fragments] shows. */
    fun enterPin(fragments: FragmentManager, pin: String = box.adminSetting("adminPassword").asString) {
        waitFor { fragments.fragments.any { it is AdminPasswordDialog && it.isResumed } }
        val dialog = fragments.fragments.first { it is AdminPasswordDialog }.requireView()
        val keys = listOf(ViewIds.button0, ViewIds.button1, ViewIds.button2, ViewIds.button3, ViewIds.button4,
            ViewIds.button5, ViewIds.button6, ViewIds.button7, ViewIds.button8, ViewIds.button9)
        pin.forEach { dialog.findViewById<View>(if (it == '\b') ViewIds.buttonDell else keys[it - '0']).performClick() }
    }

    /** Runs the main looper until [condition] holds, for at most [seconds]. */
    fun waitFor(seconds: Int = 30, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("condition not met within $seconds s", condition())
    }
}

/** The list's rows, laid out at [width] (a tablet's by default) and [height]. */
fun RecyclerView.laidOutRows(height: Int = 10000, width: Int = 1280): List<View> {
    measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
    layout(0, 0, width, height)
    return (0 until childCount).map { getChildAt(it) }
}

/** Those of the box's reply [commands] that still have observers on the static bus, which hold the pages that are gone. */
fun heldReplies(vararg commands: Int) = commands.filter { EventBus.observe(Class.forName("vn.garrifen.ktvremote.event.Command${it}Event")).hasObservers() }
