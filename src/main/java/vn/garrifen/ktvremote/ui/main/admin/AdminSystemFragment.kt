/*
 * An admin screen that sends numbered commands through App.instance.remoteClient and shows the
 * replies, which arrive as command events on EventBus. Resuming requests command 92, and the
 * buttons queue commands 93, 61 and 99. Each reply event goes to its own handler, which parses the
 * body into text views, a toast or the shared noticeDialog. Observers are registered in
 * onViewCreated and act only while resumed is true. The update, beta and Yougo buttons and their
 * handlers all share tvUpdate, where "..." marks the text as just reset.
 */
package vn.garrifen.ktvremote.ui.main.admin

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import com.google.gson.JsonParser
import vn.garrifen.ktvremote.App
import vn.garrifen.ktvremote.R
import vn.garrifen.ktvremote.callback.DialogCallback
import vn.garrifen.ktvremote.event.Command93Event
import vn.garrifen.ktvremote.event.Command99Event
import vn.garrifen.ktvremote.p.EventBus
import vn.garrifen.ktvremote.p.BundleEvent
import vn.garrifen.ktvremote.event.Command92Event
import vn.garrifen.ktvremote.event.Command61Event
import vn.garrifen.ktvremote.getString2
import vn.garrifen.ktvremote.util.DebugLog
import vn.garrifen.ktvremote.view.NoticeDialog

class AdminSystemFragment : BaseAdminFragment() {

    private val tag = AdminSystemFragment::class.java.simpleName
    /**
     * One dialog instance is reused: the Active button shows a loading message in it, and
     * handleCustomerInfo later replaces that message.
     */
    val noticeDialog = NoticeDialog()

    /**
     * The update and beta values are sent as the third argument of command 61, so the same command
     * covers both kinds of update.
     */
    val updateType = "1"
    val betaType = "2"

    companion object {
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        // Command 92 is requested on every resume, so the system info refreshes each time the
        // screen returns; handleSystemAdvanced renders the reply.
        App.instance.remoteClient?.enqueue(92)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_admin_system, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The listener dismisses the dialog on confirm and does nothing on cancel.
        noticeDialog.listener = NoticeDismissListener()

        // The observers are tied to this view's lifecycle, so they go with the view, and they can
        // still fire while this fragment is not resumed.
        activity?.let {
            EventBus.observe(Command92Event::class.java).observe(viewLifecycleOwner, Observer {
                if (resumed) {
                    handleSystemAdvanced(it.body)
                }
            })

            EventBus.observe(Command93Event::class.java).observe(viewLifecycleOwner, Observer {
                if (resumed) {
                    val body = it.body
                    handleCustomerInfo(body)
                }
            })

            EventBus.observe(Command61Event::class.java).observe(viewLifecycleOwner, Observer {
                if (resumed) {
                    handleUpdateSoftware(it.body)
                }
            })

            EventBus.observe(Command99Event::class.java).observe(viewLifecycleOwner, Observer {
                if (resumed) {
                    handleDownloadYougo(it.body)
                }
            })
        }

        requireView().findViewById<Button>(R.id.btnActive).setOnClickListener {
            // The dialog opens with a loading text before command 93 is queued. On success its
            // text becomes the license info. On an error code only a toast appears, and the
            // loading text stays.
            noticeDialog.showMessage(getString(R.string.loading))
            noticeDialog.showConfirm(fragmentManager)

            val socketManager = App.instance.remoteClient
            socketManager?.enqueue(93)
        }

        requireView().findViewById<Button>(R.id.btnUpdate).setOnClickListener {
            // The "..." placeholder tells handleDownloadYougo to replace the text rather than
            // append to it.
            requireView().findViewById<TextView>(R.id.tvUpdate)?.text = "..."

            App.instance.remoteClient?.enqueue(61, 0, updateType)
            // Only the update button posts this navigation event; the beta button sends command 61
            // without it.
            EventBus.post(BundleEvent(R.id.updateBoxSoftwareFragment))
        }

        requireView().findViewById<Button>(R.id.btnBeta).setOnClickListener {
            requireView().findViewById<TextView>(R.id.tvUpdate)?.text = "..."

            App.instance.remoteClient?.enqueue(61, 0, betaType)
        }

        requireView().findViewById<Button>(R.id.btnYougo).setOnClickListener {
            requireView().findViewById<TextView>(R.id.tvUpdate)?.text = "..."

            App.instance.remoteClient?.enqueue(99)
        }

        initViews()
    }

    private fun initViews() {

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Declared as a nested, not inner, class, so it holds no reference to the fragment and works
     * only through the dialog it is given.
     */
    class NoticeDismissListener: DialogCallback{
        override fun onDialogCancelled(dialog: DialogFragment) {}

        override fun onDialogConfirmed(dialog: DialogFragment) {
            dialog.dismiss()
        }
    }

    private fun handleSystemAdvanced(body: String) {
        DebugLog.d("onAdminSystemAdvanced body: $body")

        try {
            // A body that is not a JSON array throws here, and the catch below only logs it.
            val json = JsonParser().parse(body).asJsonArray
            DebugLog.d("onAdminSystemAdvanced jsonArray: ${json.size()}")
            // The array size selects the case: 9 elements carry system info, 2 carry a save
            // result, and any other size is ignored.
            if (json.size() == 9) {
                // index 0 is skipped
                val appVersion = json[1].asString
                val hdd = json[2].asString
                val macAddress = json[3].asString
                val publicIP = json[4].asString
                val ygoIP = json[5].asString
                val machineTime = json[6].asString
                val machineRuntime = json[7].asString
                val yougoRuntime = json[8].asString

                requireView().findViewById<TextView>(R.id.tvAppVersion).text = appVersion
                requireView().findViewById<TextView>(R.id.tvHdd).text = hdd
                requireView().findViewById<TextView>(R.id.tvMac).text = macAddress
                requireView().findViewById<TextView>(R.id.tvIp).text = publicIP
                requireView().findViewById<TextView>(R.id.tvYG).text = ygoIP

                // The three time values share one view, one per line, each padded with spaces
                // around the newline.
                requireView().findViewById<TextView>(R.id.tvRunTime).text = "$machineTime \n $machineRuntime \n $yougoRuntime"
            }
            else if (json.size() == 2) {
                // Only a status of 1 counts as saved; any other integer shows the failure text.
                val status = json[1].asInt
                val message = if (status == 1) {
                    getString2(R.string.save_successfully)
                } else {
                    getString2(R.string.save_failed)
                }
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
            }
        }
        catch (e: Exception) {
            DebugLog.d(tag, e)
        }
    }

    private fun handleCustomerInfo(body: String) {
        DebugLog.d("onAdminCustomerInfo body: $body")

        try {
            val json = JsonParser().parse(body).asJsonArray
            DebugLog.d("onAdminCustomerInfo jsonArray: ${json.size()}")
            // Five elements are required. Only an array of exactly six supplies the expiry, so
            // with seven or more the expiry stays empty.
            if (json.size() >= 5) {
                val errorCode = json[0].asInt
                val message = json[1].asString
                val code = json[2].asString
                val serial = json[3].asString
                val phoneNumber = json[4].asString
                var expiredAt = ""
                if (json.size() == 6) {
                    expiredAt = json[5].asString
                }

                // An error code of 0 means success; otherwise the server's message at index 1 is
                // shown as a toast.
                if (errorCode == 0) {
                    // A blank expiry selects the format string that has no expiry field.
                    val info = if (expiredAt.isNotBlank()) {
                        getString(R.string.admin_license_info, code, serial, phoneNumber, expiredAt)
                    } else {
                        getString(R.string.admin_license_info_no_expired, code, serial, phoneNumber)
                    }
                    noticeDialog.showMessage(info)
                } else {
                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
                }
            }
        }
        catch (e: Exception) {
            DebugLog.d(tag, e)
        }
    }

    private fun handleUpdateSoftware(body: String) {
        DebugLog.d("onAdminUpdateSoftware body: $body")
        try {
            // The body has the form "total|downloaded|version"; for example, "100|40|2.1" shows
            // "2.1". Any other count of pipe-separated parts is ignored.
            val array = body.split("|")
            if (array.size == 3) {
                // The sizes are parsed but not displayed. A non-integer throws and is logged, so
                // the version is not shown either.
                val totalSize = array[0].toInt()
                val downloadSize = array[1].toInt()
                val version = array[2]
                requireView().findViewById<TextView>(R.id.tvUpdate).text = version
            }
        }
        catch (e: Exception) {
            DebugLog.d(tag, e)
        }
    }

    private fun handleDownloadYougo(body: String) {
        DebugLog.d("onAdminDownloadYougo body: $body")
        try {
            // Each body is added as a new line. If the text is still the "..." placeholder, it is
            // replaced: after "a" and then "b" the view reads "a\nb\n".
            var before = view?.findViewById<TextView>(R.id.tvUpdate)?.text
            if (before != "...") {
                before = "$before$body\n"
            } else {
                before = "$body\n"
            }
            view?.findViewById<TextView>(R.id.tvUpdate)?.text = before
        }
        catch (e: Exception) {
            DebugLog.d(tag, e)
        }
    }
}
