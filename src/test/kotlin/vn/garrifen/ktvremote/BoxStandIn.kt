package vn.garrifen.ktvremote

import android.os.Looper
import ktvbox.KtvBoxStub
import org.junit.Assert.assertTrue
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * Starts the box stand-in (stubs/) on free ports and points the app at it through the
 * ktv.box.* settings; afterwards releases the app's socket and stops the stand-in.
 */
class BoxStandIn : ExternalResource() {
    lateinit var box: KtvBoxStub

    override fun before() {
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
        App.instance.release()
        box.stop()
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
