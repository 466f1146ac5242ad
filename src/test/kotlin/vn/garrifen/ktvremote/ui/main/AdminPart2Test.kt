/*
 * Runs the second half of the admin area against the box that the BoxStandIn rule runs: song
 * management with its nested tabs, the music store with scans and database downloads, online
 * sources with YouTube settings, and the diagnostic page. Helpers resolve fragments at three
 * levels. shown() is the nav host's current destination, page() is the admin shell's frame
 * content, and sub() is the tab inside a manage-songs page. v, text, tap and rows take a fragment,
 * so screens that are their own destinations, such as AdminUpdateDbFragment and
 * AdminDiagnosticFragment, are queried through shown(). heldReplies checks after pages are left
 * confirm that nothing still holds those replies.
 */
package vn.garrifen.ktvremote.ui.main

import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import vn.garrifen.ktvremote.App
import vn.garrifen.ktvremote.BoxStandIn
import vn.garrifen.ktvremote.MainActivity
import vn.garrifen.ktvremote.R
import vn.garrifen.ktvremote.ViewIds
import vn.garrifen.ktvremote.heldReplies
import vn.garrifen.ktvremote.ui.main.admin.AdminAddAutoPlayFragment
import vn.garrifen.ktvremote.ui.main.admin.AdminAutoplayFragment
import vn.garrifen.ktvremote.ui.main.admin.AdminCleanUpHddFragment
import vn.garrifen.ktvremote.ui.main.admin.AdminDiagnosticFragment
import vn.garrifen.ktvremote.ui.main.admin.AdminManagerSongsFragment
import vn.garrifen.ktvremote.ui.main.admin.AdminMusicStoreFragment
import vn.garrifen.ktvremote.ui.main.admin.AdminOnlineMusicFragment
import vn.garrifen.ktvremote.ui.main.admin.AdminRemoveSongs
import vn.garrifen.ktvremote.ui.main.admin.AdminUpdateDbFragment
import vn.garrifen.ktvremote.ui.main.admin.AdminYoutubeFragment
import vn.garrifen.ktvremote.ui.main.admin.FragAdminGeneral
import vn.garrifen.ktvremote.view.ConfirmDialog
import vn.garrifen.ktvremote.view.ScanHddDiaLog
import java.time.Duration

/** The admin area, part 2 (songs, music store, online sources, diagnostic), from the app's start on the box stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
class AdminPart2Test {
    @get:Rule
    val standIn = BoxStandIn()

    private lateinit var activity: MainActivity

    private fun navHost() = activity.supportFragmentManager.findFragmentById(R.id.navHostFragment)!!
    private fun destination() = navHost().findNavController().currentDestination?.id
    private fun shown() = navHost().childFragmentManager.primaryNavigationFragment
    /**
     * as? makes this null instead of throwing while another destination is shown, so waitIn can
     * poll across navigation.
     */
    private fun page(): Fragment? = (shown() as? AdminFragment)?.childFragmentManager?.findFragmentById(R.id.frame)
    /** The manage-songs tab shown inside the page. */
    private fun sub(): Fragment? = page()?.childFragmentManager?.findFragmentById(R.id.frame)
    /**
     * The default f is evaluated at each call, so leaving it out always means the page shown now.
     */
    private fun <T : View> v(id: Int, f: Fragment? = page()): T = f!!.requireView().findViewById(id)
    private fun text(id: Int, f: Fragment? = page()) = v<TextView>(id, f).text.toString()
    private fun tap(id: Int, f: Fragment? = page()) = v<View>(id, f).performClick()
    private fun toast() = ShadowToast.getTextOfLatestToast()?.toString()
    private fun box(key: String) = standIn.box.adminSetting(key)
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * Returns only the attached row views, in child order. Rows not laid out are absent.
     */
    private fun rows(id: Int, f: Fragment?) = v<RecyclerView>(id, f).let { r -> (0 until r.childCount).map { r.getChildAt(it) } }
    private fun rowNames(id: Int, f: Fragment?) = rows(id, f).map { it.findViewById<TextView>(R.id.tv_song_name).text.toString() }
    /**
     * crossinline lets f run inside the waitFor lambda. f is called twice per check, once for the
     * type and once for isResumed.
     */
    private inline fun <reified T> waitIn(crossinline f: () -> Fragment?) = standIn.waitFor { f() is T && f()!!.isResumed }

    /** Starts the app, enters the admin PIN on the settings item and waits for the general grid. */
    private fun openAdmin() {
        activity = standIn.startTablet()
        activity.findViewById<View>(R.id.llSetting).performClick()
        standIn.enterPin(activity.supportFragmentManager)
        // No destination wait is needed because page() stays null until the admin shell is shown.
        waitIn<FragAdminGeneral> { page() }
    }

    /** Taps a tile of the general grid by its title. */
    private fun openTile(title: String) {
        // All 8 tiles must be bound before first() looks for the title, or it would throw.
        standIn.waitFor { v<RecyclerView>(R.id.rcv).childCount == 8 }
        rows(R.id.rcv, page()).first { it.findViewById<TextView>(R.id.tv_title).text == title }.performClick()
    }

    @Test
    fun manageSongsAutoplayAddRemoveAndCleanUpTheHdd() {
        openAdmin()
        activity.findViewById<View>(R.id.rlManagerSongs).performClick()
        waitIn<AdminManagerSongsFragment> { page() }
        waitIn<AdminAutoplayFragment> { sub() }
        // The autoplay tab loads the box's two songs, and removing row 0 leaves only the second.
        standIn.waitFor { rowNames(R.id.rcv, sub()) == listOf("Mưa Chiều Phố Cũ", "Chuyến Xe Cuối Ngày") }
        rows(R.id.rcv, sub())[0].findViewById<View>(R.id.btn_remove).performClick()
        standIn.waitFor { rowNames(R.id.rcv, sub()) == listOf("Chuyến Xe Cuối Ngày") }

        // btnAddAutoPlay belongs to the page's tab bar, and tapping it swaps the tab shown in
        // sub().
        tap(R.id.btnAddAutoPlay)
        waitIn<AdminAddAutoPlayFragment> { sub() }
        v<EditText>(R.id.edtSearch, sub()).setText("Gió Đầu Mùa")
        standIn.waitFor { rowNames(R.id.rcv, sub()) == listOf("Gió Đầu Mùa") }
        rows(R.id.rcv, sub())[0].findViewById<View>(R.id.btn_add).performClick()
        standIn.waitFor { toast() == activity.getString(R.string.success_add_auto_play) }
        // The box's array is compared as JSON text, so element order matters.
        assertEquals("[1003,1004]", box("autoplay").toString())

        tap(R.id.btnRemoveSongs)
        waitIn<AdminRemoveSongs> { sub() }
        v<EditText>(R.id.edtSearch, sub()).setText("Gió Đầu Mùa")
        standIn.waitFor { rowNames(R.id.rcv, sub()) == listOf("Gió Đầu Mùa") }
        rows(R.id.rcv, sub())[0].findViewById<View>(R.id.btn_remove_song).performClick()
        // Both the count toast and the empty-list view must appear before the loading bar is
        // checked as hidden.
        standIn.waitFor { toast() == "Songs removed: 1" && v<View>(R.id.llNoData, sub()).visibility == View.VISIBLE }
        assertEquals(View.GONE, v<View>(R.id.prgLoading, sub()).visibility)

        tap(R.id.btnCleanUpHdd) // the tab bar's button comes first in the page
        waitIn<AdminCleanUpHddFragment> { sub() }
        // This is checked right after the switch: the tabs left behind must hold no replies.
        assertEquals(listOf<Int>(), heldReplies(28, 30, 29, 40))
        standIn.waitFor { text(R.id.tvHddStatus, sub()).startsWith("HDD:") && v<RecyclerView>(R.id.rcvLanguage, sub()).childCount == 3 }
        rows(R.id.rcvLanguage, sub())[0].findViewById<CompoundButton>(R.id.cbSelect).performClick()
        // The start button inside the clean-up tab shares its id with the tab-bar button, so sub()
        // picks it.
        tap(R.id.btnCleanUpHdd, sub())
        standIn.waitFor { text(R.id.tvClearingStatus, sub()).startsWith("Cleaning ") }
        // While cleaning runs, start is hidden and Cancel is shown. The box's hddClean value then
        // begins with "[2,".
        assertEquals(View.GONE, v<View>(R.id.btnCleanUpHdd, sub()).visibility)
        assertEquals(View.VISIBLE, v<View>(R.id.btnCancel, sub()).visibility)
        assertTrue(box("hddClean").asString.startsWith("[2,"))
        tap(R.id.btnCancel, sub())
        standIn.waitFor { v<View>(R.id.btnCleanUpHdd, sub()).visibility == View.VISIBLE && text(R.id.tvClearingStatus, sub()) == "Clean-up cancelled" }
        // Cancel replaces the box's hddClean value and restores the start button.
        assertEquals("[3]", box("hddClean").asString)
        activity.findViewById<View>(R.id.rlMusicStore).performClick()
        waitIn<AdminMusicStoreFragment> { page() }
        assertEquals(listOf<Int>(), heldReplies(94))
    }

    @Test
    fun musicStoreSavesHddSongsScansAndDownloadsTheDb() {
        openAdmin()
        activity.findViewById<View>(R.id.rlMusicStore).performClick()
        waitIn<AdminMusicStoreFragment> { page() }
        standIn.waitFor { text(R.id.edtPassword) == "0000" && v<CompoundButton>(R.id.swbEnableHddSongs).isChecked }
        v<CompoundButton>(R.id.swbEnableHddSongs).isChecked = false
        tap(R.id.btnSave)
        // Turning off HDD songs hides the Singers tab in the main activity after the save.
        standIn.waitFor { activity.findViewById<View>(R.id.rlTabSingers).visibility == View.GONE }
        assertFalse(box("musicStore").asJsonArray[1].asBoolean)

        val fm = activity.supportFragmentManager
        // The scan and confirm dialogs sit on the activity's fragment manager and are found by
        // tag. scan is a lambda because the dialog goes away between scans.
        val scan = { fm.findFragmentByTag("ScanHddDiaLog") as ScanHddDiaLog? }
        fun scanView(id: Int) = scan()?.view?.findViewById<TextView>(id)
        // Starting a scan takes a ConfirmDialog Yes, and then the scan dialog's message turns to
        // "Scanning HDD ".
        fun startScan() {
            tap(R.id.btnScanHdd)
            standIn.waitFor { fm.findFragmentByTag("ConfirmDialog")?.isResumed == true }
            (fm.findFragmentByTag("ConfirmDialog") as ConfirmDialog).requireView().findViewById<View>(ViewIds.btnConfirmDialogYes).performClick()
            standIn.waitFor { scanView(ViewIds.tvConfirmDialogMessage)?.text?.startsWith("Scanning HDD ") == true }
        }
        startScan() // runs to its end: Cancel turns to Complete
        standIn.waitFor { scanView(ViewIds.btnConfirmDialogOk)?.text == activity.getString(R.string.complete) }
        assertTrue(scanView(ViewIds.tvConfirmDialogMessage)!!.text.startsWith("Scan complete"))
        assertEquals(View.GONE, scan()!!.requireView().findViewById<View>(ViewIds.pgbLoading).visibility)
        scanView(ViewIds.btnConfirmDialogOk)!!.performClick()
        standIn.waitFor { scan() == null }
        startScan()
        scanView(ViewIds.btnConfirmDialogOk)!!.performClick() // Cancel
        standIn.waitFor { box("scan").asString == "cancelled" && scan() == null }

        tap(R.id.btnDownloadDb)
        waitIn<AdminUpdateDbFragment> { shown() }
        // This is checked as soon as the update page shows: the pages left behind must hold no
        // replies.
        assertEquals(listOf<Int>(), heldReplies(74, 64))
        tap(R.id.btnDbLite, shown()) // runs to its end: OK
        standIn.waitFor { text(R.id.tvStatus, shown()).startsWith("Downloading database 1 ") && v<View>(R.id.btnCancel, shown()).visibility == View.VISIBLE }
        standIn.waitFor { text(R.id.tvStatus, shown()) == "Downloaded database 1" && v<View>(R.id.btnOk, shown()).visibility == View.VISIBLE }
        assertEquals(View.GONE, v<View>(R.id.btnCancel, shown()).visibility)
        tap(R.id.btnOk, shown())
        waitIn<AdminMusicStoreFragment> { page() }
        tap(R.id.btnDownloadUserDb)
        waitIn<AdminUpdateDbFragment> { shown() }
        standIn.waitFor { text(R.id.tvStatus, shown()).startsWith("Downloading user database ") }
        // Cancelling the user database download returns to the store page. The wait is for the
        // exact db value that the box then stores.
        tap(R.id.btnCancel, shown())
        waitIn<AdminMusicStoreFragment> { page() }
        standIn.waitFor { box("db").asString == "46:4" }

        tap(R.id.btnUpdateFromCloud)
        waitIn<AdminUpdateDbFragment> { shown() }
        // When the cloud has nothing newer, the page shows the up-to-date text with OK and no
        // download.
        standIn.waitFor { text(R.id.tvStatus, shown()) == "Song database is up to date" && v<View>(R.id.btnOk, shown()).visibility == View.VISIBLE }
    }

    @Test
    fun onlineSourcesPingAndSaveThenYoutubeSettings() {
        openAdmin()
        openTile("Online")
        waitIn<AdminOnlineMusicFragment> { page() }
        val ping = { rows(R.id.rcv, page())[0].findViewById<TextView>(R.id.tvPing).text.toString() }
        standIn.waitFor { v<RecyclerView>(R.id.rcv).childCount == 3 && v<View>(R.id.prgLoading).visibility == View.GONE }
        val first = ping()
        // idle(1000) advances the paused main looper a second per check so the repeating ping can
        // update row 0.
        standIn.waitFor { idle(1000); ping() != first }
        v<CompoundButton>(R.id.sbSoundCloud).isChecked = false
        tap(R.id.btnSave)
        standIn.waitFor { toast() == "Saved" }
        // With SoundCloud switched off, the box's online array holds false at index 1.
        assertFalse(box("online").asJsonArray[1].asBoolean)

        tap(R.id.btnSettingsYoutube)
        waitIn<AdminYoutubeFragment> { page() }
        assertEquals(listOf<Int>(), heldReplies(49, 87))
        // The used cache and the selected output button come from the box after the page opens.
        standIn.waitFor { text(R.id.tvUsedCacheSpace) == "12 GB" && v<View>(R.id.btnOutput720).isSelected }
        tap(R.id.btnOutput1080)
        tap(R.id.btnCacheQuality4k)
        tap(R.id.btnSave)
        // Output and cache quality are saved together, as strings, at indexes 1 and 3 of the box's
        // youtube array.
        standIn.waitFor { box("youtube").asJsonArray.let { it[1].asString == "1080" && it[3].asString == "4k" } }
        tap(R.id.rlBack) // the page shows the box's 4K when it comes again
        waitIn<AdminOnlineMusicFragment> { page() }
        assertEquals(listOf<Int>(), heldReplies(88))
        tap(R.id.btnSettingsYoutube)
        waitIn<AdminYoutubeFragment> { page() }
        // Reopening reads the box again, so the saved 4K button shows as selected.
        standIn.waitFor { v<View>(R.id.btnCacheQuality4k).isSelected }
    }

    @Test
    fun diagnosticPingsSearchesAndShowsDownloadInfo() {
        openAdmin()
        openTile(activity.getString(R.string.diagnostic))
        waitIn<AdminDiagnosticFragment> { shown() }
        // The Robolectric WebView shadow records loadUrl and evaluateJavascript, so the page is
        // checked without rendering.
        val web = shadowOf(v<WebView>(R.id.wbVerbose, shown()))
        assertEquals("file:///android_asset/diagnostic.html", web.lastLoadedUrl)
        // matches needs the whole text to fit, so extra text in tv1 fails the check.
        val ping = Regex("Ping youtube\\.com: \\d+ ms")
        standIn.waitFor { ping.matches(text(R.id.tv1, shown())) }
        val firstPing = text(R.id.tv1, shown())
        v<EditText>(R.id.edtSearch, shown()).setText("bolero")
        tap(R.id.llTabYoutube, shown()) // 95 ["youtube", "bolero"]
        standIn.waitFor { rowNames(R.id.rcvSong, shown()) == listOf("Bolero Tuyển Chọn") }
        assertEquals("Searched youtube for bolero", text(R.id.tv1, shown()))
        rows(R.id.rcvSong, shown())[0].findViewById<View>(R.id.imv_btn_song).performClick() // 97 ["youtube", "ytK9l0M1n2O"]
        // Tapping a result evaluates JavaScript whose text names the chosen id's mp4.
        standIn.waitFor { web.lastEvaluatedJavascript?.contains("ytK9l0M1n2O.mp4") == true }

        tap(R.id.rlBack, shown()) // each visit pings again
        waitIn<FragAdminGeneral> { page() }
        assertEquals(listOf<Int>(), heldReplies(95, 97))
        openTile(activity.getString(R.string.diagnostic))
        waitIn<AdminDiagnosticFragment> { shown() }
        // Each visit pings again, so the text must match the pattern and differ from the first
        // visit's.
        standIn.waitFor { text(R.id.tv1, shown()).let { ping.matches(it) && it != firstPing } }
    }
}
