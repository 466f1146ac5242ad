/*
 * Drives the tablet build of MainActivity through the selected, downloading and recent song tabs,
 * the USB file list, a phone number's favourites and the game wheel. The BoxStandIn rule supplies
 * the box. Each test starts the tablet activity and taps views by id. It then blocks in
 * standIn.waitFor until the box's replies show up in the app's live data or in the screen's rows.
 * Screen views are looked up through the nav host's primary fragment, so a screen must be opened
 * and waited for before its views are read. Queue state is read directly from App.instance's
 * mediaListLive and footerInfoLive.
 */
package vn.garrifen.ktvremote.ui.main

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import vn.garrifen.ktvremote.App
import vn.garrifen.ktvremote.BoxStandIn
import vn.garrifen.ktvremote.laidOutRows
import vn.garrifen.ktvremote.MainActivity
import vn.garrifen.ktvremote.R

/** The queue, USB, favourites and game screens as the tablet opens them, on the box stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
class QueueUsbFavGameTest {
    /**
     * JUnit applies the rule around every test, and every test starts its activity and waits
     * through it.
     */
    @get:Rule
    val standIn = BoxStandIn()

    private lateinit var activity: MainActivity
    /**
     * A getter with no backing field, so each access reads the App instance of the running test.
     */
    private val app get() = App.instance

    private fun click(id: Int) = activity.findViewById<View>(id).performClick()
    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    /**
     * Both !! fail at once if the nav host or its current screen is missing, rather than letting a
     * later lookup return null.
     */
    private fun screen(): Fragment = activity.supportFragmentManager.findFragmentById(R.id.navHostFragment)!!
        .childFragmentManager.primaryNavigationFragment!!
    private fun destination() = screen().findNavController().currentDestination?.id
    /**
     * Searches only inside the current screen's view, unlike click and text, which search the
     * whole activity.
     */
    private fun <T : View> view(id: Int): T = screen().requireView().findViewById(id)

    private fun start() {
        activity = standIn.startTablet()
    }

    /**
     * A screen counts as open only when the nav controller is at dest and the fragment's view
     * exists, so no view is read before it has been created.
     */
    private fun open(tap: Int, dest: Int) {
        click(tap)
        standIn.waitFor { destination() == dest && screen().view != null }
    }

    /** The list's rows, laid out. */
    private fun rows() = view<RecyclerView>(R.id.rcv).laidOutRows()

    private fun names() = rows().map { it.findViewById<TextView>(R.id.tv_song_name).text.toString() }
    /**
     * Matches by prefix, not equality. first throws when no laid-out row starts with the name,
     * which fails the test.
     */
    private fun row(name: String) = rows().first { it.findViewById<TextView>(R.id.tv_song_name).text.startsWith(name) }
    /**
     * True only when the no-data panel is visible and shows the given string resource, so the
     * selected and downloading tabs' empty messages are told apart.
     */
    private fun empty(textId: Int) = view<View>(R.id.llNoData).visibility == View.VISIBLE &&
        view<TextView>(R.id.tvNoData).text == activity.getString(textId)
    /**
     * Null while nothing plays or before any footer info has arrived.
     */
    private fun playing() = app.footerInfoLive.value?.mediaInfo?.name

    @Test
    fun selectedDownloadingAndRecentTabs() {
        start()
        open(R.id.rlTabSelected, R.id.selectedSongsFragment)
        assertTrue(empty(R.string.no_song_selected))

        // 1001 plays at once; 1002 and 1003 wait
        listOf("1001", "1002", "1003").forEach { app.remoteClient!!.enqueue(8, 0, it) }
        // Of the three songs enqueued, the first goes straight to playing, so the selected tab
        // lists two. The wait also pins which of them comes first.
        standIn.waitFor { names().size == 2 && names()[0].startsWith("Con Đường Hoa Sữa") }
        // Tapping rlUp on the second waiting song makes it the playing one, as the next wait
        // shows, and leaves one song waiting.
        row("Chuyến Xe Cuối Ngày").findViewById<View>(R.id.rlUp).performClick()
        standIn.waitFor { playing() == "Chuyến Xe Cuối Ngày" && names().size == 1 }
        // Deleting the last waiting song leaves the selected tab on its empty message.
        row("Con Đường Hoa Sữa").findViewById<View>(R.id.rlDelete).performClick()
        standIn.waitFor { empty(R.string.no_song_selected) }

        // 1030 is not on the box's disk: it downloads, and 57 moves its percent past 0
        app.remoteClient!!.enqueue(8, 0, "1030")
        view<View>(R.id.btnDownloading).performClick()
        // The regex accepts a percent from 1% upward with no leading zero, such as 3% or 40%, so
        // 0% keeps the wait going.
        standIn.waitFor { rows().size == 1 && row("Tàu Về Ga Nhỏ").findViewById<TextView>(R.id.tv_select).text.matches(Regex("[1-9]\\d*%")) }
        row("Tàu Về Ga Nhỏ").findViewById<View>(R.id.rlDelete).performClick()
        // Deleting the download also removes it from mediaListLive, so the wait checks both the
        // empty message and the empty queue.
        standIn.waitFor { empty(R.string.no_song_downloading) && app.mediaListLive.value!!.isEmpty() }

        view<View>(R.id.btnRecent).performClick()
        standIn.waitFor { names() == listOf("Mưa Chiều Phố Cũ") }
        // A song is still playing at this point, so tapping the recent song adds it to the queue
        // instead of playing it.
        rows()[0].findViewById<View>(R.id.imv_btn_song).performClick()
        standIn.waitFor { app.mediaListLive.value!!.map { it.name } == listOf("Mưa Chiều Phố Cũ") }
    }

    @Test
    fun usbFilesPageAndPlay() {
        start()
        // The USB entry lives in the side menu, so the menu button is tapped first.
        click(R.id.iBtnMenu)
        open(R.id.llMenuUsbSongs, R.id.usbFragment)
        // 45 files come in pages of 20 as the list reaches its end
        standIn.waitFor { names().size == 45 && view<View>(R.id.prgLoading).visibility == View.GONE }
        assertEquals("Tiec cuoi nam.mp4", names()[0])
        assertEquals("Clip 45.mp4", names()[44])
        row("Karaoke nha minh.mkv").findViewById<View>(R.id.imv_btn_song).performClick()
        standIn.waitFor { playing() == "Karaoke nha minh.mkv" }
    }

    @Test
    fun favouritesOfAPhoneNumber() {
        start()
        click(R.id.llFavSong)
        // The input dialog belongs to the activity's own fragment manager, not the nav host's, so
        // it is found there by its tag.
        standIn.waitFor { activity.supportFragmentManager.findFragmentByTag("InputDialog")?.view != null }
        val input = activity.supportFragmentManager.findFragmentByTag("InputDialog")!!.requireView()
        input.findViewById<EditText>(R.id.edtInput).setText("0901234567")
        input.findViewById<View>(R.id.btnOk).performClick()
        // Confirming the number navigates to the favourites screen, whose three rows come from the
        // box.
        standIn.waitFor { destination() == R.id.favSongFragment && screen().view != null && names().size == 3 }
        assertEquals("0901234567", view<TextView>(R.id.tvPhoneNumber).text.toString())
        row("Tuổi Mười Bảy").findViewById<View>(R.id.rlDelete).performClick()
        standIn.waitFor { names() == listOf("Mưa Chiều Phố Cũ", "Paper Boats") }

        // Nothing is playing yet, so select-all starts the first favourite and queues the other,
        // as the two checks in the wait show.
        view<View>(R.id.btnSelectAllSong).performClick()
        standIn.waitFor { playing() == "Mưa Chiều Phố Cũ" && app.mediaListLive.value!!.map { it.name } == listOf("Paper Boats") }

        view<View>(R.id.btnAddFavSong).performClick()
        standIn.waitFor { destination() == R.id.addFavSongFragment && screen().view != null && names().size == 20 }
        row("Gió Đầu Mùa").findViewById<View>(R.id.rlAddFavSong).performClick()
        // The toast is the only sign on the add screen that the song was added.
        standIn.waitFor { ShadowToast.getTextOfLatestToast() == "Added to favourites" }
        view<View>(R.id.llBtnBack).performClick()
        // Back shows three rows again: the two left after the delete plus the song just added.
        standIn.waitFor { destination() == R.id.favSongFragment && screen().view != null && names().size == 3 }
        assertTrue("Gió Đầu Mùa" in names())

        view<View>(R.id.llBtnLogout).performClick()
        // Logging out clears the session token and lands on the YouTube screen.
        standIn.waitFor { destination() == R.id.youtubeFragment && app.getSessionToken() == null }
    }

    @Test
    fun gameWheelSpinsByTheBoxsReply() {
        start()
        click(R.id.rlTabGame)
        // The game layout belongs to the activity, not to a nav screen, so the lookups use
        // activity.findViewById.
        standIn.waitFor { activity.findViewById<View>(R.id.layoutGame).visibility == View.VISIBLE }
        click(R.id.btnGameRotate)
        standIn.waitFor { activity.findViewById<View>(R.id.llResult).visibility == View.VISIBLE }
        val angle = activity.findViewById<ImageView>(R.id.imvWheel).rotation
        // A non-zero rotation shows the wheel was turned by the box's reply rather than left at
        // rest.
        assertTrue(angle != 0f && text(R.id.tvResult).isNotEmpty() && standIn.box.isInGame)

        // leaving tells the box (125)
        click(R.id.rlTabSelected)
        // Switching tabs both hides the game layout and ends the game on the box's side.
        standIn.waitFor { activity.findViewById<View>(R.id.layoutGame).visibility != View.VISIBLE && !standIn.box.isInGame }

        standIn.box.stop()
        // The longer wait gives the app time to notice that the box has gone.
        standIn.waitFor(30) { app.connectedState.value == false }
        click(R.id.rlTabGame)
        click(R.id.btnGameRotate)
        // With no connection, the rotate tap shows the not-connected toast instead of spinning,
        // and the toast is read at once with no wait.
        assertEquals(activity.getString(R.string.not_connect_to_kara_box_yet), ShadowToast.getTextOfLatestToast())
    }
}
