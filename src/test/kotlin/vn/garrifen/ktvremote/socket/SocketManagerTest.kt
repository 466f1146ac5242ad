/*
 * Checks the app's socket link against the box that the BoxStandIn rule runs. One test connects,
 * sends a 116 request and watches EventBus for the matching Command116Event. The other drops the
 * box's clients and waits for connectedState to turn false and then true again. Both call connect
 * and wait for a true connectedState before they touch remoteClient.
 */
package vn.garrifen.ktvremote.socket

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import vn.garrifen.ktvremote.App
import vn.garrifen.ktvremote.BoxStandIn
import vn.garrifen.ktvremote.event.Command116Event
import vn.garrifen.ktvremote.p.EventBus

@RunWith(RobolectricTestRunner::class)
class SocketManagerTest {
    @get:Rule
    val standIn = BoxStandIn()

    private val app get() = App.instance

    @Test
    fun connectsAndASongQueryReachesItsEvent() {
        app.connect()
        standIn.waitFor { app.connectedState.value == true }

        var reply: String? = null
        // Only bodies starting with "[7," are kept, so other 116 traffic on the bus can't end the
        // wait. observeForever needs no lifecycle owner.
        EventBus.instance.observe(Command116Event::class.java).observeForever { if (it.body.startsWith("[7,")) reply = it.body }
        app.remoteClient!!.enqueue(116, 0, "[7,\"mua\",-1,-1,-1,-1,-1,[],10,0]")
        standIn.waitFor { reply != null }

        assertTrue(reply!!, reply!!.startsWith("[7,1,"))
        assertTrue(reply!!, reply!!.contains("Mưa"))
    }

    @Test
    fun aDroppedBoxIsNoticedAndReconnected() {
        app.connect()
        standIn.waitFor { app.connectedState.value == true }

        standIn.box.dropClients()
        standIn.waitFor(30) { app.connectedState.value == false }
        standIn.waitFor(30) { app.connectedState.value == true }
        // A count of 1 after the reconnect shows that one connection was opened, not two.
        assertEquals(1, standIn.box.clientCount)
    }
}
