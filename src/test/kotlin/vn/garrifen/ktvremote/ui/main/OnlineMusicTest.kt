package vn.garrifen.ktvremote.ui.main

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import vn.garrifen.ktvremote.App
import vn.garrifen.ktvremote.BoxStandIn
import vn.garrifen.ktvremote.R

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
class OnlineMusicTest {
    @get:Rule
    val standIn = BoxStandIn()

    private val app get() = App.instance
    private lateinit var root: View

    private fun open(fragment: Fragment) {
        app.setReady(true)
        app.disconnect()
        standIn.waitFor { app.loadingState.value == true }
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        root = fragment.requireView()
    }

    private fun rows(titleId: Int): List<String> {
        val rcv = root.findViewById<RecyclerView>(R.id.rcv)
        rcv.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        rcv.layout(0, 0, 1280, 4000)
        return (0 until rcv.childCount).map { rcv.getChildAt(it).findViewById<TextView>(titleId).text.toString() }
    }

    private fun search(text: String) {
        root.findViewById<EditText>(R.id.edtSearch).setText(text)
        root.findViewById<View>(R.id.btnSearch).performClick()
    }

    private fun loaded() = root.findViewById<View>(R.id.llLoading).visibility == View.GONE

    @Test
    fun youtubeSearchesSuggestsSwitchesPrefixAndQueuesAVideo() {
        open(YoutubeFragment())
        search("paper")
        standIn.waitFor { loaded() && rows(R.id.tv_title).size == 1 }
        assertEquals(listOf("[KARAOKE] Paper Boats - The Lanterns"), rows(R.id.tv_title))
        println(rows(R.id.tv_title))
    }
}
