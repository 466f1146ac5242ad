/*
 * On any broadcast it receives, starts a thread that waits two seconds, then asks the App instance
 * to refresh its IP address, ignoring any exception that occurs.
 */
package vn.garrifen.ktvremote.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import kotlin.concurrent.thread

import vn.garrifen.ktvremote.App

class WifiReceiver: BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        thread(true, block = WifiReconnectTask)
    }


    private object WifiReconnectTask: () -> Unit {
        override fun invoke() {
            try {
                Thread.sleep(2000)
                App.getInstance().refreshIpAddress()
            } catch (e: Exception) {
            }
        }
    }

}
