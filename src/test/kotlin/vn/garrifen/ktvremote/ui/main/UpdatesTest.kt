/*
 * Covers the phone's own software update, checked against the update server on BoxStandIn's box,
 * and the tablet's box-update screen. Phone tests open settings from the drawer and wait for
 * UpdateSoftwareFragment's offer. They then confirm it and check the installer intent, the error
 * text or the log. Setting properties on box.appUpdate() before the start changes what the server
 * offers or sends. One test calls Updater.download directly against a raw socket that stops
 * sending. The helpers pick the nav host id by activity type, because the phone and tablet
 * activities use different hosts.
 */
package vn.garrifen.ktvremote.ui.main

import android.Manifest
import android.content.Intent
import android.view.View
import android.widget.TextView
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
import org.robolectric.shadows.ShadowLog
import vn.garrifen.ktvremote.App
import vn.garrifen.ktvremote.BoxStandIn
import vn.garrifen.ktvremote.BaseActivity
import vn.garrifen.ktvremote.MainMobileActivity
import vn.garrifen.ktvremote.R
import vn.garrifen.ktvremote.ViewIds
import vn.garrifen.ktvremote.api.ApiClient
import vn.garrifen.ktvremote.callback.DownloadCallback
import vn.garrifen.ktvremote.laidOutRows
import vn.garrifen.ktvremote.mobile.ui.MSettingFragment
import vn.garrifen.ktvremote.network.Updater
import vn.garrifen.ktvremote.ui.main.admin.AdminSystemFragment
import vn.garrifen.ktvremote.view.ConfirmDialog
import vn.garrifen.ktvremote.view.NoticeDialog
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

/** The app's own update from the phone's settings (against the stand-in's update server) and the box's update progress. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
class UpdatesTest {
    @get:Rule
    val standIn = BoxStandIn()

    /**
     * Typed as BaseActivity so the field can hold either the phone or the tablet activity.
     */
    private lateinit var activity: BaseActivity

    private fun navHost() = activity.supportFragmentManager
        .findFragmentById(if (activity is MainMobileActivity) R.id.mNavHostFragment else R.id.navHostFragment)!!
    private fun destination() = navHost().findNavController().currentDestination?.id
    private fun screen() = navHost().childFragmentManager.primaryNavigationFragment!!
    private fun text(id: Int) = screen().requireView().findViewById<TextView>(id).text.toString()
    /**
     * Only a resumed fragment counts, so a dialog that is dismissing or gone reads as null.
     */
    private inline fun <reified T> dialog() = navHost().childFragmentManager.fragments.firstOrNull { it is T && it.isResumed }

    private fun startPhone() {
        shadowOf(App.instance).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE) // else its request is the first started activity
        activity = standIn.startPhone()
    }

    /** On the phone: drawer, settings (its last row), update software; the screen asks the update server. */
    private fun openAppUpdate() {
        activity.findViewById<View>(R.id.imvMenu).performClick()
        // The drawer rows are laid out first so that the last one, settings, can be tapped.
        activity.findViewById<RecyclerView>(R.id.rvLeftMenu).laidOutRows(4000, 411).last().performClick()
        standIn.waitFor { screen() is MSettingFragment && screen().isResumed }
        screen().requireView().findViewById<View>(R.id.btnUpdateSoftware).performClick()
    }

    /** Opens the app update screen, and Yes on the offer downloads. */
    private fun offerAndConfirm() {
        openAppUpdate()
        standIn.waitFor(30) { screen() is UpdateSoftwareFragment && screen().isResumed && dialog<ConfirmDialog>() != null }
        // The offer's message gives the version name, then the versionCode in brackets.
        assertEquals("Version: 1.7.0 (20)", (dialog<ConfirmDialog>() as ConfirmDialog).message)
        dialog<ConfirmDialog>()!!.requireView().findViewById<View>(ViewIds.btnConfirmDialogYes).performClick()
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-port")
    fun offeredUpdateDownloadsChecksMd5AndHandsTheApkToTheInstaller() {
        startPhone()
        offerAndConfirm()
        // peekNextStartedActivity leaves the intent in place, so the lambda can be called again
        // after the wait.
        val started = { shadowOf(activity).peekNextStartedActivity() }
        standIn.waitFor(30) { started() != null }
        val intent = started()
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The APK reaches the installer as a content URI under the app's provider authority, not
        // as a file path.
        assertEquals("content", intent.data!!.scheme)
        assertEquals("vn.garrifen.ktvremote.update.provider", intent.data!!.authority)
        assertEquals(activity.getString(R.string.downloading) + " 100 %", text(R.id.tv2))
        assertEquals(null, dialog<ConfirmDialog>()) // the offer closed on Yes
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-port")
    fun noNewerVersionShowsTheServersMessage() {
        // Lowering the offered versionCode to 19 makes the app find nothing newer, so only a
        // notice is shown.
        standIn.box.appUpdate().addProperty("versionCode", 19)
        startPhone()
        openAppUpdate()
        standIn.waitFor { dialog<NoticeDialog>() != null }
        assertEquals("Bạn đang dùng phiên bản mới nhất",
            dialog<NoticeDialog>()!!.requireView().findViewById<TextView>(ViewIds.tvMessage).text.toString())
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-port")
    fun wrongMd5OrMissingFileShowsTheError() {
        // altered makes the served file fail the MD5 check, which the screen reports in tv3, with
        // the general error in tv2.
        standIn.box.appUpdate().addProperty("fault", "altered")
        startPhone()
        offerAndConfirm()
        standIn.waitFor { text(R.id.tv3) == activity.getString(R.string.invalid_md5) }
        assertEquals(activity.getString(R.string.update_software_error), text(R.id.tv2))
        // The same flow is then run again with the file missing, so the download gets a 404.
        standIn.box.appUpdate().addProperty("fault", "missing")
        offerAndConfirm()
        standIn.waitFor { text(R.id.tv3).endsWith("/app/update/file/remote-20.apk") } // the 404's FileNotFoundException
        // Neither fault hands anything to the installer.
        assertEquals(null, shadowOf(activity).peekNextStartedActivity())
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-port")
    fun anUpdateServerErrorIsLoggedAndOffersNothing() {
        startPhone()
        // Points the API client at a path the server does not serve, so the update check fails.
        ApiClient.setBaseUrl("http://127.0.0.1:${standIn.box.httpPort}/missing/") // its 404 has no body
        openAppUpdate()
        // The failure only appears in the log under the SMCLog tag, and neither dialog opens.
        standIn.waitFor { ShadowLog.getLogsForTag("SMCLog").any { it.msg.contains("check update error") } }
        assertEquals(null, dialog<ConfirmDialog>())
        assertEquals(null, dialog<NoticeDialog>())
    }

    @Test
    fun aDownloadWhoseServerStopsSendingFails() {
        App.instance.initDirectories()
        // Port 0 lets the system pick a free loopback port, and a backlog of 1 is enough for the
        // single connection.
        val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        var held: Socket? = null
        // The header promises 100 bytes but only 10 are sent, and the socket stays open in held.
        // The client therefore sees neither the rest nor an end of stream, and its read times out.
        thread { held = server.accept().apply { getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n0123456789".toByteArray()) } }
        var failure: String? = null
        Updater().download(App.instance, "http://127.0.0.1:${server.localPort}/remote.apk", "0", object : DownloadCallback {
            override fun onProgress(percent: Int, message: String) {}
            override fun onDownloadComplete(success: Boolean, message: String, file: File?) { if (!success) failure = message }
        })
        // The 40-second wait leaves room for the client's read timeout to run out.
        standIn.waitFor(40) { failure != null }
        assertEquals("Read timed out", failure)
        // Closed only after the wait, since closing earlier would end the stream instead of
        // letting the read time out.
        held?.close()
        server.close()
    }

    @Test
    fun boxUpdateProgressShowsStatusAndFinishTellsTheBoxAndReturnsToAdmin() {
        activity = standIn.startTablet()
        activity.findViewById<View>(R.id.llSetting).performClick()
        // The admin screen sits behind a PIN, which the rule enters.
        standIn.enterPin(activity.supportFragmentManager)
        standIn.waitFor { destination() == R.id.adminFragment }
        activity.findViewById<View>(R.id.rlSystem).performClick()
        // The system page is a child of AdminFragment's frame, not a nav destination, so it is
        // looked up there.
        val system = { (screen() as AdminFragment).childFragmentManager.findFragmentById(R.id.frame) }
        standIn.waitFor { system() is AdminSystemFragment && system()!!.isResumed }
        system()!!.requireView().findViewById<View>(R.id.btnUpdate).performClick()
        standIn.waitFor { destination() == R.id.updateBoxSoftwareFragment && text(R.id.tvMessage) == "2.4.1" }
        // Opening the update screen sets the box's updateRequest to 1, and the screen shows the
        // box's version 2.4.1.
        assertEquals("1", standIn.box.adminSetting("updateRequest").asString)
        screen().requireView().findViewById<View>(R.id.btnFinish).performClick()
        // Finish both sets updateRequest to 3 on the box and returns to the admin screen.
        standIn.waitFor { destination() == R.id.adminFragment && standIn.box.adminSetting("updateRequest").asString == "3" }
    }
}
