/*
 * Keeps one TCP connection to the box at BoxAddress alive, sends queued commands to it, and turns
 * incoming commands into App.app state changes and EventBus posts. start creates two synchronized
 * queues and launches the check loop, and the check loop opens the socket, which in turn launches
 * the send, receive and handle loops. Outgoing commands pass through sendQueue and are written one
 * at a time. Incoming ones are read into receiveQueue and dispatched by command number, and each
 * dispatch refreshes lastReceiveTime. When that timestamp goes stale, the check loop cancels the
 * three loops, clears both queues, marks the app disconnected and reconnects.
 */
package vn.garrifen.ktvremote.socket

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonParser
import java.io.InputStream
import java.io.OutputStream
import java.net.Socket
import java.util.Collections
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import vn.garrifen.ktvremote.App
import vn.garrifen.ktvremote.BoxAddress
import vn.garrifen.ktvremote.model.Song
import vn.garrifen.ktvremote.model2.AppSettings
import vn.garrifen.ktvremote.model2.FooterInfo
import vn.garrifen.ktvremote.model2.MediaInfo
import vn.garrifen.ktvremote.p.CodeListResult
import vn.garrifen.ktvremote.event.Command101Event
import vn.garrifen.ktvremote.event.Command111Event
import vn.garrifen.ktvremote.event.Command113Event
import vn.garrifen.ktvremote.event.Command114Event
import vn.garrifen.ktvremote.event.Command116Event
import vn.garrifen.ktvremote.event.Command117Event
import vn.garrifen.ktvremote.event.Command118Event
import vn.garrifen.ktvremote.event.Command119Event
import vn.garrifen.ktvremote.event.Command126Event
import vn.garrifen.ktvremote.event.Command129Event
import vn.garrifen.ktvremote.event.Command130Event
import vn.garrifen.ktvremote.event.Command131Event
import vn.garrifen.ktvremote.event.Command132Event
import vn.garrifen.ktvremote.event.Command134Event
import vn.garrifen.ktvremote.event.Command135Event
import vn.garrifen.ktvremote.event.Command137Event
import vn.garrifen.ktvremote.event.Command139Event
import vn.garrifen.ktvremote.event.Command140Event
import vn.garrifen.ktvremote.event.Command141Event
import vn.garrifen.ktvremote.event.Command20Event
import vn.garrifen.ktvremote.event.Command21Event
import vn.garrifen.ktvremote.event.Command28Event
import vn.garrifen.ktvremote.event.Command29Event
import vn.garrifen.ktvremote.event.Command30Event
import vn.garrifen.ktvremote.event.Command40Event
import vn.garrifen.ktvremote.event.Command42Event
import vn.garrifen.ktvremote.event.Command43Event
import vn.garrifen.ktvremote.event.Command46Event
import vn.garrifen.ktvremote.event.Command49Event
import vn.garrifen.ktvremote.event.Command60Event
import vn.garrifen.ktvremote.event.Command61Event
import vn.garrifen.ktvremote.event.Command64Event
import vn.garrifen.ktvremote.event.Command69Event
import vn.garrifen.ktvremote.event.Command71Event
import vn.garrifen.ktvremote.event.Command74Event
import vn.garrifen.ktvremote.event.Command86Event
import vn.garrifen.ktvremote.event.Command87Event
import vn.garrifen.ktvremote.event.Command88Event
import vn.garrifen.ktvremote.event.Command90Event
import vn.garrifen.ktvremote.event.Command91Event
import vn.garrifen.ktvremote.event.Command92Event
import vn.garrifen.ktvremote.event.Command93Event
import vn.garrifen.ktvremote.event.Command94Event
import vn.garrifen.ktvremote.event.Command95Event
import vn.garrifen.ktvremote.event.Command96Event
import vn.garrifen.ktvremote.event.Command97Event
import vn.garrifen.ktvremote.event.Command99Event
import vn.garrifen.ktvremote.event.ConfigUpdatedEvent
import vn.garrifen.ktvremote.p.DownloadSongsEvent
import vn.garrifen.ktvremote.p.EventBus

/**
 * Manages the TCP socket connection to the master device.
 *
 * Uses four coroutines:
 * - Checker: queues a check command every 1.5 seconds and reopens the socket
 *   when nothing was received for 7.5 seconds
 * - Sender: sends the first command of sendQueue to the socket every 100 ms (blocking IO)
 * - Receiver: reads data from socket and adds to receiveQueue (blocking IO)
 * - Handler: processes receiveQueue sequentially
 */
class SocketManager(parentJob: Job) {
    /**
     * Public and replaced on each reconnect; the send and receive loops read it afresh on every
     * pass and skip the pass while it is null or unconnected.
     */
    var socket: Socket? = null

    /**
     * Null until start, so enqueue before start is dropped by the safe call; start makes it a
     * synchronized list because the check loop, enqueue callers, the handler and the send loop
     * touch it from different threads.
     */
    private var sendQueue: MutableList<SocketCommand>? = null
    /**
     * Filled only by the receive loop and drained only by the handler loop, which peeks at index 0
     * and removes it after dispatch.
     */
    private var receiveQueue: MutableList<SocketCommand>? = null
    /**
     * Handles of the four loops so close and resetState can cancel them; resetState leaves
     * checkJob running because that loop is the one calling it.
     */
    private var checkJob: Job? = null
    private var sendJob: Job? = null
    private var receiveJob: Job? = null
    private var handleJob: Job? = null
    /**
     * Wall-clock millis of the last received command; starting at 0 makes the first check pass
     * exceed the 7500 ms limit and open the socket straight away.
     */
    private var lastReceiveTime = 0L
    /**
     * Set by start and never cleared, so close followed by start returns at once without
     * relaunching anything.
     */
    private var initialized = false

    private val parentJob: Job = parentJob
    /**
     * SupervisorJob keeps one failing loop from cancelling its siblings, while cancelling
     * parentJob cancels all of them; Default serves the check and handle loops, and send and
     * receive switch to IO.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob(parentJob) + Dispatchers.Default)
    private val TAG = "SocketManager"

    fun start() {
        if (initialized) return
        Log.d(TAG, "----- Init socket manager")
        initialized = true
        sendQueue = Collections.synchronizedList(mutableListOf())
        receiveQueue = Collections.synchronizedList(mutableListOf())
        startCheckJob()
    }

    /**
     * Cancels all four loops and closes the socket but leaves the queues and the initialized flag
     * as they are.
     */
    fun close() {
        checkJob?.cancel()
        sendJob?.cancel()
        receiveJob?.cancel()
        handleJob?.cancel()
        socket?.close()
        socket = null
    }

    /**
     * Queued commands are written in insertion order, one per 100 ms pass of the send loop.
     */
    fun enqueue(command: Short, commandId: Int = 0, body: String = "") {
        sendQueue?.add(SocketCommand(command, commandId, body))
    }

    private fun startCheckJob() {
        checkJob = scope.launch {
            while (isActive) {
                // Example: last receive at t=10000 and now t=17600 gives 7600 > 7500, so the
                // connection is rebuilt; since the handler refreshes lastReceiveTime on every
                // command, including 16, this fires only while nothing at all arrives.
                if (Date().time - lastReceiveTime > 7500L) {
                    resetState()
                    // openSocket suspends until a connection is made or the loop is cancelled, so
                    // no check commands are queued while it retries.
                    openSocket()
                    // Taken after openSocket returns so the 7.5 s window counts from the new
                    // connection rather than from the stale last receive.
                    lastReceiveTime = Date().time
                }
                // Queued after the possible reset so the clear in resetState does not drop it.
                sendQueue?.add(SocketCommand(16))
                delay(1500L)
            }
        }
    }

    private fun startSendJob() {
        // Runs on IO because write and flush can block.
        sendJob = scope.launch(Dispatchers.IO) {
            while (isActive) {
                try {
                    val s = socket
                    if (s == null || !s.isConnected) continue
                    val queue = sendQueue
                    if (!queue.isNullOrEmpty()) {
                        // Peeks rather than removes so the command stays queued while it is
                        // written.
                        val cmd = queue[0]
                        // A failed write is only printed; the command is still removed below, so
                        // it is not retried.
                        try {
                            val os: OutputStream? = socket?.getOutputStream()
                            os?.write(cmd.toBytes())
                            os?.flush()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        // 16 is the periodic check command, not logged
                        if (cmd.command.toInt() != 16) {
                            Log.d(TAG, "----- Send cmd $cmd")
                        }
                        // Apart from the clear in resetState, only this loop removes from
                        // sendQueue, so the head here is the command just written.
                        queue.removeAt(0)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // Limits sending to about ten commands per second.
                delay(100L)
            }
        }
    }

    private fun startReceiver() {
        receiveJob = scope.launch(Dispatchers.IO) {
            while (isActive) {
                try {
                    val s = socket
                    if (s == null || !s.isConnected) continue
                    val inputStream: InputStream = s.getInputStream()
                    // A read is started only when bytes are already waiting, and at most one
                    // command is read per pass.
                    if (inputStream.available() > 0) {
                        val cmd = SocketCommand.read(inputStream)
                        // A null result from SocketCommand.read is not queued.
                        if (cmd != null) receiveQueue?.add(cmd)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                delay(100L)
            }
        }
    }

    suspend fun openSocket() {
        // Runs on IO because the Socket constructor blocks while connecting; each failed attempt
        // clears socket and waits 1.5 s before trying again.
        withContext(Dispatchers.IO) {
            socket?.close()
            socket = null
            while (socket == null && isActive) {
                try {
                    Log.d(TAG, "----- OPEN SOCKET ip = ${BoxAddress.host}, port = ${BoxAddress.port}")
                    // Host and port are read on each attempt, so a changed BoxAddress takes effect
                    // on the next retry.
                    socket = Socket(BoxAddress.host, BoxAddress.port)
                    // Reads on this socket throw SocketTimeoutException after 1000 ms without
                    // data; the receive loop catches it and tries again on its next pass.
                    socket?.soTimeout = 1000
                    if (socket?.isConnected == false) {
                        throw Exception("Can not open socket")
                    }
                    // The three loops start only once a connection exists; the check loop calls
                    // resetState first, so the loops of the previous socket are already cancelled.
                    startSendJob()
                    startReceiver()
                    startReceiveHandler()
                } catch (e: Exception) {
                    Log.e("SMCLog", "----- OPEN SOCKET", e)
                    socket = null
                    delay(1500L)
                }
            }
        }
    }

    /**
     * Cancels the loops tied to the old socket and discards both queues, so commands queued before
     * the reset are never sent or handled; connectedState is posted false only when it is
     * currently true.
     */
    private fun resetState() {
        if (App.app.connectedState.value == true) App.app.connectedState.postValue(false)

        try {
            sendJob?.cancel()
            receiveJob?.cancel()
            handleJob?.cancel()
            receiveQueue?.clear()
            sendQueue?.clear()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun startReceiveHandler() {
        // Runs on Default since it does no socket IO; a single loop keeps incoming commands
        // handled strictly in arrival order.
        handleJob = scope.launch {
            while (isActive) {
                try {
                    val queue = receiveQueue
                    if (queue != null && queue.size > 0) {
                        val cmd = queue[0]
                        if (cmd.command.toInt() != 16) {
                            Log.d(TAG, "----- Receiver cmd $cmd")
                        }
                        // Every command, including 16 and unknown numbers, refreshes the timestamp
                        // the check loop watches.
                        markReceived()

                        when (cmd.command.toInt()) {
                            13 -> handleFooterInfo(cmd.body)
                            14 -> handleItemListUpdate(cmd.body)
                            // Command 17 is sent back with the same body and commandId 0.
                            17 -> enqueue(17, 0, cmd.body)
                            18 -> handleSongs(cmd.body)
                            20 -> EventBus.post(Command20Event(cmd.body))
                            21 -> EventBus.post(Command21Event(cmd.body))
                            28 -> EventBus.post(Command28Event(cmd.body))
                            29 -> EventBus.post(Command29Event(cmd.body))
                            30 -> EventBus.post(Command30Event(cmd.body))
                            40 -> EventBus.post(Command40Event(cmd.body))
                            42 -> EventBus.post(Command42Event(cmd.body))
                            43 -> EventBus.post(Command43Event(cmd.body))
                            // Both 46 and 47 are posted as Command46Event.
                            46, 47 -> EventBus.post(Command46Event(cmd.body))
                            49 -> EventBus.post(Command49Event(cmd.body))
                            57 -> handleDownloadProgress(cmd.body)
                            58 -> handleIgnored(cmd.body)
                            60 -> EventBus.post(Command60Event(cmd.body))
                            61 -> EventBus.post(Command61Event(cmd.body))
                            64 -> EventBus.post(Command64Event(cmd.body))
                            66 -> handleSystemStatus(cmd.body)
                            69 -> EventBus.post(Command69Event(cmd.body))
                            71 -> EventBus.post(Command71Event(cmd.body))
                            74 -> EventBus.post(Command74Event(cmd.body))
                            86 -> EventBus.post(Command86Event(cmd.body))
                            87 -> EventBus.post(Command87Event(cmd.body))
                            88 -> EventBus.post(Command88Event(cmd.body))
                            90 -> EventBus.post(Command90Event(cmd.body))
                            91 -> EventBus.post(Command91Event(cmd.body))
                            92 -> EventBus.post(Command92Event(cmd.body))
                            93 -> EventBus.post(Command93Event(cmd.body))
                            94 -> EventBus.post(Command94Event(cmd.body))
                            95 -> EventBus.post(Command95Event(cmd.body))
                            96 -> EventBus.post(Command96Event(cmd.body))
                            97 -> EventBus.post(Command97Event(cmd.body))
                            99 -> EventBus.post(Command99Event(cmd.body))
                            101 -> EventBus.post(Command101Event(cmd.body))
                            105 -> handleQueueList(cmd.body)
                            // The 111, 113 and 114 events carry commandId besides the body.
                            111 -> EventBus.post(Command111Event(cmd.commandId, cmd.body))
                            112 -> handleCodeList(cmd)
                            113 -> EventBus.post(Command113Event(cmd.commandId, cmd.body))
                            114 -> EventBus.post(Command114Event(cmd.commandId, cmd.body))
                            115 -> handleConfigUpdate(cmd.body)
                            116 -> EventBus.post(Command116Event(cmd.body))
                            117 -> EventBus.post(Command117Event(cmd.body))
                            118 -> EventBus.post(Command118Event(cmd.body))
                            119 -> EventBus.post(Command119Event(cmd.body))
                            126 -> EventBus.post(Command126Event(cmd.body))
                            129 -> EventBus.post(Command129Event(cmd.body))
                            130 -> EventBus.post(Command130Event(cmd.body))
                            131 -> EventBus.post(Command131Event(cmd.body))
                            132 -> EventBus.post(Command132Event(cmd.body))
                            134 -> EventBus.post(Command134Event(cmd.body))
                            135 -> EventBus.post(Command135Event(cmd.body))
                            137 -> EventBus.post(Command137Event(cmd.body))
                            139 -> EventBus.post(Command139Event(cmd.body))
                            140 -> EventBus.post(Command140Event(cmd.body))
                            141 -> EventBus.post(Command141Event(cmd.body))
                            else -> {}
                        }
                        // Removal follows dispatch; an exception escaping dispatch skips it,
                        // leaving the command at the head to be handled again on the next pass.
                        queue.removeAt(0)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                delay(100L)
            }
        }
    }

    /**
     * Expects a JSON array of at least four ints with an optional fifth array of six fields for
     * the current song, e.g. [1,2,3,4,[7,"a","b","c","d","e"]] gives
     * FooterInfo(1,2,3,4,MediaInfo(7,"a","b","c","d","e")). A missing or shorter fifth element
     * gives a null song, an empty body resets the footer to zeros, and fewer than four elements
     * throws, is printed and leaves the footer unchanged.
     */
    private fun handleFooterInfo(body: String) {
        try {
            if (body.isNotEmpty()) {
                val values = JsonParser().parse(body).asJsonArray
                var currentSong: MediaInfo? = null
                if (values.size() > 4) {
                    val song = values[4].asJsonArray
                    if (song.size() >= 6) {
                        currentSong = MediaInfo(
                            song[0].asInt,
                            song[1].asString,
                            song[2].asString,
                            song[3].asString,
                            song[4].asString,
                            song[5].asString
                        )
                    }
                }
                App.app.setFooterInfo(
                    FooterInfo(
                        values[0].asInt,
                        values[1].asInt,
                        values[2].asInt,
                        values[3].asInt,
                        currentSong
                    )
                )
            } else {
                App.app.setFooterInfo(FooterInfo(0, 0, 0, 0, null))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Each element is [[nine fields], position]; the nine fields build a Song whose toItem result
     * gets its position from the second slot. A malformed element throws before setFilteredList,
     * so the previous filtered list stays, while an empty body sets an empty list.
     */
    private fun handleSongs(body: String) {
        try {
            if (body.isNotEmpty()) {
                val arraySong = JsonParser().parse(body).asJsonArray
                val listMedia: MutableList<MediaInfo> = mutableListOf()
                for (element in arraySong) {
                    val entry = element.asJsonArray
                    val fields = entry[0].asJsonArray
                    val item = Song(
                        fields[0].asInt, fields[1].asString,
                        fields[2].asInt, fields[3].asInt, fields[4].asInt,
                        fields[5].asString, fields[6].asString, fields[7].asString,
                        fields[8].asInt
                    ).toItem()
                    item.position = entry[1].asInt
                    listMedia.add(item)
                }
                App.app.setFilteredList(listMedia)
            } else {
                App.app.setFilteredList(ArrayList())
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Copies the nine settings into App.app.appConfig, saves, then posts ConfigUpdatedEvent, so
     * listeners see values already saved; an empty body or a Gson failure changes nothing and
     * posts no event.
     */
    private fun handleConfigUpdate(body: String) {
        try {
            if (body.isNotEmpty()) {
                val settings = Gson().fromJson(body, AppSettings::class.java)
                App.app.appConfig.enableYoutube = settings.isEnableYoutube
                App.app.appConfig.enableSoundCloud = settings.isEnableSoundCloud
                App.app.appConfig.enableMixCloud = settings.isEnableMixCloud
                App.app.appConfig.receiveRecordFromUsb = settings.isReceiveRecordFromUsb
                App.app.appConfig.receiveRecordFromSms = settings.isReceiveRecordFromSms
                App.app.appConfig.enableHddSongs = settings.isEnableHddSongs
                App.app.appConfig.enableRecord = settings.isEnableRecord
                App.app.appConfig.hotspotName = settings.getHotspotName()
                App.app.appConfig.volumeStep = settings.getVolumeStep()
                App.app.saveConfig()
                EventBus.post(ConfigUpdatedEvent())
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Element 3 equal to "0" posts visibleState false, and any other value posts true. The
     * language comes from element 9 only when the array has exactly ten elements, so a longer or
     * shorter array leaves the language unchanged.
     */
    private fun handleSystemStatus(body: String) {
        try {
            if (body.isNotEmpty()) {
                val array = JsonParser().parse(body).asJsonArray
                if (array.size() > 3) {
                    if (array[3].asString == "0") {
                        App.app.visibleState.postValue(false)
                    } else {
                        App.app.visibleState.postValue(true)
                    }
                }
                if (array.size() == 10) {
                    val language = array[9].asString
                    Log.d("SMCLog", "----- handleCommandSystemInfo language: $language")
                    App.app.setLanguage(language)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun handleIgnored(body: String) {
        try {
            if (body.isNotEmpty()) {
                JsonParser().parse(body).asJsonArray
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Each element is a six-field array turned into MediaInfo, and the result replaces the media
     * list; one bad element aborts the whole update, while an empty body sets an empty list.
     */
    private fun handleItemListUpdate(body: String) {
        try {
            if (body.isNotEmpty()) {
                val arraySong = JsonParser().parse(body).asJsonArray
                val listMedia: MutableList<MediaInfo> = mutableListOf()
                for (element in arraySong) {
                    val fields = element.asJsonArray
                    listMedia.add(
                        MediaInfo(
                            fields[0].asInt, fields[1].asString, fields[2].asString,
                            fields[3].asString, fields[4].asString, fields[5].asString
                        )
                    )
                }
                App.app.setMediaList(listMedia)
            } else {
                App.app.setMediaList(ArrayList())
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Body is [id, position]; e.g. ["15", 40] sets position 40 on the first filtered item whose id
     * is "15" and posts DownloadSongsEvent(15, 40, 2). No match posts nothing, and an id that
     * toInt cannot parse throws after the position is set, so no event is posted.
     */
    private fun handleDownloadProgress(body: String) {
        try {
            if (body.isNotEmpty()) {
                val values = JsonParser().parse(body).asJsonArray
                val media = App.app.filteredListLive.value
                if (media != null) {
                    for (i in media.indices) {
                        if (media[i].id == values[0].asString) {
                            media[i].position = values[1].asInt
                            EventBus.post(DownloadSongsEvent(media[i].id.toInt(), media[i].position, 2))
                            break
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Posts true only when the current value is false, so a null value is left alone and commands
     * arriving while already connected post nothing.
     */
    private fun markReceived() {
        lastReceiveTime = Date().time
        if (App.app.connectedState.value == false) {
            App.app.connectedState.postValue(true)
        }
    }

    /**
     * Same six-field layout as handleItemListUpdate, but the result replaces the playlist.
     */
    private fun handleQueueList(result: String) {
        try {
            if (result.isNotEmpty()) {
                val arraySong = JsonParser().parse(result).asJsonArray
                val listMedia: MutableList<MediaInfo> = mutableListOf()
                for (element in arraySong) {
                    val fields = element.asJsonArray
                    listMedia.add(
                        MediaInfo(
                            fields[0].asInt, fields[1].asString, fields[2].asString,
                            fields[3].asString, fields[4].asString, fields[5].asString
                        )
                    )
                }
                App.app.setPlaylist(listMedia)
            } else {
                App.app.setPlaylist(ArrayList())
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Element strings are posted with the incoming commandId so a listener can match the reply; an
     * empty body posts nothing, and an element Gson cannot read as a string throws, so nothing is
     * posted either.
     */
    private fun handleCodeList(cmd: SocketCommand) {
        try {
            val result: MutableList<String> = mutableListOf()
            if (cmd.body.isNotEmpty()) {
                val json = JsonParser().parse(cmd.body).asJsonArray
                for (element in json) {
                    result.add(element.asString)
                }
                EventBus.post(CodeListResult(cmd.commandId, result))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
