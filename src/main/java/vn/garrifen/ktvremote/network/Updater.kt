/*
 * Downloads one file at a time on a background thread, writing it to a temporary file under the
 * app root directory and then moving it to a file named after the expected MD5. download() rejects
 * a call while one is running, reports -1 on the caller's thread, and then reports percent changes
 * and the final result from the worker thread. cancel() interrupts the worker, which notices it
 * only between reads and reports failure. The busy flag is cleared when the worker ends, whatever
 * the outcome.
 */
package vn.garrifen.ktvremote.network

import android.content.Context
import android.util.Log
import vn.garrifen.ktvremote.App
import vn.garrifen.ktvremote.R
import vn.garrifen.ktvremote.callback.DownloadCallback
import vn.garrifen.ktvremote.util.MediaUtils
import vn.garrifen.ktvremote.util.StorageUtils
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

class Updater {
    /**
     * Written by the worker thread and read by callers of download(), so it is volatile to make
     * the worker's reset visible to the next call.
     */
    @Volatile
    private var isRunning = false

    private var downloadThread: Thread? = null

    fun download(context: Context, url: String, md5: String,
                 callback: DownloadCallback) {
        // A second request while busy fails at once through the callback instead of queuing.
        if (isRunning) {
            val msg = context.getString(R.string.updater_is_busy)
            return callback.onDownloadComplete(false, msg)
        }

        isRunning = true
        val startedMsg = context.getString(R.string.downloader_start)
        callback.onProgress(-1, startedMsg)

        // Any older worker is interrupted before the field is replaced, since cancel() can only
        // reach the thread stored here.
        downloadThread?.apply {
            try { interrupt() } catch (ignored: Exception) { }
        }

        downloadThread = thread {
            // Both paths are keyed by the md5 argument, so two downloads with the same checksum
            // share the same temp and output files.
            val tmpFile = StorageUtils.appendSegments(App.instance.rootDir!!, "tmp", "_file_$md5")
            val outputFile = StorageUtils.appendSegments(App.instance.rootDir!!, md5)

            var inputStream: InputStream? = null
            var outputStream: FileOutputStream? = null
            try {
                Log.d("DownloadManager", "----- Start downloading [" + url + "] to tmp file: " + tmpFile)

                if (tmpFile.exists()) {
                    Log.d("DownloadManager", "----- update db: tmp file exists => Delete")
                    tmpFile.delete()
                }
                tmpFile.parentFile?.mkdirs()

                //create url and connect
                val url = URL(url)
                val connection = url.openConnection() as HttpURLConnection
                connection.connectTimeout = 20000
                // A server that stops sending fails the read instead of holding the worker.
                connection.readTimeout = 20000
                val fileLength = connection.contentLength

                //create streams
                inputStream = connection.inputStream
                outputStream = FileOutputStream(tmpFile, false)

                // Thread.sleep(0) throws InterruptedException once the download is cancelled
                val data = ByteArray(4096)
                var total: Long = 0
                var prevPercent = -1
                var percent: Int
                while (true) {
                    // Interruption is only noticed here, so a cancel takes effect once the current
                    // read returns or times out.
                    Thread.sleep(0)

                    val count = inputStream.read(data)
                    if (count <= 0) break

                    outputStream.write(data, 0, count)
                    total += count.toLong()
                    // For example, 2048 bytes of a 4096-byte body gives 50; the check below
                    // reports each whole-percent rise once.
                    percent = (total * 100 / fileLength).toInt()

                    // Report progress on each percent change
                    if (percent > prevPercent) {
                        val message = context.getString(R.string.downloading) + percent + "%"
                        callback.onProgress(percent, message)
                        prevPercent = percent
                    }
                }

                // Checked once more so a cancel that lands during the last read stops before the
                // file is moved into place.
                Thread.sleep(0)

                if (outputFile.exists()) {
                    outputFile.delete()
                }
                tmpFile.renameTo(outputFile)

                // On a mismatch the moved file is still handed to the callback and left on disk.
                if (MediaUtils.md5Checksum(outputFile) == md5) {
                    callback.onDownloadComplete(true, "", outputFile)
                } else {
                    callback.onDownloadComplete(false, context.getString(R.string.invalid_md5), outputFile)
                }
            } catch (e: InterruptedException) {
                Log.d("DownloadManager", "----- Cancelled")
                isRunning = false
                callback.onDownloadComplete(false, e.message.toString())
            } catch (e: Exception) {
                callback.onDownloadComplete(false, e.message.toString())
                Log.e("DownloadManager", "----- Error downloading file: " + e.message)
                e.printStackTrace()
            } finally {
                try { inputStream?.close() } catch (ignored: Exception) {
                }
                try { outputStream?.flush() } catch (ignored: Exception) {}
                try { outputStream?.close() } catch (ignored: Exception) {}

                // After a successful rename this finds nothing; after a failure or cancel it
                // removes the partial download.
                tmpFile.delete()
            }
            isRunning = false
        }
    }

    fun cancel() {
        downloadThread?.apply {
            interrupt()
        }
    }
}
