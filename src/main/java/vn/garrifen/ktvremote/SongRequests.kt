package vn.garrifen.ktvremote

import com.google.gson.JsonArray

/**
 * Utility exports for common song-related requests.
 */
/**
 * Requests the list of category song groups.
 */
fun App.sendSocketGetCategory(requestId: Long) {
    val builder = JsonArray()
    builder.add(requestId)
    App.instance.remoteClient?.enqueue(118, 0, builder.toString())
}

/**
 * Fetches the list of songs.
 */
fun App.sendSocketGetListSong(
    requestId: Long,
    keyword: String,
    page: Int,
    itemsPerPage: Int
) = sendSocketGetListSong(
    requestId = requestId,
    keyword = keyword,
    categoryId = -1,
    languageId = -1,
    singerId = -1,
    hot = -1,
    listType = -1,
    arrayId = intArrayOf(),
    itemsPerPage = itemsPerPage,
    page = page
)

/**
 * Fetches the list of songs.
 */
fun App.sendSocketGetSongs(
    requestId: Long,
    keyword: String,
    page: Int,
    itemsPerPage: Int
) = sendSocketGetListSong(
    requestId = requestId,
    keyword = keyword,
    categoryId = -1,
    languageId = -1,
    singerId = -1,
    hot = -1,
    listType = -1,
    arrayId = intArrayOf(),
    itemsPerPage = itemsPerPage,
    page = page
)

/**
 * Fetches the songs of the given [singerId], with an empty keyword.
 */
fun App.sendSocketGetSongs(
    requestId: Long,
    singerId: Int,
    page: Int,
    itemsPerPage: Int
) = sendSocketGetListSong(
    requestId = requestId,
    keyword = "",
    categoryId = -1,
    languageId = -1,
    singerId = singerId,
    hot = -1,
    listType = -1,
    arrayId = intArrayOf(),
    itemsPerPage = itemsPerPage,
    page = page
)

/**
 * Retrieves songs belonging to the provided category.
 */
fun App.sendSocketGetSongByCategory(
    requestId: Long,
    keyword: String,
    categoryId: Int,
    page: Int,
    itemsPerPage: Int
) = sendSocketGetListSong(
    requestId = requestId,
    keyword = keyword,
    categoryId = categoryId,
    languageId = -1,
    singerId = -1,
    hot = -1,
    listType = -1,
    arrayId = intArrayOf(),
    itemsPerPage = itemsPerPage,
    page = page
)

/**
 * Fetches the list of supported singers.
 */
fun App.sendSocketGetSingers(
    requestId: Long,
    keyword: String,
    page: Int,
    itemsPerPage: Int
) {
    // The singer request has no filter slots. Its layout is [requestId, keyword, itemsPerPage,
    // page].
    val builder = JsonArray()
    builder.add(requestId)
    builder.add(keyword)
    builder.add(itemsPerPage)
    builder.add(page)
    App.instance.remoteClient?.enqueue(117, 0, builder.toString())
}

/**
 * Retrieves songs matching the provided language.
 */
fun App.sendSocketGetSongByLanguage(
    requestId: Long,
    keyword: String,
    languageId: Int,
    page: Int,
    itemsPerPage: Int
) = sendSocketGetListSong(
    requestId = requestId,
    keyword = keyword,
    categoryId = -1,
    languageId = languageId,
    singerId = -1,
    hot = -1,
    listType = -1,
    arrayId = intArrayOf(),
    itemsPerPage = itemsPerPage,
    page = page
)

/**
 * Fetches songs flagged as new.
 */
fun App.sendSocketGetNewSongs(
    requestId: Long,
    keyword: String,
    page: Int,
    itemsPerPage: Int
) = sendSocketGetListSong(
    requestId = requestId,
    keyword = keyword,
    categoryId = -1,
    languageId = -1,
    singerId = -1,
    hot = -1,
    listType = 3,
    arrayId = intArrayOf(),
    itemsPerPage = itemsPerPage,
    page = page
)

/**
 * Fetches songs flagged as hot.
 */
fun App.sendSocketGetTopSongs(
    requestId: Long,
    keyword: String,
    page: Int,
    itemsPerPage: Int
) = sendSocketGetListSong(
    requestId = requestId,
    keyword = keyword,
    categoryId = -1,
    languageId = -1,
    singerId = -1,
    hot = -1,
    listType = 1,
    arrayId = intArrayOf(),
    itemsPerPage = itemsPerPage,
    page = page
)

/**
 * Requests the list of available languages.
 */
fun App.sendSocketGetLanguage(requestId: Long) {
    val builder = JsonArray()
    builder.add(requestId)
    App.instance.remoteClient?.enqueue(119, 0, builder.toString())
}

/**
 * Builds the payload for the song list request (opcode 116) with all filter values.
 */
fun App.sendSocketGetListSong(
    requestId: Long,
    keyword: String,
    categoryId: Int,
    languageId: Int,
    singerId: Int,
    hot: Int,
    listType: Int,
    arrayId: IntArray,
    itemsPerPage: Int,
    page: Int
) {
    // Slots are positional with no field names, so this order is the payload layout: requestId,
    // keyword, categoryId, languageId, singerId, hot, listType, ids, itemsPerPage, page. Reordering
    // or inserting a value changes what every later slot means.
    val builder = JsonArray()
    builder.add(requestId)
    builder.add(keyword)
    builder.add(categoryId)
    builder.add(languageId)
    builder.add(singerId)
    builder.add(hot)
    // The wrappers above pass -1 for every filter they leave unset. New songs use listType 3 and
    // top songs use listType 1.
    builder.add(listType)

    // The ids always take exactly one slot as a nested array, even when empty, so itemsPerPage and
    // page keep their positions. Example: requestId 7, keyword "a", all filters -1, no ids, 20 per
    // page, page 1 gives [7,"a",-1,-1,-1,-1,-1,[],20,1].
    val categoryArray = JsonArray()
    arrayId.forEach { categoryArray.add(it) }
    builder.add(categoryArray)

    builder.add(itemsPerPage)
    builder.add(page)

    // When remoteClient is null, the request is dropped without error and nothing is queued.
    App.instance.remoteClient?.enqueue(116, 0, builder.toString())
}
