/*
 * Builds the request list in pages of 20. requestList sends command 101 with the current list size
 * as the offset. onResult reads the reply's start index, result code and length fields, then
 * appends the entries that follow them and posts the list.
 */
package vn.garrifen.ktvremote.viewmodel

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import com.google.gson.JsonArray
import com.google.gson.JsonParser

import vn.garrifen.ktvremote.App
import vn.garrifen.ktvremote.model2.USBFile

class RequestListViewModel(app: Application) : AndroidViewModel(app) {
    val listLiveData = MutableLiveData<List<USBFile>>()
    private val items = arrayListOf<USBFile>()

    fun onResult(body: String) {
        try {
            val jsonArray = JsonParser().parse(body).asJsonArray
            val startIndex = jsonArray[0].asInt
            val resultCode = jsonArray[1].asInt
            val length = jsonArray[2].asInt
            if (resultCode == 0) {
                listLiveData.postValue(items)
                return
            }
            // A page whose start index is not the current size is ignored, so a repeated page adds
            // no duplicates. A reply with no entries after the header is skipped without posting.
            if (startIndex != items.size || jsonArray.size() < 4) {
                return
            }
            // drop the three header fields, the remaining entries are the items
            jsonArray.remove(0)
            jsonArray.remove(0)
            jsonArray.remove(0)
            jsonArray.forEach {
                // Entries are numbered from 1 by position: on a page starting at 20, the first
                // entry gets number 21.
                items.add(USBFile(items.size + 1, "", it.asString, "", -1))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        listLiveData.postValue(items)
    }

    fun requestList() {
        val item = JsonArray()
        item.add(items.size)
        item.add(20)
        App.getInstance().remoteClient?.enqueue(101, 0, item.toString())
    }

}
