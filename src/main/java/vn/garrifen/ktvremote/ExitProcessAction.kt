/*
 * Logs, pauses 500 ms, then ends the process with status 0 when invoked.
 */
package vn.garrifen.ktvremote

import kotlin.system.exitProcess
import vn.garrifen.ktvremote.util.DebugLog

object ExitProcessAction : () -> Unit {
    override fun invoke() {
        DebugLog.d("Exit process");
        Thread.sleep(500)
        exitProcess(0)
    }
}
