package vn.garrifen.ktvremote.callback

import java.io.File

interface DownloadCallback {
    // Progress in percent, -1 when the download starts
    fun onProgress(percent: Int, message: String)
    /**
     * On failure file is usually null, but an md5 mismatch still passes the file.
     */
    fun onDownloadComplete(success: Boolean, message: String = "", file: File? = null)
}
