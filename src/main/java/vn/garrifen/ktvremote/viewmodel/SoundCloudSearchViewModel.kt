/*
 * Pages through search results in one growing list. search sends command 113 with the keyword, an
 * offset and a page size of 50, under a new random request id. onSearchResult turns a reply with a
 * matching id into SoundCloud items from its objects' id, title and username fields, appends them
 * and posts the whole list.
 */
package vn.garrifen.ktvremote.viewmodel

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import com.google.gson.JsonArray
import com.google.gson.JsonParser

import vn.garrifen.ktvremote.App
import vn.garrifen.ktvremote.model2.SoundCloud

class SoundCloudSearchViewModel(app: Application) : AndroidViewModel(app) {

    val resultsLiveData = MutableLiveData<List<SoundCloud>>()
    private val results = arrayListOf<SoundCloud>()
    private var pendingRequestId = 0
    private var lastRequestId = 0
    var keyword: String = ""
        private set


    fun search(keyword: String, isLoadMore: Boolean) {
        this.keyword = keyword
        if (keyword.isEmpty()) {
            // An empty keyword falls back to appConfig.userKeyword, which then becomes the exposed
            // keyword.
            this.keyword = App.getInstance().appConfig.userKeyword
        }

        if (!isLoadMore) {
            results.clear()
        }

        pendingRequestId = (1000..9999).random()
        val item = JsonArray()
        item.add(this.keyword.trim())
        // The offset is the count already held, so with 50 results loaded the next page starts at
        // 50.
        item.add(results.size)
        item.add(50)
        App.getInstance().remoteClient?.enqueue(113, pendingRequestId, item.toString())
    }

    fun onSearchResult(requestId: Int, result: String) {
        // ignore responses to requests other than the tracked ones
        if (pendingRequestId != requestId && lastRequestId != requestId) {
            return
        }

        val items = arrayListOf<SoundCloud>()

        try {
            val jsonArray = JsonParser().parse(result).asJsonArray
            jsonArray.forEach {
                val jsonObject = it.asJsonObject
                val artist = SoundCloud.SoundCloudUser()
                artist.username = jsonObject["username"].asString
                items.add(
                    SoundCloud(
                        jsonObject["id"].asInt,
                        jsonObject["title"].asString,
                        artist
                    )
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Items parsed before a failure are still appended, so a partly bad reply adds its leading
        // good entries.
        results.addAll(items)
        resultsLiveData.postValue(results)
    }


}
