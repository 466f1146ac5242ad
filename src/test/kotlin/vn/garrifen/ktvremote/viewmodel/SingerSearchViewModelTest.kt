/*
 * Checks how SingerSearchViewModel pages its results and how it treats replies that arrive after a
 * newer search. A reply counts only when its first element equals the view model's private
 * requestTime, so reply reads that field after each search. Each onResult is followed by idling
 * the main looper before singersLiveData is read.
 */
package vn.garrifen.ktvremote.viewmodel

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SingerSearchViewModelTest {
    private val vm = SingerSearchViewModel()

    /** The reply the box would give to the view model's latest 117 request. */
    private fun reply(rows: String): String {
        // requestTime is private, so it is read through reflection. It is read after each search,
        // because every search sets it anew.
        val requestTime = SingerSearchViewModel::class.java.getDeclaredField("requestTime")
            .apply { isAccessible = true }.getLong(vm)
        return "[$requestTime,1,0,$rows]"
    }

    @Test
    fun pagesAppendAndANewSearchLeavesTheShownListAlone() {
        vm.search("", false)
        // Each row is read as id, name and location id: the second row's 1 becomes
        // shown[1].locationId.
        vm.onResult(reply("[[1,\"An\",0],[2,\"Binh\",1]]"))
        shadowOf(Looper.getMainLooper()).idle()
        // true asks for the next page, whose rows are appended, giving ids 1, 2 and 3.
        vm.search("", true)
        vm.onResult(reply("[[3,\"Chi\",0]]"))
        shadowOf(Looper.getMainLooper()).idle()
        val shown = vm.singersLiveData.value!!
        assertEquals(listOf(1, 2, 3), shown.map { it.id })
        assertEquals(1, shown[1].locationId)

        // The grid keeps showing this list until the new search's reply comes.
        vm.search("chi", false)
        assertEquals(listOf(1, 2, 3), shown.map { it.id })
        // This reply starts with 1, not the current requestTime, so it is dropped and the list
        // keeps its three singers.
        vm.onResult("[1,1,0,[[9,\"Stale\",0]]]")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(3, vm.singersLiveData.value!!.size)
        vm.onResult(reply("[[3,\"Chi\",0]]"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(3), vm.singersLiveData.value!!.map { it.id })
    }
}
