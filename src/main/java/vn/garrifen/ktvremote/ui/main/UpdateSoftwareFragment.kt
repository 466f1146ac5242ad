/*
 * Checks a server for a newer app build each time this screen resumes and, when one is offered,
 * lets the user download and install it. checkForUpdate posts a fixed version and source to the
 * update endpoint. The reply is handled on the UI thread: a positive "update" value opens a
 * confirm dialog with the offered version, and any other value opens a notice with the server's
 * message. Confirming passes the reply's URL and checksum to startDownload, which hands them to an
 * Updater with a DownloadListener that reports back into this fragment's views.
 */
package vn.garrifen.ktvremote.ui.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import vn.garrifen.ktvremote.MainActivity
import vn.garrifen.ktvremote.R
import vn.garrifen.ktvremote.callback.DialogCallback
import vn.garrifen.ktvremote.api.ApiClient
import vn.garrifen.ktvremote.network.Updater
import vn.garrifen.ktvremote.view.ConfirmDialog
import vn.garrifen.ktvremote.view.NoticeDialog

@Suppress("DEPRECATION")
class UpdateSoftwareFragment : Fragment(), View.OnClickListener {

    /**
     * Runs on every resume, so returning to this screen, for example from the installer, queries
     * the server again and can show the dialog again.
     */
    override fun onResume() {
        super.onResume()
        checkForUpdate()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_update_software, container, false)
    }

    fun checkForUpdate() {
        // The version is fixed here rather than read from the package, so the server is always
        // told 19 whatever build is installed.
        val version = "19"
        val source = "remote_pro"
        val params = mutableMapOf<String, String>()
        params["version"] = version
        params["source"] = source
        val url = "app/update/remote";
        val apiService = ApiClient.getApiService()
        val call = apiService.postWithFields(url, params)
        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                // If the fragment is detached, activity is null and the reply is dropped with no
                // dialog and no log.
                activity?.runOnUiThread {
                    try {
                        // Bây giờ, chúng ta có thể truy cập và xử lý dữ liệu JSON từ phản hồi
                        val body = response.body()
                        val json = body?.string()
                        val jsonObject = JSONObject(json)
                        val update = jsonObject.getInt("update")
                        val message = jsonObject.getString("message")
                        // Any positive value offers the update. Zero or a negative value shows the
                        // message as a notice that closes on either button.
                        if(update > 0){
                            val version_name = jsonObject.getString("version_name")
                            val version_code = jsonObject.getInt("version_code")
                            val changelog = jsonObject.getString("changelog")
                            val url = jsonObject.getString("url")
                            val md5 = jsonObject.getString("checksum")

                            // For example, name 2.1 and code 20 give "Version: 2.1 (20)".
                            val versionText = "Version: $version_name ($version_code)"
                            val confirmDialog = ConfirmDialog()
                            confirmDialog.message = versionText
                            confirmDialog.listener = object : DialogCallback{
                                override fun onDialogCancelled(dialog: DialogFragment) {
                                    dialog.dismiss()
                                }

                                // Confirming closes the offer and starts the download with the URL
                                // and checksum from this same reply.
                                override fun onDialogConfirmed(dialog: DialogFragment) {
                                    dialog.dismiss()
                                    startDownload(url, md5)
                                }
                            }
                            confirmDialog.show(parentFragmentManager)
                        }else{
                            val noticeDialog = NoticeDialog()
                            noticeDialog.message = message
                            noticeDialog.listener = DialogCloseListener()
                            noticeDialog.showConfirm(parentFragmentManager)
                        }
                    } catch (e: Exception) {
                        // An error status has no body, and a reply without the keys fails to
                        // parse: both are only logged, as a failed call is.
                        android.util.Log.e("SMCLog", "----- " + "check update error: " + e.message)
                    }
                }
            }

            // A network failure leaves the screen unchanged. No retry is made until the next
            // resume.
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                // Xử lý khi có lỗi xảy ra trong quá trình gọi API
                android.util.Log.e("SMCLog", "----- " +"check update error: " + t.message)
            }
        })
    }

    override fun onClick(v: View?) {
        // Finishing acts only when the host is MainActivity, whose init() takes over. In any other
        // activity the press does nothing.
        when (v?.id) {
            R.id.btnFinish -> {
                val acti = activity
                if(acti is MainActivity){
                    acti.init()
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.btnFinish).setOnClickListener(this)
    }

    /**
     * Does nothing when the fragment is detached. Otherwise each call creates a fresh Updater that
     * downloads the file and reports through a listener bound to this fragment and its activity.
     */
    fun startDownload(url: String, md5: String) {
        val updater = Updater()
        val activity = activity
        if(activity != null) {
            val listener = DownloadListener(activity, this, updater, url, md5)
            updater.download(activity, url, md5, listener)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
