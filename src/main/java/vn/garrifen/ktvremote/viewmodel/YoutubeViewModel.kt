/*
 * Merges search results from two sources into one list: songs fetched through
 * App.sendSocketGetListSong and videos from a code-111 request on remoteClient. Code-112
 * suggestions are fetched separately. Each request is tagged, songs by a millisecond timestamp and
 * videos and suggestions by a random id, and the matching handle*Response method drops answers
 * whose tag is not current. Both result handlers change the shared songList under a lock, keeping
 * songs ahead of videos, and post it to songs. loading turns true when a search starts and false
 * after finishLoading has run twice, once per source.
 */
package vn.garrifen.ktvremote.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import vn.garrifen.ktvremote.App
import vn.garrifen.ktvremote.sendSocketGetListSong
import vn.garrifen.ktvremote.model.Song
import vn.garrifen.ktvremote.model2.Youtube
import java.util.ArrayList
import java.util.Date

class YoutubeViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Millisecond time of the latest song-list request, which also serves as that request's id.
     */
    private var lastRequestTime = 0L
    /**
     * Ids are drawn from 1000..9999, so 0 never matches a response, and resetting an id to 0
     * discards answers to earlier requests.
     */
    private var searchRequestId = 0
    private var moreRequestId = 0
    private var suggestRequestId = 0
    private val tag = "YoutubeViewModel"
    private val songs = MutableLiveData<List<Any>>()
    private val songList: MutableList<Any> = ArrayList()
    private val suggestions = MutableLiveData<List<String>>()
    private val loading = MutableLiveData<Boolean>()

    init {
        loading.value = false
    }

    private val pageSize = 50
    private var _keyword = ""
    private var pageToken = ""
    private var loadAttempts = 0

    fun getSongs(): MutableLiveData<List<Any>> {
        return songs
    }

    fun getSuggestions(): LiveData<List<String>> {
        return suggestions
    }

    fun getLoading(): MutableLiveData<Boolean> {
        return loading
    }

    private fun requestSongList(query: String, itemsPerPage: Int) {
        lastRequestTime = Date().time
        App.instance.sendSocketGetListSong(lastRequestTime, query, 0, itemsPerPage)
    }

    // Loading ends once both the song list and the video search have answered
    private fun finishLoading() {
        // Example: with the list visible, the song answer makes this 1 and the video answer makes
        // it 2, which posts false. When the list is not visible, search calls this once up front,
        // so the video answer alone ends loading. The count is not reset by loadMore, so its
        // single answer clears loading at once.
        loadAttempts++
        if (loadAttempts > 1) {
            loading.postValue(false)
        }
    }

    private fun sendSearchRequest() {
        pageToken = ""
        loading.postValue(true)
        searchRequestId = (1000..9999).random()
        val rqJson = JsonArray()
        rqJson.apply {
            add(_keyword.trim())
            add("")
            add(pageSize)
        }
        App.instance.remoteClient?.enqueue(111, searchRequestId, rqJson.toString())
    }

    fun search(keyword: String) {
        searchRequestId = 0
        moreRequestId = 0
        songList.clear()
        pageToken = ""

        // Example: keyword "abc" with karaoke on gives "Karaoke abc", and an empty keyword with
        // karaoke off gives "Karaoke". The song-list request still uses the raw keyword.
        val searchText = if (App.instance.karaokeEnabled) {
            "Karaoke $keyword"
        } else {
            keyword
        }

        _keyword = if (searchText.isEmpty()) {
            "Karaoke"
        } else {
            searchText
        }

        loading.postValue(true)

        loadAttempts = 0

        if (App.instance.visibleState.value == true) {
            requestSongList(keyword, App.instance.appConfig.searchPage)
        } else {
            finishLoading()
        }

        sendSearchRequest()
    }

    fun loadMore() {
        moreRequestId = 0
        loading.postValue(true)
        // Sends the untrimmed _keyword with the pageToken kept from the last video answer.
        // searchRequestId is left as it is, so a late first-page answer is still accepted.
        moreRequestId = (1000..9999).random()
        val rqJson = JsonArray()
        rqJson.apply {
            add(_keyword)
            add(pageToken)
            add(pageSize)
        }
        App.instance.remoteClient?.enqueue(
            111,
            moreRequestId,
            rqJson.toString()
        )
    }

    fun requestSuggestions(keyword: String) {
        suggestRequestId = 0
        val query = keyword.trim()
        // Only the answer tagged with this id is posted by handleSuggestionsResponse.
        suggestRequestId = (1000..9999).random()
        val suggestionsRequest = JsonArray()
        suggestionsRequest.add(query)
        App.instance.remoteClient?.enqueue(
            112,
            suggestRequestId,
            suggestionsRequest.toString()
        )
    }

    fun handleSongsResponse(body: String) {
        synchronized(songList) {
            try {
                // Element 0 is the request id, element 1 the status and element 3 the song rows of
                // nine fields each, while element 2 is not read. Only status 1 merges songs.
                val arrayData = JsonParser().parse(body).asJsonArray
                val id = arrayData[0].asLong
                // Only the response to the latest requestSongList is merged and counts toward
                // loading; responses to older ones are dropped.
                if (id == lastRequestTime) {
                    val status = arrayData[1].asInt
                    if (status == 1) {
                        val songsArray = arrayData[3].asJsonArray
                        val newSongs: MutableList<Song> = ArrayList()
                        for (i in 0 until songsArray.size()) {
                            val songData = songsArray[i].asJsonArray
                            val song = Song(
                                songData[0].asInt,
                                songData[1].asString,
                                songData[2].asInt,
                                songData[3].asInt,
                                songData[4].asInt,
                                songData[5].asString,
                                songData[6].asString,
                                songData[7].asString,
                                songData[8].asInt
                            )
                            newSongs.add(song)
                        }
                        // Songs from the list go before the videos already loaded
                        val finalList: MutableList<Any> =
                            ArrayList()
                        finalList.addAll(songList)
                        songList.clear()
                        songList.addAll(newSongs)
                        songList.addAll(finalList)
                        songs.postValue(songList)
                    }
                } else return@synchronized
            } catch (e: java.lang.Exception) {
                Log.e(tag, "----- result error", e)
            }
            // Also reached for a status other than 1 and after a parse error, but not for a stale
            // id, which returns before this.
            finishLoading()
        }
    }

    fun handleSearchResponse(id: Int, result: String) {
        synchronized(songList) {
            // An answer for neither the current search nor the current page is dropped without
            // counting toward loading.
            if (id != searchRequestId && id != moreRequestId) {
                return@synchronized
            }
            val videos: MutableList<Any> =
                ArrayList()
            try {
                val arrayData = JsonParser().parse(result).asJsonArray
                // Element 0 is the next page token, and the remaining elements are [videoId,
                // title, image] rows. If parsing fails midway, the rows read so far and the new
                // token are still kept.
                pageToken = arrayData[0].asString
                arrayData.remove(0)
                for (item in arrayData) {
                    val video = item.asJsonArray
                    val videoId = video[0].asString
                    val title = video[1].asString
                    val img = video[2].asString

                    val youtubeSong = Youtube(
                        videoId, title, img
                    )
                    videos.add(youtubeSong)
                }
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }

            // Videos go after whatever songList already holds, so pages accumulate in the order
            // their answers arrive.
            songList.addAll(videos)
            songs.postValue(songList)
            finishLoading()
        }
    }

    fun handleSuggestionsResponse(id: Int, result: List<String>) {
        if (id == suggestRequestId) {
            suggestions.postValue(result)
        }
    }
}
