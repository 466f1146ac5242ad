/*
 * Pages through search results held in one growing list. search sends command 114 through the
 * remote client with the keyword, an offset and a page size of 40, under a new random request id.
 * onSearchResult parses a reply with a matching id into MixCloud items, appends them and posts the
 * list. A reply carrying an older id is dropped once a newer search has been sent.
 */
package vn.garrifen.ktvremote.viewmodel

import android.app.Application
import android.util.Log

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import com.google.gson.JsonArray
import com.google.gson.JsonParser

import vn.garrifen.ktvremote.App
import vn.garrifen.ktvremote.model2.MixCloud

class MixCloudSearchViewModel(app: Application): AndroidViewModel(app) {

    val resultsLiveData = MutableLiveData<List<MixCloud>>()
    private val results = arrayListOf<MixCloud>()
    private var pendingRequestId = 0
    private var lastRequestId = 0
    var keyword: String = ""
        private set


    /**
     * An empty keyword falls back to the configured mixCloudKeyword, and that fallback is the
     * value stored, trimmed and sent.
     */
    fun search(keyword: String, isLoadMore: Boolean) {
        this.keyword = keyword
        if (keyword.isEmpty()) {
            this.keyword = App.getInstance().appConfig.mixCloudKeyword
        }

        if (!isLoadMore) {
            results.clear()
        }

        pendingRequestId = (1000..9999).random()
        val item = JsonArray()
        item.add(this.keyword.trim())
        // The offset is the number of results already held, so a load-more after 40 items asks for
        // items from 40 onward.
        item.add(results.size)
        item.add(40)
        App.getInstance().remoteClient?.enqueue(114, pendingRequestId, item.toString())
    }

    fun onSearchResult(requestId: Int, result: String) {
        Log.d("SMCLog", "----- onSearchMixCloudCompleted requestId: $requestId")

        // ignore responses to requests other than the tracked ones
        if (pendingRequestId != requestId && lastRequestId != requestId) {
            return
        }

        val items = arrayListOf<MixCloud>()

        try {
            val jsonArray = JsonParser().parse(result).asJsonArray
            Log.d("SMCLog", "----- onSearchMixCloudCompleted jsonArray size: ${jsonArray.size()}")
            jsonArray.forEach {
                val jsonObject = it.asJsonObject
                val artist = MixCloud.MixCloudUser()
                artist.name = jsonObject["username"].asString
                items.add(MixCloud(artist, jsonObject["title"].asString, jsonObject["url"].asString))
            }
        } catch (e: Exception) {
            // A bad entry or missing field stops parsing, but items read before it are still
            // appended and posted.
            e.printStackTrace()
        }

        results.addAll(items)
        resultsLiveData.postValue(results)
    }

}
