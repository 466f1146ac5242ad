package vn.garrifen.ktvremote.p

/**
 * Download progress of one song (opcode 57): its id, the percent reached and the state (2 while
 * downloading).
 */
class DownloadSongsEvent (val songId: Int, val position: Int, val status: Int = 2)
