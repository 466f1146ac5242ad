/*
 * Keeps a paged list of songs fetched by singer, keyword, top, new, language, category or combined
 * filters through the App's socket requests. Every search method clears the list unless it is
 * loading more, stamps a new requestTime, and sends that stamp with an offset of songs.size and a
 * limit of 20. onResult accepts only a reply that echoes the latest requestTime, appends its rows
 * and posts the list to songsLiveData. So once a newer search is sent, any reply to an earlier one
 * is dropped.
 */
package vn.garrifen.ktvremote.viewmodel

import android.util.Log

import androidx.lifecycle.MutableLiveData

import com.google.gson.JsonParser

import java.util.Date

import vn.garrifen.ktvremote.App
import vn.garrifen.ktvremote.sendSocketGetListSong
import vn.garrifen.ktvremote.sendSocketGetNewSongs
import vn.garrifen.ktvremote.sendSocketGetSongByCategory
import vn.garrifen.ktvremote.sendSocketGetSongByLanguage
import vn.garrifen.ktvremote.sendSocketGetSongs
import vn.garrifen.ktvremote.sendSocketGetTopSongs
import vn.garrifen.ktvremote.model.Category
import vn.garrifen.ktvremote.model.Language
import vn.garrifen.ktvremote.model.Singer
import vn.garrifen.ktvremote.model.Song

class SongSearchViewModel : BaseViewModel() {

    private val tag = SongSearchViewModel::class.java.name
    /**
     * The send time in milliseconds is also the id that onResult matches a reply against.
     */
    private var requestTime: Long = 0
    private val limit = 20
    /**
     * Accumulates across load-more pages, and its size is the offset of the next request.
     */
    private val songs = arrayListOf<Song>()
    val songsLiveData = MutableLiveData<List<Song>>()

    fun searchBySinger(singerId: Int, isLoadMore: Boolean) {
        if (!isLoadMore) {
            songs.clear()
        }
        // With 40 songs held, a load-more asks for songs 40 to 59.
        requestTime = Date().time
        App.getInstance().sendSocketGetSongs(requestTime, singerId, songs.size, limit)
    }

    fun searchByKeyword(keyword: String, isLoadMore: Boolean) {
        if (!isLoadMore) {
            songs.clear()
        }
        requestTime = Date().time
        App.getInstance().sendSocketGetSongs(requestTime, keyword, songs.size, limit)
    }

    fun searchTopSongs(keyword: String, isLoadMore: Boolean) {
        if (!isLoadMore) {
            songs.clear()
        }
        requestTime = Date().time
        App.getInstance().sendSocketGetTopSongs(requestTime, keyword, songs.size, limit)
    }

    fun searchNewSongs(keyword: String, isLoadMore: Boolean) {
        if (!isLoadMore) {
            songs.clear()
        }
        requestTime = Date().time
        App.getInstance().sendSocketGetNewSongs(requestTime, keyword, songs.size, limit)
    }

    fun searchByLanguage(keyword: String, languageId: Int, isLoadMore: Boolean) {
        if (!isLoadMore) {
            songs.clear()
        }
        requestTime = Date().time
        // The language id is sent in addition to the offset songs.size.
        App.getInstance().sendSocketGetSongByLanguage(
            requestTime,
            keyword,
            languageId,
            songs.size,
            limit
        )
    }

    fun searchByCategory(keyword: String, categoryId: Int, isLoadMore: Boolean) {
        if (!isLoadMore) {
            songs.clear()
        }
        requestTime = Date().time
        App.getInstance().sendSocketGetSongByCategory(
            requestTime,
            keyword,
            categoryId,
            songs.size,
            limit
        )
    }

    fun onResult(body: String) {
        try {
            val jsonArray = JsonParser().parse(body).asJsonArray
            val requestTime = jsonArray[0]
            // only handle the response to the latest request
            if (requestTime.asLong == this.requestTime) {
                val status = jsonArray[1].asInt
                if (status == 1) {
                    // Rows are at index 3, and index 2 is not read. Each row is a nine-field array
                    // read in order into a Song. A short or mistyped row throws, which keeps the
                    // rows added before it in songs but posts nothing.
                    val rows = jsonArray[3].asJsonArray
                    rows.forEach {
                        val songPlayer = it.asJsonArray
                        val song = Song(
                            songPlayer[0].asInt,
                            songPlayer[1].asString,
                            songPlayer[2].asInt,
                            songPlayer[3].asInt,
                            songPlayer[4].asInt,
                            songPlayer[5].asString,
                            songPlayer[6].asString,
                            songPlayer[7].asString,
                            songPlayer[8].asInt,
                        )
                        songs.add(song)
                    }
                    // The same mutable list is posted each time, not a copy, so later appends and
                    // clears happen in the object observers hold.
                    songsLiveData.postValue(songs)
                }
            }
        } catch (e: Exception) {
            Log.e(tag, "----- result error", e)
        }
    }

    /**
     * Null filters are sent as "" for the keyword and -1 for the ids and list type. Here limit is
     * passed before the offset songs.size, unlike the other requests.
     */
    fun searchWithFilters(
        keyword: String?,
        category: Category?,
        language: Language?,
        singer: Singer?,
        sortType: Int,
        listType: Int?,
        isLoadMore: Boolean
    ) {
        if (!isLoadMore) {
            songs.clear()
        }
        // A fresh stamp here also invalidates any reply still pending from the other search
        // methods, since they share requestTime.
        requestTime = Date().time
        App.getInstance().sendSocketGetListSong(
            requestTime,
            keyword ?: "",
            category?.id ?: -1,
            language?.id ?: -1,
            singer?.id ?: -1,
            sortType,
            listType ?: -1,
            intArrayOf(),
            limit,
            songs.size
        )
    }

}
