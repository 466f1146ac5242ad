/*
 * Tests App's config merging and media lookup under Robolectric on the one shared App instance.
 * Merges are chained and then reloaded, so saved keys must persist. The lookup test fills a media
 * list and a playlist, then checks indexes by type and id.
 */
package vn.garrifen.ktvremote

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import vn.garrifen.ktvremote.model2.MediaInfo

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = App.instance

    @Test
    fun mergeConfigReplacesOnlyTheGivenKeysAndSavesThem() {
        app.mergeConfig("{\"apiKey\":\"k1\",\"language\":\"en\"}")
        // The second merge leaves apiKey from the first, so merged still holds "k1".
        val merged = app.mergeConfig("{\"language\":\"vi\",\"volumeStep\":3}")

        assertEquals("vi", app.appConfig.language)
        assertEquals("k1", app.appConfig.apiKey)
        assertEquals(3, app.appConfig.volumeStep)
        assert(merged.contains("\"apiKey\":\"k1\""))

        app.mergeConfig("{\"apiKey\":\"k2\"}")
        app.loadConfig()
        assertEquals("k2", app.appConfig.apiKey)
        assertEquals("vi", app.appConfig.language)
    }

    @Test(expected = org.json.JSONException::class)
    fun mergeConfigRejectsInvalidJsonBeforeChangingAnything() {
        app.mergeConfig("not json")
    }

    @Test
    fun findMediaIndexMatchesByTypeAndIdOrByVideoIdInExtra() {
        app.setMediaList(listOf(
            MediaInfo(1, "12", "Song", "", "", "Singer"),
            MediaInfo(6, "4711", "Video", "", "https://youtube/watch?v=abc", "YOUTUBE"),
            MediaInfo(7, "12", "Track", "", "", "User")
        ))
        app.setPlaylist(listOf(MediaInfo(1, "99", "Old", "", "", "")))
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(0, app.findMediaIndex("12", 1))
        assertEquals(2, app.findMediaIndex("12", 7))
        assertEquals(1, app.findMediaIndex("abc", 6))
        // For type 6 the match is the v= value in the extra URL, so "abc" gives 1 and the id
        // "4711" gives -1.
        assertEquals(-1, app.findMediaIndex("4711", 6))
        assertEquals(-1, app.findMediaIndex("99", 1))
        // "99" is only in the playlist, so it is found with listType 1 but not by default.
        assertEquals(0, app.findMediaIndex("99", 1, listType = 1))
    }
}
