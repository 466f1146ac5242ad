/*
 * Runs the YouTube, SoundCloud and MixCloud tabs of the tablet app against the box that the
 * BoxStandIn rule runs, covering search, paging, suggestions and queueing. open starts the app,
 * and tap switches tabs, waiting until the nav host shows that tab's fragment with its list and
 * then storing its view in root. view, rows and search all read from root, so they see only the
 * tab tapped last. Queueing is confirmed through App's live queue and footer.
 */
package vn.garrifen.ktvremote.ui.main

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import vn.garrifen.ktvremote.App
import vn.garrifen.ktvremote.BoxStandIn
import vn.garrifen.ktvremote.laidOutRows
import vn.garrifen.ktvremote.MainActivity
import vn.garrifen.ktvremote.R

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
class OnlineMusicTest {
    @get:Rule
    val standIn = BoxStandIn()

    private val app get() = App.instance
    /**
     * Set by tap each time a tab is shown, so older views are never read after a switch.
     */
    private lateinit var root: View
    private lateinit var activity: MainActivity

    /** Starts the tablet app on the stand-in and opens a screen by tapping its tab. */
    private fun open(tab: Int) {
        activity = standIn.startTablet()
        tap(tab)
    }

    private fun tap(tab: Int) {
        // The !! throws for a tab id that is not one of the three in the map.
        val screen = mapOf(R.id.llTabYoutube to YoutubeFragment::class, R.id.llTabSC to SoundCloudFragment::class,
            R.id.llTabMC to MixCloudFragment::class)[tab]!!
        activity.findViewById<View>(tab).performClick()
        // The wait also needs the fragment's view to hold rcv, so root is never taken from a view
        // that is not created yet.
        standIn.waitFor { screen.isInstance(current()) && current()!!.view?.findViewById<View>(R.id.rcv) != null }
        root = current()!!.requireView()
    }

    private fun current() =
        activity.supportFragmentManager.findFragmentById(R.id.navHostFragment)!!.childFragmentManager.primaryNavigationFragment

    private fun <T : View> view(id: Int): T = root.findViewById(id)

    /**
     * Lays the list out so rows can be read. Laying it out shows the list's end, which can ask for
     * the next page.
     */
    private fun rowViews() = view<RecyclerView>(R.id.rcv).laidOutRows(4000)

    private fun rows(titleId: Int) = rowViews().map { it.findViewById<TextView>(titleId).text.toString() }

    /** Laying the rows out shows the list's end, which asks for the next page: settled waits for that page too. */
    private fun settled(titleId: Int, expected: List<String>) = standIn.waitFor(30) {
        // llLoading must also be GONE, so the next page's request has finished before the rows
        // count as final.
        rows(titleId) == expected && view<View>(R.id.llLoading).visibility == View.GONE
    }

    private fun search(text: String) {
        view<EditText>(R.id.edtSearch).setText(text)
        view<View>(R.id.btnSearch).performClick()
    }

    /** In the box's queue, or playing (the box starts a queued item at once when nothing plays). */
    private fun queuedAs(type: Int, extra: String) = (app.mediaListLive.value.orEmpty() + listOfNotNull(app.footerInfoLive.value?.mediaInfo))
        .any { it.type == type && it.extra == extra }

    @Test
    fun youtubeShowsTheConnectButtonUntilTheBoxAnswers() {
        // The test starts on SoundCloud so YouTube opens only after the box has stopped and
        // connectedState is false.
        open(R.id.llTabSC)
        standIn.box.stop()
        standIn.waitFor(30) { app.connectedState.value == false }
        tap(R.id.llTabYoutube)
        // The connect button shows at once, with no wait. After restart it must hide by itself
        // once the box answers again.
        assertEquals(View.VISIBLE, view<View>(R.id.btnConnect).visibility)
        standIn.restart()
        standIn.waitFor(30) { view<View>(R.id.btnConnect).visibility == View.GONE }
    }

    @Test
    fun youtubeSearchesSuggestsSwitchesPrefixAndQueues() {
        open(R.id.llTabYoutube)
        Thread.sleep(2100) // opening ran a search: the next one waits out its two-second window

        // "Karaoke paper" finds no video; the box's own song comes through 116
        search("paper")
        // Only the box's own 116 result appears, prefixed "[KARAOKE]".
        settled(R.id.tv_title, listOf("[KARAOKE] Paper Boats - The Lanterns"))
        val suggestions = listOf(R.id.tvSuggest1, R.id.tvSuggest2).map { view<TextView>(it) }
        standIn.waitFor { suggestions[0].text == "Paper Boats (Live)" }
        // Only one suggestion comes back, so the second slot stays INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, suggestions[1].visibility)

        Thread.sleep(2100) // the two-second search window
        view<View>(R.id.llSwitchPrefix).performClick()
        // Switching the prefix searches again without it and shows both videos.
        settled(R.id.tv_title, listOf("Paper Boats - The Lanterns", "Paper Boats (Live)"))

        suggestions[0].performClick()
        settled(R.id.tv_title, listOf("Paper Boats (Live)"))
        rowViews()[0].performClick()
        standIn.waitFor { queuedAs(6, "ytF5g6H7i8J") }
        // Depending on whether the box started the item at once, row 0 shows either its selected
        // mark or its playing icon.
        standIn.waitFor { listOf(R.id.ll_selected, R.id.imv_playing).any { rowViews()[0].findViewById<View>(it).visibility == View.VISIBLE } }
    }

    @Test
    fun soundCloudSearchesAndQueuesATrack() {
        open(R.id.llTabSC)
        settled(R.id.tv_song_name, listOf("Morning Coffee Beat", "Rainy Window Instrumental", "Piano Practice 1",
            "Guitar Loop Bolero", "Night Drive", "Kids Clap Song"))
        search("night")
        settled(R.id.tv_song_name, listOf("Night Drive"))
        // SoundCloud and MixCloud rows queue through their select button, not a tap on the whole
        // row.
        rowViews()[0].findViewById<View>(R.id.imv_btn_select).performClick()
        standIn.waitFor { queuedAs(7, "5005") }
        search("no such track")
        settled(R.id.tv_song_name, emptyList())
        // With no match, the list is empty and tvNoData shows the no_song_data string.
        assertEquals(activity.getString(R.string.no_song_data), view<TextView>(R.id.tvNoData).text.toString())
    }

    @Test
    fun soundCloudAndMixCloudShowLoadingWhileTheNextPageLoads() {
        open(R.id.llTabSC)
        for (tab in listOf(R.id.llTabSC, R.id.llTabMC)) {
            tap(tab)
            standIn.waitFor { rows(R.id.tv_song_name).size == 6 && view<View>(R.id.llLoading).visibility == View.GONE }
            // a short list scrolled to its last row asks for the next page; further scrolls wait for it
            view<RecyclerView>(R.id.rcv).apply { laidOutRows(100); scrollBy(0, 10000) }
            // This is checked with no wait: the scroll must show the loading row before the next
            // page arrives.
            assertEquals(View.VISIBLE, view<View>(R.id.llLoading).visibility)
            standIn.waitFor { view<View>(R.id.llLoading).visibility == View.GONE }
        }
    }

    @Test
    fun mixCloudSearchesAndQueuesAMix() {
        open(R.id.llTabMC)
        settled(R.id.tv_song_name, listOf("Party Mix 01", "Chill Sunday", "Bolero Night", "Retro Hits",
            "K-Pop Warmup", "Acoustic Set"))
        search("saigon")
        settled(R.id.tv_song_name, listOf("Bolero Night", "Retro Hits"))
        // Row 1 is the second search result, which is queued under its own extra.
        rowViews()[1].findViewById<View>(R.id.imv_btn_select).performClick()
        standIn.waitFor { queuedAs(8, "mc-retro-hits") }
    }
}
