/*
 * Opens the song-browsing screens from MainActivity's tabs and checks the rows that the box's
 * replies fill. The screens are new songs with search, singers, categories with paging, and
 * languages. Further tests cover the online-music menu's config switches and what tapping a song
 * does. Every wait goes through until, which moves the main looper's clock on each poll so that
 * RecyclerView changes get laid out. Row counts come from the adapter. Row text needs a laid-out
 * view holder, so rowText keeps retrying until that holder exists.
 */
package vn.garrifen.ktvremote.ui.main

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import java.time.Duration
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import vn.garrifen.ktvremote.App
import vn.garrifen.ktvremote.BoxStandIn
import vn.garrifen.ktvremote.MainActivity
import vn.garrifen.ktvremote.R

/** The song-browsing screens on a tablet, opened from MainActivity's tabs, against the box stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
class SongBrowsingTest {
    @get:Rule
    val standIn = BoxStandIn()

    private lateinit var activity: MainActivity

    @Before
    fun startApp() {
        activity = standIn.startTablet()
    }

    /** Waits as the stand-in rule does, also moving the clock on so the lists lay out their changes. */
    private fun until(seconds: Int = 30, condition: () -> Boolean) = standIn.waitFor(seconds) {
        // Moves the paused main looper on 50 ms at every poll. Without this, posted layout and
        // live-data work would not run while the wait spins.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        condition()
    }

    private fun host() = activity.supportFragmentManager.findFragmentById(R.id.navHostFragment) as NavHostFragment

    private fun screen(): Fragment = host().childFragmentManager.primaryNavigationFragment!!

    private fun open(tab: Int, screen: Class<*>) {
        // The tap is repeated on each poll until the wanted screen class is shown, so a tap that
        // does not navigate at once gets retried.
        until { activity.findViewById<View>(tab).performClick(); screen.isInstance(screen()) }
    }

    private fun list() = screen().requireView().findViewById<RecyclerView>(R.id.rcv)

    private fun rowText(position: Int, id: Int = R.id.tv_song_name): String {
        var text = ""
        until {
            // findViewHolderForAdapterPosition is null for a position that is not laid out yet.
            // Any null along the chain gives an empty string, which keeps the wait going.
            text = list().findViewHolderForAdapterPosition(position)?.itemView?.findViewById<TextView>(id)?.text?.toString() ?: ""
            text.isNotEmpty()
        }
        return text
    }

    /**
     * Counts the adapter's items whether or not they are laid out, so rows beyond the visible area
     * are included.
     */
    private fun waitForRows(count: Int) = until { list().adapter?.itemCount == count }

    private fun type(text: String) = screen().requireView().findViewById<EditText>(R.id.edtSearch).setText(text)

    private fun noData() = screen().requireView().findViewById<View>(R.id.llNoData).visibility

    @Test
    fun newSongsSearchListsTheBoxMatchesAndShowsNoDataWhenEmpty() {
        open(R.id.rlTabNewSongs, NewSongsFragment::class.java)
        waitForRows(8)

        type("tuoi")
        waitForRows(1)
        // The query has no diacritics yet matches the accented title: tuoi finds Tuổi Mười Bảy.
        assertEquals("Tuổi Mười Bảy", rowText(0))

        type("zzz")
        waitForRows(0)
        assertEquals(View.VISIBLE, noData())

        screen().requireView().findViewById<View>(R.id.btnSearchOnYoutube).performClick()
        until { host().navController.currentDestination?.id == R.id.youtubeFragment }
        // The YouTube screen receives the unmatched query as its keyword argument.
        assertEquals("zzz", screen().arguments?.getString("keyword"))
    }

    @Test
    fun singersSearchAndASingerOpensTheirSongs() {
        open(R.id.rlTabSingers, SingersFragment::class.java)
        waitForRows(8)
        type("lantern")
        waitForRows(1)
        // The lowercase partial query lantern finds The Lanterns, so the search ignores case and
        // matches inside a name.
        assertEquals("The Lanterns", rowText(0, R.id.tv_singer_name))

        list().findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        until { screen() is SongsSingerFragment }
        // The singer's screen lists five songs and shows the singer's name in its header.
        waitForRows(5)
        assertEquals("The Lanterns",
            screen().requireView().findViewById<TextView>(R.id.tv_singer_name).text.toString())
        assertEquals("Paper Boats", rowText(0))
    }

    @Test
    fun categorySongsPageOnScrollAndThePrefixSwitchWidensTheSearch() {
        open(R.id.rlTabCategories, CategoriesFragment::class.java)
        waitForRows(5)
        assertEquals("Bolero", rowText(1, R.id.tv_name))
        list().findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        until { screen() is SongsByCategoryFragment }
        waitForRows(6)
        assertEquals("Chuyến Xe Cuối Ngày", rowText(0))

        // Off: every category, 20 rows a page; the end of the list asks for the rest.
        screen().requireView().findViewById<View>(R.id.llSwitchPrefix).performClick()
        waitForRows(20)
        // Scrolling to the last of the 20 rows reaches the list's end, which asks for the next
        // page and brings the count to 30.
        list().scrollToPosition(19)
        waitForRows(30)
    }

    @Test
    fun languageSongsListTheLanguagesSongs() {
        open(R.id.rlTabLanguages, LanguageFragment::class.java)
        waitForRows(3)
        assertEquals("English", rowText(1, R.id.tv_name))
        list().findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        until { screen() is SongsByLanguageFragment }
        waitForRows(7)
        assertEquals("Paper Boats", rowText(0))
    }

    @Test
    fun onlineMusicMenuAndTheYoutubeButtonShowTheSourcesTheConfigEnables() {
        // Set before the fragment is added, so its first layout already reflects the flag.
        App.instance.appConfig.enableSoundCloud = false
        val menu = OnlineMusicFragment()
        // commitNow adds the menu synchronously, so its view exists on the next line.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, menu).commitNow()

        val view = menu.requireView()
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.llYoutube).visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.llSoundCloud).visibility)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.llMixCloud).visibility)

        // Turned off before the new-songs screen opens, and that screen then hides its YouTube
        // search button.
        App.instance.appConfig.enableYoutube = false
        open(R.id.rlTabNewSongs, NewSongsFragment::class.java)
        assertEquals(View.GONE, screen().requireView().findViewById<View>(R.id.btnSearchOnYoutube).visibility)
    }

    @Test
    fun tappedSongsPlayOrQueueAndTheRowsShowPlayingAndDownloadProgress() {
        open(R.id.rlTabNewSongs, NewSongsFragment::class.java)
        waitForRows(8)
        // Each call looks the holder up again, since rows can be rebound while a wait runs.
        val row = { i: Int -> list().findViewHolderForAdapterPosition(i)!!.itemView }
        // Nothing plays yet, so the first song starts; the not-yet-local 1014 is queued and downloads.
        row(0).findViewById<View>(R.id.imv_btn_select).performClick()
        until { row(0).findViewById<View>(R.id.imv_playing).visibility == View.VISIBLE }
        row(3).findViewById<View>(R.id.imv_btn_select).performClick()

        until { App.instance.mediaListLive.value?.map { it.id } == listOf("1014") }
        // imv_btn_select is read as text here: in this row it shows the queued song's download
        // percent.
        until { rowText(3, R.id.imv_btn_select) == "20%" }
    }
}
