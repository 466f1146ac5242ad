/*
 * Drives the tablet MainActivity against the BoxStandIn rule and checks what the screen shows.
 * Each test first calls start(), which keeps the activity that the rule launched and checks that
 * it is connected. Each test then clicks views by id and polls standIn.waitFor until the box's
 * reply shows on screen. Confirmations are found through the fragment manager under the
 * "ConfirmDialog" tag. Configuration and live state are read from the App.instance singleton,
 * which all the tests share.
 */
package vn.garrifen.ktvremote

import android.content.Intent
import android.os.BatteryManager
import android.view.View
import android.widget.Button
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
import vn.garrifen.ktvremote.p.EventBus
import vn.garrifen.ktvremote.p.LanguageFlag
import vn.garrifen.ktvremote.view.AdminPasswordDialog

/** The tablet app from its start, on the box stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
class MainActivityTest {
    /**
     * Runs around every test. Launching, stopping and restarting the box, waiting and PIN entry
     * all go through this one instance.
     */
    @get:Rule
    val standIn = BoxStandIn()

    /**
     * Only start() sets this, and every helper below reads it. A helper called before start()
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var activity: MainActivity

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun click(id: Int) = activity.findViewById<View>(id).performClick()
    /**
     * Reads the nav host's current destination id. The !! makes the test fail at once if the host
     * fragment is missing.
     */
    private fun destination() = activity.supportFragmentManager.findFragmentById(R.id.navHostFragment)!!
        .findNavController().currentDestination?.id
    /**
     * Returns null while no fragment carries the tag, so waitFor can poll it. The cast throws if
     * the tagged fragment is not a DialogFragment.
     */
    private fun dialog(tag: String) = activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment?
    private fun dialogView(tag: String) = dialog(tag)!!.requireView()

    /** Starts MainActivity as the launcher does and waits until it has loaded and connected. */
    private fun start() {
        activity = standIn.startTablet()
        assertEquals(activity.getString(R.string.connected), text(R.id.tvConnect))
    }

    @Test
    fun startsLoadsConnectsAndShowsTheDefaultTab() {
        start()
        assertEquals(R.id.youtubeFragment, destination())
        // the remote config from /app/cfg was merged
        assertEquals("demo-key", App.instance.appConfig.apiKey)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layoutFooter).visibility)

        // The receiver gets the level straight from the broadcast and shows it with a space before
        // the percent sign, so 80 becomes "80 %".
        activity.sendBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80))
        standIn.waitFor { text(R.id.tvBatteryValue) == "80 %" }

        standIn.box.stop() // down long enough to be seen
        // This wait passes 30 instead of waitFor's default, because the label only changes once
        // the loss of the box has been noticed.
        standIn.waitFor(30) { text(R.id.tvConnect) == activity.getString(R.string.connecting) }
        // The box comes back while the same activity is still running, so the label must return to
        // connected without a relaunch.
        standIn.restart()
        standIn.waitFor(30) { text(R.id.tvConnect) == activity.getString(R.string.connected) }
    }

    @Test
    fun footerDrivesThePlayerAndShowsItsState() {
        start()
        val volume = text(R.id.tvFooterVolumeValue).toInt()
        click(R.id.iBtnVolumeUp)
        // Each press adds 5, so a footer showing 40 must reach 45.
        standIn.waitFor { text(R.id.tvFooterVolumeValue) == (volume + 5).toString() }

        val vocal = text(R.id.iBtnVocalSinger)
        click(R.id.iBtnVocalSinger)
        // The test compares only against the old label, so it passes whichever vocal mode the box
        // starts in.
        standIn.waitFor { text(R.id.iBtnVocalSinger) != vocal }

        App.instance.remoteClient!!.enqueue(8, 0, "1001")
        App.instance.remoteClient!!.enqueue(8, 0, "1002")
        // The first queued item starts at once, so one item stays selected and the second shows as
        // the next song.
        standIn.waitFor { text(R.id.tvCountSelectedSongs) == "1" && text(R.id.tvFooterNextSong).isNotEmpty() }
        val playing = text(R.id.tvFooterCurrentSong)
        assertTrue(playing != activity.getString(R.string.please_select_song))

        click(R.id.iBtnPlayPause)
        standIn.waitFor { text(R.id.iBtnPlayPause) == activity.getString(R.string.play) }

        click(R.id.iBtnNext)
        standIn.waitFor { dialog("ConfirmDialog") != null }
        // Next only skips after the Yes in the confirmation.
        dialogView("ConfirmDialog").findViewById<Button>(ViewIds.btnConfirmDialogYes).performClick()
        standIn.waitFor { text(R.id.tvFooterCurrentSong) != playing && text(R.id.tvCountSelectedSongs) == "0" }
    }

    @Test
    fun recordingStartsAndCancelsAfterConfirming() {
        start()
        // The record button may still be hidden right after start, so the click waits until it is
        // visible.
        standIn.waitFor { activity.findViewById<View>(R.id.iBtnRecord).visibility == View.VISIBLE }
        click(R.id.iBtnRecord)
        standIn.waitFor { dialog("ConfirmDialog") != null }
        dialogView("ConfirmDialog").findViewById<Button>(ViewIds.btnConfirmDialogYes).performClick()
        standIn.waitFor { text(R.id.iBtnRecord) == activity.getString(R.string.record_cancel) }

        click(R.id.iBtnRecord)
        // Here the test waits for isAdded, not just a non-null result: the fragment from the first
        // confirmation may still be found under the same tag.
        standIn.waitFor { dialog("ConfirmDialog")?.isAdded == true }
        dialogView("ConfirmDialog").findViewById<Button>(ViewIds.btnConfirmDialogYes).performClick()
        standIn.waitFor { text(R.id.iBtnRecord) == activity.getString(R.string.record) }
    }

    @Test
    fun infoAndConnectionDialogsShowVersionAndAddresses() {
        start()
        click(R.id.llMenuInfo)
        standIn.waitFor { dialog("ConfirmDialog") != null }
        assertTrue(dialogView("ConfirmDialog").findViewById<TextView>(ViewIds.tvMessage).text.contains("1.6.6"))
        // This is dismissed so the connection tile's dialog, under the same tag, is a new one.
        // That is why the next wait checks isAdded.
        dialog("ConfirmDialog")!!.dismiss()

        click(R.id.ctlConnection)
        standIn.waitFor { dialog("ConfirmDialog")?.isAdded == true }
        assertTrue(dialogView("ConfirmDialog").findViewById<TextView>(ViewIds.tvMessage).text.contains("127.0.0.1"))
    }

    @Test
    fun notConnectedTheConnectionTileOpensTheWifiPicker() {
        start()
        standIn.box.stop()
        standIn.waitFor(30) { App.instance.connectedState.value == false }
        click(R.id.ctlConnection)
        // With the box down, the tile starts the system Wi-Fi picker instead of opening a dialog.
        // Robolectric records the intent rather than launching it.
        assertEquals("android.net.wifi.PICK_WIFI_NETWORK", shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun languageFlagRelabelsTabsFooterAndMenu() {
        start()
        // Relabelling follows the event asynchronously, hence the wait.
        EventBus.post(LanguageFlag("en", false))
        standIn.waitFor { text(R.id.tvTabSingers) == "Singers" }
        assertEquals("Favourite songs", text(R.id.tvMenuFavSongs))
        EventBus.post(LanguageFlag("vi", false))
        // Only the move away from the English text is checked.
        standIn.waitFor { text(R.id.tvTabSingers) != "Singers" }
    }

    @Test
    fun adminPasswordOpensAdminOnlyWithTheBoxsYes() {
        start()
        fun enter(pin: String) {
            // The settings item is clicked only when no AdminPasswordDialog is showing, so the
            // second PIN goes into the dialog left open after the wrong one.
            if (activity.supportFragmentManager.fragments.none { it is AdminPasswordDialog }) click(R.id.llSetting)
            standIn.enterPin(activity.supportFragmentManager, pin)
        }
        enter("0000")
        standIn.waitFor { org.robolectric.shadows.ShadowToast.getTextOfLatestToast() == activity.getString(R.string.password_incorrect) }
        assertTrue(destination() != R.id.adminFragment)
        // The four \b characters, one per digit of the earlier 0000, come before 1234 in that same
        // dialog.
        enter("\b\b\b\b1234")
        standIn.waitFor { destination() == R.id.adminFragment }
    }

    @Test
    fun backOnAMainTabAsksToExit() {
        start()
        // This runs on the default YouTube tab, which counts as a main tab.
        activity.onBackPressed()
        standIn.waitFor { dialog("ConfirmDialog") != null }
        dialogView("ConfirmDialog").findViewById<Button>(ViewIds.btnConfirmDialogYes).performClick()
        assertTrue(activity.isFinishing)
    }
}
