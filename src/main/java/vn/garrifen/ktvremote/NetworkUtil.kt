/*
 * Singleton that rechecks Internet reachability in a loop on GlobalScope: it finds the local
 * address through a UDP socket, then makes an HTTP GET. The result is stored in connected, and the
 * listener is told only when it changes. timeoutElapsed lets waitFor callers block until the first
 * check finishes or 5 seconds pass. startMonitoring must run first, because otherwise waitFor
 * keeps polling until its coroutine is cancelled.
 */
package vn.garrifen.ktvremote

import android.util.Log
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * Watches the Internet connection. The ktv.net.probeIp and ktv.net.probeUrl system properties
 * point its check at another host, such as this machine.
 */
object NetworkUtil {

    /**
     * Called from hasInternetConnection on a Dispatchers.IO thread, not the main thread.
     */
    interface ConnectionListener {
        fun onConnectionChanged(connected: Boolean)
    }

    private var connected: Boolean = false
    private var listener: ConnectionListener? = null
    private var localIp: String = ""
    // Set once the first connectivity check has finished or timed out
    private var timeoutElapsed: Boolean = false
    private var monitorJob: Job? = null

    /**
     * Connecting a UDP socket sends no packet; localAddress then reports the interface the OS
     * would route through. With no route, this throws and the check reports false.
     */
    private fun queryLocalIp(): String {
        DatagramSocket().use { socket ->
            // doesn't actually connect, but lets OS pick the default route
            socket.connect(InetAddress.getByName(System.getProperty("ktv.net.probeIp", "8.8.8.8")), 80)
            return socket.localAddress.hostAddress
        }
    }

    /**
     * True only for HTTP 200; any exception, including a 3-second connect or read timeout, gives
     * false.
     */
    private fun pingGoogle(): Boolean {
        return try {
            val urlc = (URL(System.getProperty("ktv.net.probeUrl", "http://google.com.vn")).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 3000
                readTimeout = 3000
            }

            val reachable = urlc.responseCode == 200

            try { // Close buffer
                urlc.inputStream.close()
            } catch (e: Exception) {
            }

            urlc.disconnect()
            reachable
        } catch (e: Exception) {
            false
        }
    }

    fun hasConnection(): Boolean {
        return connected
    }

    fun getLocalIp() = localIp

    @Synchronized
    fun isConnected() = connected

    fun getListener() = listener

    fun setLocalIp(str: String) {
        localIp = str
    }

    /**
     * Clears the flag and cancels any earlier loop, so a restart makes waitFor block again until
     * the new first check ends.
     */
    fun startMonitoring() {
        timeoutElapsed = false
        monitorJob?.cancel()
        // Sets the flag after 5 seconds even if the coroutine check has not finished, which bounds
        // how long waitFor can wait.
        thread {
            try {
                Thread.sleep(5000)
                if (!timeoutElapsed) timeoutElapsed = true
            } catch (e:Exception) {
                e.printStackTrace()
            }
        }
        monitorJob = GlobalScope.launch {
            while(isActive) {
                try {
                    withTimeout(5000) {
                        hasInternetConnection()
                    }
                } catch (e: TimeoutCancellationException) {
                    timeoutElapsed = true
                }

                // Whether the check passed, failed or timed out, the first pass releases waitFor;
                // the next check starts 10 seconds later.
                if (!timeoutElapsed) timeoutElapsed = true
                delay(10000)
            }
        }
    }

    /**
     * Polls every 100 ms, then returns the last stored state, which stays false if the first check
     * timed out.
     */
    suspend fun waitFor() = withContext(Dispatchers.IO){
        while (isActive && !timeoutElapsed) {
            delay(100)
        }
        isConnected()
    }

    @Synchronized
    fun setConnected(state: Boolean) {
        connected = state
    }

    fun setListener(_listener: ConnectionListener?) {
        listener = _listener
    }

    private suspend fun hasInternetConnection() = withContext(Dispatchers.IO){
        var ret = false
        try {
            val localIp = queryLocalIp()
            if (localIp != getLocalIp()) {
                setLocalIp(localIp)
            }
            ret = localIp.isNotEmpty() && pingGoogle()
        } catch (e: Exception) {
        }

        // If connected was false and this check gives true, the listener gets true once; repeated
        // true results notify nothing.
        if (ret != isConnected()) {
            Log.d("SMCLog", "----- Internet connection state change from ${isConnected()} -> $ret")
            setConnected(ret)
            listener?.onConnectionChanged(ret)
        }
        ret
    }


}
