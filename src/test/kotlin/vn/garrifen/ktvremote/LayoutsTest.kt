package vn.garrifen.ktvremote

import android.widget.FrameLayout
import java.io.File
import androidx.appcompat.app.AppCompatActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LayoutsTest {

    @Test
    fun everyLayoutInflates() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // The app's own layouts: its layout files and the aliases in values/layouts.xml
        val names = File("src/main/res/layout").list()!!.map { it.removeSuffix(".xml") } +
            Regex("name=\"(\\w+)\"").findAll(File("src/main/res/values/layouts.xml").readText()).map { it.groupValues[1] }
        assertTrue(names.size >= 90)
        // The two activity layouts start their navigation graphs: the activity tests inflate them
        for (name in names - listOf("activity_main", "m_activity_main")) {
            val field = R.layout::class.java.getField(name)
            val parent = FrameLayout(activity)
            try {
                activity.layoutInflater.inflate(field.getInt(null), parent, true)
            } catch (e: Exception) {
                throw AssertionError("layout $name does not inflate", e)
            }
        }
    }
}
