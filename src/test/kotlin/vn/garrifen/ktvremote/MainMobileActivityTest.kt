/*
 * Drives the phone MainMobileActivity against the BoxStandIn rule through its footer, bottom tabs,
 * left drawer, search box and list screens. Each test gets its activity from standIn.startPhone().
 * Each test then clicks views by id and polls standIn.waitFor until the box's reply shows. Lists
 * are read by laying out the RecyclerView of the screen shown in mNavHostFragment and pulling out
 * the row texts. Queueing is checked through App.instance's media list and footer info, which the
 * connection fills.
 */
package vn.garrifen.ktvremote

import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.navigation.fragment.findNavController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import vn.garrifen.ktvremote.menu.LeftMenu
import vn.garrifen.ktvremote.mobile.ui.MMixCloudFragment
import vn.garrifen.ktvremote.mobile.ui.MSoundCloudFragment

/** The phone app from its start (MainActivity hands over to MainMobileActivity), on the box stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-port")
class MainMobileActivityTest {
    /**
     * Every launch, box stop and restart, and wait goes through this rule.
     */
    @get:Rule
    val standIn = BoxStandIn()

    /**
     * Each test sets this from startPhone() before calling any helper.
     */
    private lateinit var activity: MainMobileActivity

    private fun view(id: Int) = activity.findViewById<View>(id)
    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun click(id: Int) = view(id).performClick()
    /**
     * The !! fails the test at once if the phone's nav host fragment is missing.
     */
    private fun destination() = activity.supportFragmentManager.findFragmentById(R.id.mNavHostFragment)!!
        .findNavController().currentDestination?.id
    private fun dialog(tag: String) = activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment?
    private fun screen() = activity.supportFragmentManager.findFragmentById(R.id.mNavHostFragment)!!
        .childFragmentManager.primaryNavigationFragment?.view

    /** The rows a list shows, laid out on a tall screen. */
    private fun rowViews(rcv: RecyclerView) = rcv.laidOutRows(4000, 411)

    /** The titles (view [titleId]) of the shown screen's list. */
    private fun rows(titleId: Int) = screen()?.findViewById<RecyclerView>(R.id.rcv)?.let { rcv ->
        rowViews(rcv).map { it.findViewById<TextView>(titleId)?.text.toString() }
    }

    /**
     * Rows are indexed in layout order. The call throws if no screen is shown or the list is
     * shorter than i + 1.
     */
    private fun screenRow(i: Int) = rowViews(screen()!!.findViewById(R.id.rcv))[i]

    /**
     * Setting the text and then firing IME_ACTION_SEARCH acts like the keyboard's search key.
     * Setting the text alone, with focus, is what brings up the YouTube suggestions further down.
     */
    private fun search(text: String) {
        activity.findViewById<EditText>(R.id.edtSearch).setText(text)
        activity.findViewById<EditText>(R.id.edtSearch).onEditorAction(EditorInfo.IME_ACTION_SEARCH)
    }

    /** In the box's queue, or playing (the box starts a queued item at once when nothing plays). */
    private fun queuedAs(type: Int, extra: String) =
        (App.instance.mediaListLive.value.orEmpty() + listOfNotNull(App.instance.footerInfoLive.value?.mediaInfo))
            .any { it.type == type && it.extra == extra }

    /**
     * Robolectric records the resource id each drawable was created from, so the icon can be
     * compared with R.drawable ids.
     */
    private fun wifiIcon() = shadowOf(activity.findViewById<ImageView>(R.id.imvBtnWifi).drawable).createdFromResId

    @Test
    fun startsConnectsAndTheWifiIconFollowsTheConnection() {
        activity = standIn.startPhone()
        assertEquals(R.id.mYoutubeFragment, destination())
        assertEquals("demo-key", App.instance.appConfig.apiKey)
        assertEquals(View.VISIBLE, view(R.id.llFooter).visibility)
        assertEquals(R.drawable.icon_bottom_wifi_connect, wifiIcon())
        // While connected, the Wi-Fi button opens the connection dialog, whose message must name
        // the loopback host.
        click(R.id.imvBtnWifi)
        standIn.waitFor { dialog("ConfirmDialog")?.isAdded == true }
        assertTrue(dialog("ConfirmDialog")!!.requireView().findViewById<TextView>(ViewIds.tvMessage).text.contains("127.0.0.1"))
        dialog("ConfirmDialog")!!.dismiss()

        standIn.box.stop()
        standIn.waitFor { wifiIcon() == R.drawable.icon_bottom_wifi_disconnect }
        // After the box stops, the icon switches to the disconnect drawable and the notification
        // bar shows. The same button then starts the system Wi-Fi picker.
        assertEquals(View.VISIBLE, view(R.id.rlNotificationConnect).visibility)
        click(R.id.imvBtnWifi)
        assertEquals("android.net.wifi.PICK_WIFI_NETWORK", shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun footerDrivesThePlayerAndTheVolumePanelHidesItself() {
        activity = standIn.startPhone()
        App.instance.remoteClient!!.enqueue(8, 0, "1001")
        App.instance.remoteClient!!.enqueue(8, 0, "1002")
        // The first item plays at once and the second waits, so the count reads "1" and the badge
        // shows.
        standIn.waitFor { text(R.id.selectedCount) == "1" && view(R.id.badgeSelected).visibility == View.VISIBLE }

        click(R.id.imvBtnPlayPause)
        // Play/pause shows its state through isSelected. Replay must clear that state again.
        standIn.waitFor { view(R.id.imvBtnPlayPause).isSelected }
        click(R.id.imvBtnReplay)
        standIn.waitFor { !view(R.id.imvBtnPlayPause).isSelected }
        val vocal = view(R.id.imvBtnVocal).isSelected
        click(R.id.imvBtnVocal)
        // The test compares only against the old state, so it passes whichever vocal mode the box
        // starts in.
        standIn.waitFor { view(R.id.imvBtnVocal).isSelected != vocal }

        click(R.id.imvBtnVolume)
        // The panel opens at once on click, so there is no wait here.
        assertEquals(View.VISIBLE, view(R.id.llVolume).visibility)
        val volume = text(R.id.tvVolume).toInt()
        click(R.id.imvBtnVolumeUp)
        standIn.waitFor { text(R.id.tvVolume) == (volume + 5).toString() }
        click(R.id.imvBtnVolumeDown)
        // Up and then down must return to the start, for example 40, then 45, then 40.
        standIn.waitFor { text(R.id.tvVolume) == volume.toString() }
        // Passing 10 to waitFor gives the panel time to hide itself with no further input.
        standIn.waitFor(10) { view(R.id.llVolume).visibility == View.GONE }

        click(R.id.imvBtnNext)
        standIn.waitFor { dialog("ConfirmDialog")?.isAdded == true }
        dialog("ConfirmDialog")!!.requireView().findViewById<Button>(ViewIds.btnConfirmDialogYes).performClick()
        // With nothing left waiting, the badge becomes INVISIBLE, not GONE.
        standIn.waitFor { text(R.id.selectedCount) == "0" && view(R.id.badgeSelected).visibility == View.INVISIBLE }
    }

    @Test
    fun bottomTabsOpenTheirScreensAndYoutubeHasTheKaraokeSwitch() {
        activity = standIn.startPhone()
        // The karaoke switch must be GONE on each of these four tabs.
        for ((tab, screen) in listOf(R.id.tabSoundCloud to R.id.mSoundCloudFragment, R.id.tabMixCloud to R.id.mMixCloudFragment,
                R.id.tabNewSongs to R.id.mSongsFragment, R.id.tabSelected to R.id.mSelectedSongsFragment)) {
            click(tab)
            standIn.waitFor { destination() == screen }
            assertEquals(View.GONE, view(R.id.enableKaraoke).visibility)
        }
        // The loop ends on the selected tab, so New songs is opened again and the test waits until
        // its list has loaded.
        click(R.id.tabNewSongs)
        standIn.waitFor { rows(R.id.tv_song_name)?.isNotEmpty() == true }

        click(R.id.tabYoutube)
        standIn.waitFor { destination() == R.id.mYoutubeFragment }
        assertEquals(View.VISIBLE, view(R.id.enableKaraoke).visibility)
        // The switch changes App.instance.karaokeEnabled synchronously, so both checks follow the
        // click without a wait.
        assertTrue(App.instance.karaokeEnabled)
        click(R.id.enableKaraoke)
        assertTrue(!App.instance.karaokeEnabled)
    }

    @Test
    fun leftDrawerOpensItsScreensAndTheInfo() {
        activity = standIn.startPhone()
        val menu = activity.findViewById<RecyclerView>(R.id.rvLeftMenu)
        val screens = listOf(R.id.mSingersFragment, R.id.mCategoriesFragment, R.id.mUsbFragment,
            R.id.mDownloadSongsFragment, R.id.mLanguageFragment)
        // The drawer's first five rows open these screens in this order. The drawer is opened
        // again before each row.
        for ((i, screen) in screens.withIndex()) {
            click(R.id.imvMenu)
            rowViews(menu)[i].performClick()
            standIn.waitFor { destination() == screen }
        }
        click(R.id.imvMenu)
        // The sixth row opens the info dialog, whose message must contain "1.6.6".
        rowViews(menu)[5].performClick()
        standIn.waitFor { dialog("ConfirmDialog")?.isAdded == true }
        assertTrue(dialog("ConfirmDialog")!!.requireView().findViewById<TextView>(ViewIds.tvMessage).text.contains("1.6.6"))
    }

    @Test
    fun searchBoxSuggestsOnYoutubeAndGoesToTheShownScreenElseToSongs() {
        activity = standIn.startPhone()
        // the drawer's singers item (the drawer itself has its own test)
        activity.onMenuSelected(LeftMenu("", MainMobileActivity.TYPE_SINGERS, 0))
        standIn.waitFor { destination() == R.id.mSingersFragment && rows(R.id.tv_singer_name)?.isNotEmpty() == true }
        search("lantern")
        // A search on a screen with its own list filters that list, so "lantern" leaves only "The
        // Lanterns".
        standIn.waitFor { rows(R.id.tv_singer_name) == listOf("The Lanterns") }

        click(R.id.tabYoutube)
        standIn.waitFor { destination() == R.id.mYoutubeFragment && screen() != null }
        // This turns karaoke off, since the click at start leaves it on.
        click(R.id.enableKaraoke)
        activity.findViewById<EditText>(R.id.edtSearch).requestFocus()
        // Text typed with focus, without the search action, fills rvSuggest. Tapping a suggestion
        // hides the list and shows that result.
        activity.findViewById<EditText>(R.id.edtSearch).setText("paper")
        val suggest = activity.findViewById<RecyclerView>(R.id.rvSuggest)
        standIn.waitFor { suggest.visibility == View.VISIBLE && rowViews(suggest).map { it.findViewById<TextView>(ViewIds.tvSuggest).text.toString() } == listOf("Paper Boats (Live)") }
        rowViews(suggest)[0].performClick()
        standIn.waitFor { suggest.visibility == View.GONE && rows(R.id.tv_title) == listOf("Paper Boats (Live)") }

        click(R.id.tabSelected)
        standIn.waitFor { destination() == R.id.mSelectedSongsFragment }
        search("paper")
        // The selected screen takes no search of its own, so the search goes to the songs screen.
        standIn.waitFor { destination() == R.id.mSongsFragment && rows(R.id.tv_song_name) == listOf("Paper Boats") }

        // last: each layout at the end of this list asks the box for the next page
        click(R.id.tabSoundCloud)
        // The first page holds six rows. The search below narrows them to one.
        standIn.waitFor { rows(R.id.tv_song_name)?.size == 6 }
        search("night")
        standIn.waitFor { rows(R.id.tv_song_name) == listOf("Night Drive") }
    }

    @Test
    fun youtubeShowsTheBoxsSongsAndVideosAndQueuesATappedVideo() {
        activity = standIn.startPhone()
        search("paper")
        // With karaoke on, only the karaoke-titled video comes back. Turning it off adds the plain
        // and live results.
        standIn.waitFor { rows(R.id.tv_title) == listOf("[KARAOKE] Paper Boats - The Lanterns") }
        click(R.id.enableKaraoke)
        search("paper")
        standIn.waitFor { rows(R.id.tv_title) == listOf("Paper Boats - The Lanterns", "Paper Boats (Live)") }
        // Taps the second row, "Paper Boats (Live)". The test then waits for its item in the box's
        // queue or player.
        screenRow(1).performClick()
        standIn.waitFor { queuedAs(6, "ytF5g6H7i8J") }
    }

    @Test
    fun soundCloudQueuesATappedTrack() {
        activity = standIn.startPhone()
        click(R.id.tabSoundCloud)
        standIn.waitFor { rows(R.id.tv_song_name)?.getOrNull(4) == "Night Drive" }
        // The fifth row is "Night Drive". Its select button queues it, not a tap on the row.
        screenRow(4).findViewById<View>(R.id.imv_btn_select).performClick()
        standIn.waitFor { queuedAs(7, "5005") }
    }

    @Test
    fun soundCloudAndMixCloudOpenedWhileDisconnectedLoadOnceTheBoxConnects() {
        activity = standIn.startPhone()
        // This is a lambda so each call re-reads the primary fragment, which changes when the tab
        // changes.
        val shown = { activity.supportFragmentManager.findFragmentById(R.id.mNavHostFragment)!!.childFragmentManager.primaryNavigationFragment }
        for ((tab, type, title) in listOf(Triple(R.id.tabSoundCloud, MSoundCloudFragment::class.java, "Night Drive"),
                Triple(R.id.tabMixCloud, MMixCloudFragment::class.java, "Retro Hits"))) {
            standIn.box.stop()
            standIn.waitFor { App.instance.connectedState.value == false }
            click(tab)
            // Opened while disconnected, each screen shows the not-connected text in tvNoData.
            // After the restart it must load its rows by itself, without being reopened.
            standIn.waitFor { type.isInstance(shown()) && shown()!!.view?.findViewById<TextView>(R.id.tvNoData)?.text ==
                activity.getString(R.string.not_connect_to_kara_box_yet) }
            standIn.restart()
            standIn.waitFor { rows(R.id.tv_song_name)?.contains(title) == true }
        }
    }

    @Test
    fun mixCloudQueuesATappedMix() {
        activity = standIn.startPhone()
        click(R.id.tabMixCloud)
        // The fourth row is "Retro Hits". It is queued through the row's select button.
        standIn.waitFor { rows(R.id.tv_song_name)?.getOrNull(3) == "Retro Hits" }
        screenRow(3).findViewById<View>(R.id.imv_btn_select).performClick()
        standIn.waitFor { queuedAs(8, "mc-retro-hits") }
    }
}
