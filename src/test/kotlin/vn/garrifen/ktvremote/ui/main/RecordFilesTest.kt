/*
 * Walks the tablet's recording-files screen against BoxStandIn. The screen lists four recordings,
 * and they are chosen by button, by row, all at once and none. Two are deleted, and the rest are
 * copied to USB while a second copy request is refused. The helpers reach the screen through the
 * nav host's primary fragment. Each list read lays the rows out again, so choices are always read
 * from the current rows. A last visit checks that the reopened screen starts with a clear copy
 * status.
 */
package vn.garrifen.ktvremote.ui.main

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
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

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
class RecordFilesTest {
    @get:Rule
    val standIn = BoxStandIn()

    private lateinit var activity: MainActivity

    /**
     * Left nullable so a wait can test the screen's type before any of its views are read.
     */
    private fun current() =
        activity.supportFragmentManager.findFragmentById(R.id.navHostFragment)!!.childFragmentManager.primaryNavigationFragment

    private fun <T : View> view(id: Int): T = current()!!.requireView().findViewById(id)
    /**
     * This click searches the current screen's view, not the whole activity.
     */
    private fun click(id: Int) = view<View>(id).performClick()

    private fun rows() = view<RecyclerView>(R.id.rcv).laidOutRows(4000)

    private fun texts(id: Int) = rows().map { it.findViewById<TextView>(id).text.toString() }
    /**
     * One Boolean per row, true only when that row's chosen marker is visible.
     */
    private fun chosen() = rows().map { it.findViewById<View>(R.id.btnSelectedFile).visibility == View.VISIBLE }

    @Test
    fun listsChoosesDeletesAndCopiesRecordingsToUsb() {
        activity = standIn.startTablet()
        activity.findViewById<View>(R.id.iBtnMenu).performClick()
        activity.findViewById<View>(R.id.llRecordFiles).performClick()
        standIn.waitFor { current() is RecordFilesFragment && rows().size == 4 }
        // Only the third duration has an hours field, 1:02:00. The others show minutes and
        // seconds.
        assertEquals(listOf("04:01", "03:35", "1:02:00", "03:18"), texts(R.id.tvDuration))
        // the converting recording shows its disabled button instead of a choose button
        assertEquals(View.VISIBLE, rows()[3].findViewById<View>(R.id.btnConvertingFile).visibility)

        // one by its button, another by its row; all (but the converting one); none
        rows()[0].findViewById<View>(R.id.btnChooseFile).performClick()
        rows()[1].performClick()
        // Both routes mark their row, and the last two rows stay unchosen.
        assertEquals(listOf(true, true, false, false), chosen())
        click(R.id.llBtnSelectAll)
        // Select-all marks every row except the fourth, the converting one.
        assertEquals(listOf(true, true, true, false), chosen())
        click(R.id.llBtnUnSelectAll)
        assertEquals(listOf(false, false, false, false), chosen())

        rows()[0].performClick()
        rows()[1].performClick()
        click(R.id.rfBtnDelete)
        // Deleting the two chosen recordings leaves the two never chosen, the second of them still
        // converting.
        standIn.waitFor { rows().size == 2 }
        assertEquals(listOf("Bolero 2024-05-02 21-05.mp3", "Tau Ve Ga Nho 2024-05-02 21-40.mp3"), texts(R.id.tvSongName))

        // Select-all now picks a single recording, because the converting one is skipped. That is
        // why the copy status reads 1/1.
        click(R.id.llBtnSelectAll)
        click(R.id.rfBtnGetFile)
        // Get file moves the screen to its second step, where the copy targets are offered.
        assertEquals(View.VISIBLE, view<View>(R.id.recordFileStep2).visibility)
        click(R.id.llCopyToUsb)
        // Waiting for a value from 1 to 50 catches the copy partway through, before it can finish.
        standIn.waitFor { view<ProgressBar>(R.id.pgbCopy).progress in 1..50 }
        assertEquals("1/1 Bolero 2024-05-02 21-05.mp3", view<TextView>(R.id.tvCopy).text.toString())
        // a second tap while it runs: the box's refusal is a message, and the bar goes on
        click(R.id.llCopyToUsb)
        standIn.waitFor { ShadowToast.getTextOfLatestToast()?.toString() == "A copy is running" }
        assertEquals(View.VISIBLE, view<ProgressBar>(R.id.pgbCopy).visibility)
        // The refused request leaves the running copy's bar and its progress as they were.
        assertTrue(view<ProgressBar>(R.id.pgbCopy).progress > 0)
        standIn.waitFor { view<TextView>(R.id.tvCopy).text == "Copied 1 file(s) to USB" }
        assertEquals(100, view<ProgressBar>(R.id.pgbCopy).progress)

        // reopened, the screen shows none of the earlier visit's replies
        ShadowToast.reset()
        activity.findViewById<View>(R.id.llTabYoutube).performClick()
        standIn.waitFor { current() is YoutubeFragment }
        activity.findViewById<View>(R.id.iBtnMenu).performClick()
        activity.findViewById<View>(R.id.llRecordFiles).performClick()
        standIn.waitFor { current() is RecordFilesFragment && current()!!.isResumed && rows().size == 2 }
        assertEquals(null, ShadowToast.getTextOfLatestToast())
        assertEquals("", view<TextView>(R.id.tvCopy).text.toString())
        assertEquals(View.GONE, view<ProgressBar>(R.id.pgbCopy).visibility)
    }
}
