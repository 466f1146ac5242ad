/*
 * Opens the phone's category, language, USB, downloading and selected screens as a user would and
 * checks their lists against the BoxStandIn rule's data. @Before launches the phone activity for
 * every test. openMenu then taps a drawer row, and the helpers read the rows of whichever fragment
 * is primary in mNavHostFragment. Queued and playing items are read from App.instance's live data,
 * which the box connection fills.
 */
package vn.garrifen.ktvremote

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The phone's categories, languages, USB, downloading and selected screens, opened as MainMobileActivity opens them, on the box stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-port")
class MobileScreensTest {
    @get:Rule
    val standIn = BoxStandIn()

    private lateinit var activity: MainMobileActivity
    /**
     * This is a getter, so each use reads App.instance afresh.
     */
    private val app get() = App.instance

    @Before
    fun start() {
        activity = standIn.startPhone()
    }

    /**
     * Both !! fail the test if no screen is shown. That is why the waits also check screen().view
     * != null.
     */
    private fun screen(): Fragment = activity.supportFragmentManager.findFragmentById(R.id.mNavHostFragment)!!
        .childFragmentManager.primaryNavigationFragment!!
    private fun destination() = screen().findNavController().currentDestination?.id
    /**
     * T is taken from the call site. A wrong type throws ClassCastException.
     */
    private fun <T : View> view(id: Int): T = screen().requireView().findViewById(id)

    /** A list's rows, laid out. */
    private fun rows(list: RecyclerView = view(R.id.rcv)) = list.laidOutRows(20000, 1080)

    private fun names(id: Int = R.id.tv_song_name) = rows().map { it.findViewById<TextView>(id).text.toString() }
    /**
     * Matches the first row whose text starts with name, so longer titles still match. It throws
     * NoSuchElementException if no row matches.
     */
    private fun row(name: String, id: Int = R.id.tv_song_name) = rows().first { it.findViewById<TextView>(id).text.startsWith(name) }
    private fun noData() = view<View>(R.id.llNoData).visibility == View.VISIBLE
    /**
     * Returns null while nothing plays.
     */
    private fun playing() = app.footerInfoLive.value?.mediaInfo?.name

    /** Taps the drawer's row with [icon] (its titles keep the language the activity started in) and waits for [dest]'s view. */
    private fun openMenu(icon: Int, dest: Int) {
        activity.findViewById<View>(R.id.imvMenu).performClick()
        rows(activity.findViewById(R.id.rvLeftMenu))
            .first { shadowOf(it.findViewById<ImageView>(R.id.imvMenuIcon).drawable).createdFromResId == icon }.performClick()
        standIn.waitFor { destination() == dest && screen().view != null }
    }

    @Test
    fun categoriesAndLanguagesOpenTheirSongs() {
        openMenu(R.drawable.icon_menu_category, R.id.mCategoriesFragment)
        // The loading spinner must also be gone, so no further page is pending.
        standIn.waitFor { names(R.id.tvTitle).size == 5 && view<View>(R.id.prgLoading).visibility == View.GONE }
        assertEquals(listOf("Nhạc Trẻ", "Bolero", "Trữ Tình", "Pop Ballad", "Thiếu Nhi"), names(R.id.tvTitle))
        row("Bolero", R.id.tvTitle).performClick()
        // Tapping Bolero opens the songs screen filtered to its six songs.
        standIn.waitFor { destination() == R.id.mSongsFragment && screen().view != null && names().size == 6 }
        assertEquals(listOf("Chuyến Xe Cuối Ngày", "Thư Gửi Người Xa", "Đêm Trăng Làng Biển", "Chiếc Lá Bên Thềm", "Dòng Sông Tuổi Thơ", "Tàu Về Ga Nhỏ"), names())

        openMenu(R.drawable.icon_menu_language, R.id.mLanguageFragment)
        standIn.waitFor { names(R.id.tvTitle) == listOf("Tiếng Việt", "English", "Korean") }
        row("Korean", R.id.tvTitle).performClick()
        // Korean lists exactly one song.
        standIn.waitFor { destination() == R.id.mSongsFragment && screen().view != null && names() == listOf("Seoul Night Walk") }
    }

    @Test
    fun usbFilesPageToTheEndAndPlay() {
        openMenu(R.drawable.icon_menu_usb, R.id.mUsbFragment)
        // 45 files come in pages of 20 as the list reaches its end
        standIn.waitFor { names().size == 45 && view<View>(R.id.prgLoading).visibility == View.GONE }
        // The 45th file, at index 44, comes from the last page.
        assertEquals("Clip 45.mp4", names()[44])
        // The row's song button plays the file straight away.
        row("Karaoke nha minh.mkv").findViewById<View>(R.id.imv_btn_song).performClick()
        standIn.waitFor { playing() == "Karaoke nha minh.mkv" }
    }

    @Test
    fun downloadingShowsProgressAndCancels() {
        // 1030 is not on the box's disk: it downloads, and 57 moves its percent past 0
        app.remoteClient!!.enqueue(8, 0, "1030")
        openMenu(R.drawable.icon_menu_downloading, R.id.mDownloadSongsFragment)
        // Matches a percentage with no leading zero, so "57%" passes and "0%" does not.
        standIn.waitFor { rows().size == 1 && row("Tàu Về Ga Nhỏ").findViewById<TextView>(R.id.tv_select).text.matches(Regex("[1-9]\\d*%")) }
        row("Tàu Về Ga Nhỏ").findViewById<View>(R.id.rlDelete).performClick()
        // Deleting the download must clear the screen and both the filtered list and the box's
        // queue.
        standIn.waitFor { noData() && app.filteredListLive.value!!.isEmpty() && app.mediaListLive.value!!.isEmpty() }
    }

    @Test
    fun selectedSongsMoveUpAndRemove() {
        activity.findViewById<View>(R.id.tabSelected).performClick()
        // The list starts empty, so the no-data view is showing.
        standIn.waitFor { destination() == R.id.mSelectedSongsFragment && screen().view != null && noData() }
        // 1001 plays at once; 1002 and 1003 wait
        listOf("1001", "1002", "1003").forEach { app.remoteClient!!.enqueue(8, 0, it) }
        // Two items wait, headed by "Con Đường Hoa Sữa".
        standIn.waitFor { names().size == 2 && names()[0].startsWith("Con Đường Hoa Sữa") }
        row("Chuyến Xe Cuối Ngày").findViewById<View>(R.id.rlUp).performClick()
        // Moving "Chuyến Xe Cuối Ngày" up makes it the playing item, leaving one waiting.
        standIn.waitFor { playing() == "Chuyến Xe Cuối Ngày" && names().size == 1 }
        row("Con Đường Hoa Sữa").findViewById<View>(R.id.rlDelete).performClick()
        // Removing the last waiting item empties the box's queue and brings back the no-data view.
        standIn.waitFor { noData() && app.mediaListLive.value!!.isEmpty() }
    }
}
