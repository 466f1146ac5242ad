/*
 * Runs the tablet admin area from app start against the box that the BoxStandIn rule runs, on the
 * 1280x800 landscape screen set by @Config. Each test calls openAdmin first, which sets activity,
 * enters the PIN and waits for the general grid. The small helpers reach through the nav host to
 * AdminFragment and the page in its R.id.frame container, so they work only after that. Each step
 * that starts box traffic or navigation is followed by standIn.waitFor. Results are checked on
 * screen and in the box's stored admin settings, which adminSetting reads.
 */
package vn.garrifen.ktvremote.ui.main

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import vn.garrifen.ktvremote.App
import vn.garrifen.ktvremote.BoxStandIn
import vn.garrifen.ktvremote.MainActivity
import vn.garrifen.ktvremote.R
import vn.garrifen.ktvremote.ViewIds
import vn.garrifen.ktvremote.heldReplies
import vn.garrifen.ktvremote.ui.main.admin.AdminAudioSettingsFragment
import vn.garrifen.ktvremote.ui.main.admin.AdminHotspotFragment
import vn.garrifen.ktvremote.ui.main.admin.AdminLanguageFragment
import vn.garrifen.ktvremote.ui.main.admin.AdminMusicStoreFragment
import vn.garrifen.ktvremote.ui.main.admin.AdminOtherSettings
import vn.garrifen.ktvremote.ui.main.admin.AdminPasswordFragment
import vn.garrifen.ktvremote.ui.main.admin.AdminRecordSettingsFragment
import vn.garrifen.ktvremote.ui.main.admin.AdminShutdownFragment
import vn.garrifen.ktvremote.ui.main.admin.AdminSystemFragment
import vn.garrifen.ktvremote.ui.main.admin.AdminUpdateDbFragment
import vn.garrifen.ktvremote.ui.main.admin.AdminWelcomeTextFragment
import vn.garrifen.ktvremote.ui.main.admin.AdminYServerFragment
import vn.garrifen.ktvremote.ui.main.admin.BaseAdminFragment
import vn.garrifen.ktvremote.ui.main.admin.FragAdminGeneral
import vn.garrifen.ktvremote.view.ConfirmDialog
import vn.garrifen.ktvremote.view.NoticeDialog
import java.time.Duration

/** The admin area, part 1 (shell, general grid, settings screens), from the app's start on the box stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
class AdminPart1Test {
    @get:Rule
    val standIn = BoxStandIn()

    /**
     * Only openAdmin sets this, so a helper used before it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var activity: MainActivity

    /**
     * The nav host is looked up on every call, so the helpers follow fragment changes made by
     * navigation rather than holding an old instance.
     */
    private fun navHost() = activity.supportFragmentManager.findFragmentById(R.id.navHostFragment)!!
    private fun destination() = navHost().findNavController().currentDestination?.id
    /**
     * The admin shell is the nav host's primary navigation fragment. The cast throws
     * ClassCastException while another destination, such as youtubeFragment, is shown.
     */
    private fun admin() = navHost().childFragmentManager.primaryNavigationFragment as AdminFragment
    /**
     * This is null while the frame is empty, for example between a tab tap and its transaction. v
     * and text force it with !!, so call them only after waitPage.
     */
    private fun page(): Fragment? = admin().childFragmentManager.findFragmentById(R.id.frame)
    /**
     * Views are looked up inside the current page only, so ids that several pages share, such as
     * rcv and btnSave, resolve to the page now shown.
     */
    private fun <T : View> v(id: Int): T = page()!!.requireView().findViewById(id)
    private fun text(id: Int) = v<TextView>(id).text.toString()
    private fun tap(id: Int) = v<View>(id).performClick()
    private fun tab(id: Int) = activity.findViewById<View>(id).performClick()
    /**
     * Returns the text of the latest toast shown in the test, or null if none has been shown.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()?.toString()
    /**
     * Asserts pick fields of the box's array by position, for example audio[4] or welcome[1].
     */
    private fun boxSetting(key: String) = standIn.box.adminSetting(key).asJsonArray
    /**
     * The page must be a resumed T, so its view exists and the fragment transaction has run before
     * anything is clicked.
     */
    private inline fun <reified T> waitPage() = standIn.waitFor { page() is T && page()!!.isResumed }

    /** Starts the app, enters the admin PIN on the settings item and waits for the general grid. */
    private fun openAdmin() {
        activity = standIn.startTablet()
        activity.findViewById<View>(R.id.llSetting).performClick()
        standIn.enterPin(activity.supportFragmentManager)
        standIn.waitFor { destination() == R.id.adminFragment }
        waitPage<FragAdminGeneral>()
    }

    /** Taps a tile of the general grid by its title and waits for its page. */
    private inline fun <reified T> openTile(title: String) {
        // childCount counts only rows that are laid out. Waiting for all 8 tiles means first()
        // below finds a bound title instead of throwing NoSuchElementException.
        val rcv = v<RecyclerView>(R.id.rcv)
        standIn.waitFor { rcv.childCount == 8 }
        (0 until rcv.childCount).map { rcv.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tv_title).text == title }.performClick()
        // The reified T lets one helper wait for whichever page type the tile opens.
        waitPage<T>()
    }

    /** Taps a side tab and waits for its page. */
    private inline fun <reified T> openTab(id: Int) {
        tab(id)
        waitPage<T>()
    }

    private fun save() = tap(R.id.btnSave)

    @Test
    fun shellShowsTabsPagesRoutesBackAndGoesHome() {
        openAdmin()
        // The active side tab's marker is VISIBLE and the others are INVISIBLE, not GONE.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.imvSelectedGeneral).visibility)
        openTab<AdminSystemFragment>(R.id.rlSystem)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.imvSelectedSystem).visibility)
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.imvSelectedGeneral).visibility)
        openTab<FragAdminGeneral>(R.id.imbGeneral)
        openTile<AdminWelcomeTextFragment>(activity.getString(R.string.run_text_screen))
        tap(R.id.rlBack) // posts RouteWithArgs("general")
        waitPage<FragAdminGeneral>()
        // btnHome leaves the admin destination. The wait checks the nav controller because page()
        // would fail its AdminFragment cast there.
        tab(R.id.btnHome)
        standIn.waitFor { destination() == R.id.youtubeFragment }
    }

    @Test
    fun pagesLeftBehindObserveNoMoreReplies() {
        openAdmin()
        // Each tile opens as BaseAdminFragment, the common type of these pages, and is then left
        // through rlBack. Each page is replaced before the final check.
        listOf(R.string.sound_config, R.string.run_text_screen, R.string.languages)
            .forEach { openTile<BaseAdminFragment>(activity.getString(it)); tap(R.id.rlBack); waitPage<FragAdminGeneral>() }
        openTab<AdminHotspotFragment>(R.id.rlHotspot)
        openTab<AdminSystemFragment>(R.id.rlSystem)
        openTab<AdminMusicStoreFragment>(R.id.rlMusicStore)
        tap(R.id.btnDownloadDb)
        // AdminUpdateDbFragment is its own nav destination, not a page in the admin frame. It is
        // found as the nav host's primary fragment, and the as? cast gives null until it is shown.
        val updateDb = { navHost().childFragmentManager.primaryNavigationFragment as? AdminUpdateDbFragment }
        standIn.waitFor { updateDb()?.isResumed == true }
        updateDb()!!.requireView().findViewById<View>(R.id.btnBack).performClick()
        standIn.waitFor { destination() == R.id.adminFragment }
        waitPage<AdminMusicStoreFragment>()
        // the replies those pages handled: no observer of them is left, nor a page it holds
        assertEquals(emptyList<Int>(), heldReplies(42, 43, 46, 61, 69, 71, 86, 92, 93, 99))
    }

    @Test
    fun audioSettingsLoadAndSaveTheVolumeStep() {
        openAdmin()
        openTile<AdminAudioSettingsFragment>(activity.getString(R.string.sound_config))
        // Both values arrive from the box after the page resumes, so they are awaited rather than
        // read at once.
        standIn.waitFor { text(R.id.edtVolumeStep) == "5" && text(R.id.edtMaxVolume) == "90" }
        assertEquals(View.GONE, v<View>(R.id.llChangeVolumeTime).visibility) // slow stop is off
        v<EditText>(R.id.edtVolumeStep).setText("7")
        save()
        standIn.waitFor { toast() == "Saved" }
        // Saving updates both the local appConfig and the box, whose audio array holds the step at
        // index 4.
        assertEquals(7, App.instance.appConfig.volumeStep)
        assertEquals(7, boxSetting("audio")[4].asInt)
    }

    @Test
    fun welcomeTextLoadsAndSaves() {
        openAdmin()
        openTile<AdminWelcomeTextFragment>(activity.getString(R.string.run_text_screen))
        // The initial text is the box's stored welcome text, loaded after the page opens.
        standIn.waitFor { text(R.id.edtEnterText) == "Chào mừng quý khách" }
        v<EditText>(R.id.edtEnterText).setText("Happy hour")
        save()
        standIn.waitFor { toast() == "Saved" }
        assertEquals("Happy hour", boxSetting("welcome")[1].asString)
    }

    @Test
    fun savingTheBoxLanguageSwitchesTheAppAndReopensAdminOnLanguage() {
        openAdmin()
        openTile<AdminLanguageFragment>(activity.getString(R.string.languages))
        standIn.waitFor { v<View>(R.id.imvTiengViet).visibility == View.VISIBLE }
        tap(R.id.rlEnglish)
        save()
        // Saving the language changes the app's strings, so the wait is on the main tab label now
        // reading "Singers".
        standIn.waitFor { activity.findViewById<TextView>(R.id.tvTabSingers).text == "Singers" }
        assertEquals("en", App.instance.appConfig.language)
        // This is written out instead of waitPage so that navigation must first land on the admin
        // destination again and then show the language page.
        standIn.waitFor { destination() == R.id.adminFragment && page() is AdminLanguageFragment && page()!!.isResumed }
        assertEquals(View.VISIBLE, v<View>(R.id.imvEnglish).visibility)
    }

    @Test
    fun otherSettingsUnlockAdbWithItsPinSaveAndSwitchScreenMode() {
        openAdmin()
        openTile<AdminOtherSettings>(activity.getString(R.string.other_settings))
        tap(R.id.rlEnableAdb)
        // The ADB toggle asks for a second PIN, on the admin shell's child fragment manager rather
        // than the activity's. The switch is checked only after 8989 is entered.
        standIn.enterPin(admin().childFragmentManager, "8989")
        assertTrue(v<CompoundButton>(R.id.swbEnableAdb).isChecked)
        save()
        standIn.waitFor { toast() == "Saved" }
        assertTrue(boxSetting("otherSettings")[1].asBoolean)
        // The screen-mode button sends its change by itself, without btnSave. The wait passes once
        // the box's screenMode reads 2.
        tap(R.id.btnSwitchSingleDualScreenMode)
        standIn.waitFor { standIn.box.adminSetting("screenMode").asInt == 2 }
    }

    @Test
    fun recordSettingsSaveRefreshesTheRecordButton() {
        openAdmin()
        // The record button in the main activity starts visible. Saving with recording off must
        // hide it there, not only on the page.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.iBtnRecord).visibility)
        openTile<AdminRecordSettingsFragment>(activity.getString(R.string.record_settings))
        standIn.waitFor { text(R.id.edtMaxRecordFile) == "20" && v<CompoundButton>(R.id.swbEnableRecord).isChecked }
        v<CompoundButton>(R.id.swbEnableRecord).isChecked = false
        v<EditText>(R.id.edtMaxRecordFile).setText("30")
        save()
        standIn.waitFor { activity.findViewById<View>(R.id.iBtnRecord).visibility == View.GONE }
        assertEquals(30, boxSetting("record")[2].asInt)
    }

    @Test
    fun yServerPingsEverySecondAndKeepsTheManualServer() {
        openAdmin()
        openTile<AdminYServerFragment>("YServer")
        // rcv and ping are lambdas, so each read finds the current list and first row after
        // rebinds.
        val rcv = { v<RecyclerView>(R.id.rcv) }
        val ping = { (rcv().getChildAt(0) as View).findViewById<TextView>(R.id.tvPing).text.toString() }
        standIn.waitFor { rcv().childCount == 2 && v<View>(R.id.prgLoading).visibility == View.GONE }
        val first = ping()
        // Robolectric's paused main looper runs delayed posts only when time is advanced. Each
        // check moves it 500 ms so the repeating ping can post again and change the first row's
        // text.
        standIn.waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); ping() != first }
        v<EditText>(R.id.edtIp1).setText("ys.local")
        save()
        // The list has 2 rows before the save. The wait passes once the manually entered server
        // appears as a third row.
        standIn.waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); rcv().childCount == 3 }
    }

    @Test
    fun adminPasswordChecksLengthAndReentryThenTheBoxTakesIt() {
        openAdmin()
        openTab<AdminPasswordFragment>(R.id.rlPassword)
        v<EditText>(R.id.edtNewPassword).setText("123")
        save()
        // The length and re-entry checks run on the page before anything is sent, so the toast is
        // read at once without waitFor.
        assertEquals(activity.getString(R.string.invalid_password), toast())
        v<EditText>(R.id.edtNewPassword).setText("4321")
        v<EditText>(R.id.edtReEnterPassword).setText("4322")
        save()
        assertEquals(activity.getString(R.string.re_enter_password_wrong), toast())
        v<EditText>(R.id.edtReEnterPassword).setText("4321")
        save()
        // Only a valid, matching pair reaches the box, so this toast comes after a round trip and
        // needs a wait.
        standIn.waitFor { toast() == activity.getString(R.string.save_successfully) }
        assertEquals("4321", standIn.box.adminSetting("adminPassword").asString)
    }

    @Test
    fun hotspotChecksNamePasswordAndCodeThenSaves() {
        openAdmin()
        openTab<AdminHotspotFragment>(R.id.rlHotspot)
        standIn.waitFor { text(R.id.edtName) == "KTV-Box-Demo" && text(R.id.edtRemoteCode) == "1234" }
        v<EditText>(R.id.edtPassword).setText("short")
        save()
        assertEquals(activity.getString(R.string.invalid_hotspot_password), toast())
        v<EditText>(R.id.edtPassword).setText("longenough")
        v<EditText>(R.id.edtRemoteCode).setText("12")
        save()
        assertEquals(activity.getString(R.string.invalid_remote_code), toast())
        // An empty remote code passes the check where "12" failed, and the box then stores 0 at
        // index 4 of hotspot.
        v<EditText>(R.id.edtRemoteCode).setText("")
        v<EditText>(R.id.edtName).setText("Party Room")
        save()
        standIn.waitFor { toast() == activity.getString(R.string.save_successfully) }
        assertEquals("Party Room", boxSetting("hotspot")[2].asString)
        assertEquals(0, boxSetting("hotspot")[4].asInt)
    }

    @Test
    fun systemShowsInfoLicenceUpdateAndPlayerDownload() {
        openAdmin()
        openTab<AdminSystemFragment>(R.id.rlSystem)
        // The version and MAC are filled from the box's system info reply.
        standIn.waitFor { text(R.id.tvAppVersion) == "2.4.0" && text(R.id.tvMac) == "02:00:00:00:00:01" }
        tap(R.id.btnActive)
        // The NoticeDialog lives on the admin shell's child fragment manager. The lambda looks it
        // up again on each check because it appears only after the box replies.
        val notice = { admin().childFragmentManager.fragments.firstOrNull { it is NoticeDialog } as NoticeDialog? }
        standIn.waitFor { notice()?.view?.findViewById<TextView>(ViewIds.tvMessage)?.text?.contains("LIC-DEMO-0001") == true }
        assertEquals(4, notice()!!.requireView().findViewById<TextView>(ViewIds.tvMessage).text.lines().size) // code, serial, phone, expiry
        notice()!!.requireView().findViewById<Button>(ViewIds.btnYes).performClick()
        tap(R.id.btnBeta)
        // btnBeta asks for the beta update, whose version then shows in tvUpdate.
        standIn.waitFor { text(R.id.tvUpdate) == "2.5.0-beta" }
        assertEquals(activity.getString(R.string.download_player), text(R.id.btnYougo))
        tap(R.id.btnYougo)
        // The update log appends lines, each ending in a newline. The exact text proves that both
        // progress steps and the final message arrived, in that order.
        standIn.waitFor { text(R.id.tvUpdate) == "Downloading player 50%\nDownloading player 100%\nPlayer updated\n" }
    }

    @Test
    fun rebootAfterItsConfirmAndShutdown() {
        openAdmin()
        openTab<AdminShutdownFragment>(R.id.rlShutdown)
        tap(R.id.btnReboot)
        standIn.waitFor { activity.supportFragmentManager.findFragmentByTag("ConfirmDialog")?.isResumed == true }
        // Until Yes is tapped in the ConfirmDialog, the box holds no reboot request.
        assertEquals("", standIn.box.adminSetting("power").asString)
        (activity.supportFragmentManager.findFragmentByTag("ConfirmDialog") as ConfirmDialog).requireView()
            .findViewById<Button>(ViewIds.btnConfirmDialogYes).performClick()
        standIn.waitFor { standIn.box.adminSetting("power").asString == "reboot" }
        // Shutdown is awaited straight after the tap, with no dialog handled in between.
        tap(R.id.btnShutdown)
        standIn.waitFor { standIn.box.adminSetting("power").asString == "shutdown" }
    }
}
