package vn.garrifen.ktvremote.util

class DebugLog {
    /**
     * An empty companion lets extension functions be called as DebugLog.name().
     */
    companion object
}
