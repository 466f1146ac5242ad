/*
 * Thin wrappers over Android Log; the call without a tag logs at debug level under the tag
 * DebugLog.
 */
package vn.garrifen.ktvremote.util

import android.util.Log

class DebugLog {
    /**
     * The log calls are reached as DebugLog.name().
     */
    companion object {
        private const val TAG = "DebugLog"

        fun d(tag: String, msg: String) {
            Log.d(tag, msg)
        }

        /**
         * Logs the throwable's message together with its stack trace.
         */
        fun d(tag: String, t: Throwable) {
            Log.d(tag, t.message, t)
        }

        fun d(msg: String) {
            Log.d(TAG, msg)
        }

        fun e(tag: String, msg: String) {
            Log.e(tag, msg)
        }
    }
}
