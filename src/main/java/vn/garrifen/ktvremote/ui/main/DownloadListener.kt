/*
 * Reacts to the download of an update package. On success it asks the system to open the file as
 * an Android package. On failure or while in progress it writes status text into the update
 * fragment's two text views. Progress and failure text are moved to the UI thread before the views
 * are touched, while the install intent is started without that hand-off.
 */
package vn.garrifen.ktvremote.ui.main

import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import java.io.File
import kotlinx.android.synthetic.main.fragment_update_software.*
import vn.garrifen.ktvremote.R
import vn.garrifen.ktvremote.callback.DownloadCallback
import vn.garrifen.ktvremote.network.Updater

class DownloadListener
    (private val activity: FragmentActivity, private val fragment: UpdateSoftwareFragment, updater: Updater, url: String, md5: String) :
    DownloadCallback {
    override fun onDownloadComplete(success: Boolean, message: String, file: File?) {
        // Phần xử lý sau khi tải xong APK
        if(success && file != null){
            // Makes the file readable by everyone, not only the owner, because the installer runs
            // as another app and must read it.
            file.setReadable(true, false)
            android.util.Log.d("SMCLog", "----- " +"install file: "+ file.absolutePath)
            val type = "application/vnd.android.package-archive"
            val intent = Intent(Intent.ACTION_VIEW)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            // From API 24 on, the file is shared through a content URI from this package's update
            // FileProvider, with read permission granted to the receiver. Older versions get a
            // plain file URI.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                val uri = FileProvider.getUriForFile(fragment.activity!!, activity.packageName + ".update.provider", file)
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                intent.setDataAndType(uri, type)
                fragment.startActivity(intent)
            } else {
                intent.setDataAndType(Uri.fromFile(file), type)
                fragment.startActivity(intent)
            }
        }else activity.runOnUiThread {
            fragment.tv2.text = fragment.getString(R.string.update_software_error)
            fragment.tv3.text = message
        }
    }

    override fun onProgress(progress: Int, message: String) {
        activity.runOnUiThread(Runnable {
            // A positive value is shown after the downloading label, so 42 gives the label
            // followed by " 42 %". Zero or below shows the message instead.
            if(progress > 0){
                val progressText = fragment.getString(R.string.downloading) +" $progress %"
                fragment.tv2.text = progressText
            }else{
                fragment.tv2.text = message
            }
        })
    }
}
