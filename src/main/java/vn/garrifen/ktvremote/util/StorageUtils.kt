/*
 * Resolves the app's ktvremote folder on external storage when it is mounted, or in internal files
 * otherwise, and creates the folder if it is absent.
 */
package vn.garrifen.ktvremote.util

import android.content.Context
import android.os.Environment
import java.io.File

class StorageUtils {
    companion object {

        fun getAppDirectory(context: Context): File = if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
            Environment.getExternalStorageDirectory()

        } else {
            context.filesDir

        }.run {
            appendSegments(this, "ktvremote")
        }.apply {
            if (!exists()) {
                try {
                    // A failure here is ignored, so the returned folder may not exist.
                    mkdirs()
                } catch (e: Exception){}
            }
        }

        /**
         * Appends the segments in order, so base /data with a and b gives /data/a/b; with no
         * segments it returns base.
         */
        fun appendSegments(base: File, vararg segments: String): File {
            var currentFile = base

            segments.forEach { part ->
                currentFile = File(currentFile, part)
            }

            return currentFile
        }
    }
}
