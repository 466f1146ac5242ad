package vn.garrifen.ktvremote.viewmodel

import android.util.Log

import androidx.lifecycle.MutableLiveData

import com.google.gson.JsonParser

import java.util.Date

import vn.garrifen.ktvremote.App
import vn.garrifen.ktvremote.sendSocketGetSingers
import vn.garrifen.ktvremote.model.Singer

class SingerSearchViewModel : BaseViewModel() {

    private var requestTime: Long = 0
    private val limit = 100
    private val singers = arrayListOf<Singer>()
    val singersLiveData = MutableLiveData<List<Singer>>()

    fun search(keyword: String, isLoadMore: Boolean) {
        if (!isLoadMore) {
            singers.clear()
        }
        // The timestamp doubles as the request id; onResult only accepts a response echoing this
        // value.
        requestTime = Date().time
        // The offset is singers.size, so load-more continues after the singers already held, 100
        // at a time.
        App.getInstance().sendSocketGetSingers(requestTime, keyword, singers.size, limit)
    }

    fun onResult(body: String) {
        try {
            val jsonArray = JsonParser().parse(body).asJsonArray
            val requestTime = jsonArray[0]
            // only handle the response to the latest request
            if (requestTime.asLong == this.requestTime) {
                // The layout is [requestTime, status, _, rows]; only status 1 carries rows of [id,
                // name, locationId]. Index 2 is not read.
                val status = jsonArray[1].asInt
                if (status == 1) {
                    val rows = jsonArray[3].asJsonArray
                    rows.forEach {
                        val singerItem = it.asJsonArray
                        val id = singerItem[0].asInt
                        val name = singerItem[1].asString
                        val locationId = singerItem[2].asInt
                        val singer = Singer(id, name, locationId)
                        singers.add(singer)
                    }
                    // A copy: the grid's adapter keeps the list it is given, and a new search
                    // clears this one at once, before the adapter is told of any change.
                    singersLiveData.postValue(singers.toList())
                }
            }
        } catch (e: Exception) {
            Log.e("AppOnlineMusicExtension", "----- result error", e)
        }
    }


}
