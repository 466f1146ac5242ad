/*
 * Runs a song database update or download through the remote client and shows its progress.
 * onViewCreated picks the first action from the "task" argument: "update_db" sends command 62 and
 * "download_user_db" sends 47. "download_db" instead shows a picker whose three buttons each send
 * command 46 with a variant code. Status replies go to parseDbResponse, which switches between a
 * running state (spinner and Cancel) and a finished state (OK) and shows the reply's text. OK,
 * Cancel and Back all post a BundleEvent to the admin fragment with destination "music store", and
 * Cancel also sends the cancel code.
 */
package vn.garrifen.ktvremote.ui.main.admin

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import com.google.gson.JsonParser
import vn.garrifen.ktvremote.App
import vn.garrifen.ktvremote.R
import vn.garrifen.ktvremote.event.Command46Event
import vn.garrifen.ktvremote.p.BundleEvent
import vn.garrifen.ktvremote.p.EventBus

/**
 * Screen for updating or downloading the song database. Requests go out through remoteClient, and
 * status replies arrive as Command46Event.
 */
class AdminUpdateDbFragment : BaseAdminFragment() {
    /**
     * Codes sent as the third argument of command 46. Each picker button sends one of these three.
     */
    private val liteDbCode = "1"
    private val defaultDbCode = "2"
    private val fullDbCode = "3"
    /**
     * Sent with command 46 only by the Cancel button.
     */
    private val cancelCode = "4"
    /**
     * Status value at index 2 of a reply that means the job is still running. Any other value is
     * treated as finished.
     */
    private val updatingStatus = 1
    private val logTag = "javaClass"

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_admin_update_db, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Observe DB download status response
        activity?.let {
            EventBus.instance.observe(Command46Event::class.java).observe(
                viewLifecycleOwner,
                Observer { event ->
                    if (isResumed) {
                        // The observer goes with this view. The isResumed check drops replies
                        // that arrive while the fragment is not in front.
                        parseDbResponse(event.body)
                    }
                })
        }

        // Button OK clicked
        view.findViewById<Button>(R.id.btnOk).setOnClickListener {
            val bundle = Bundle().apply { putString("destination", "music store") }
            EventBus.instance.post(BundleEvent(R.id.adminFragment, bundle))
        }

        // Button Cancel clicked
        view.findViewById<Button>(R.id.btnCancel).setOnClickListener {
            val bundle = Bundle().apply { putString("destination", "music store") }
            EventBus.instance.post(BundleEvent(R.id.adminFragment, bundle))

            // Navigation is posted before the cancel request. The screen therefore leaves even
            // when remoteClient is null and nothing is sent.
            App.instance.remoteClient?.enqueue(46, 0, cancelCode)
        }

        // A missing argument or an unknown task leaves the layout's default visibility and sends
        // nothing until a button is pressed.
        when (arguments?.getString("task")) {
            "update_db" -> App.instance.remoteClient?.enqueue(62)

            "download_db" -> {
                // Only the download task starts with the picker showing. The progress area stays
                // hidden until a variant is chosen.
                view.findViewById<RelativeLayout>(R.id.llPickDB).visibility = View.VISIBLE
                view.findViewById<LinearLayout>(R.id.llProgress).visibility = View.GONE
            }

            "download_user_db" -> App.instance.remoteClient?.enqueue(47)
        }

        // Button DB lite clicked
        view.findViewById<Button>(R.id.btnDbLite).setOnClickListener {
            // The three variant buttons differ only in the code they send. Each one hides the
            // picker and shows the progress area before enqueuing.
            view.findViewById<RelativeLayout>(R.id.llPickDB).visibility = View.GONE
            view.findViewById<LinearLayout>(R.id.llProgress).visibility = View.VISIBLE
            App.instance.remoteClient?.enqueue(46, 0, liteDbCode)
        }

        // Button DB default clicked
        view.findViewById<Button>(R.id.btnDbDefault).setOnClickListener {
            view.findViewById<RelativeLayout>(R.id.llPickDB).visibility = View.GONE
            view.findViewById<LinearLayout>(R.id.llProgress).visibility = View.VISIBLE
            App.instance.remoteClient?.enqueue(46, 0, defaultDbCode)
        }

        // Button DB full clicked
        view.findViewById<Button>(R.id.btnDBFull).setOnClickListener {
            view.findViewById<RelativeLayout>(R.id.llPickDB).visibility = View.GONE
            view.findViewById<LinearLayout>(R.id.llProgress).visibility = View.VISIBLE
            App.instance.remoteClient?.enqueue(46, 0, fullDbCode)
        }

        view.findViewById<Button>(R.id.btnBack).setOnClickListener {
            val bundle = Bundle().apply { putString("destination", "music store") }
            EventBus.instance.post(BundleEvent(R.id.adminFragment, bundle))
        }
    }

    // Parse database update status response json array
    private fun parseDbResponse(response: String) {
        Log.d("SMCLog", "----- onAdminDownloadDb body: $response")

        try {
            // parse throws on malformed text and asJsonArray throws on a non-array. Either way the
            // catch logs the error and the screen is left unchanged.
            val jsonArray = JsonParser().parse(response).asJsonArray

            Log.d("SMCLog", "----- onAdminDownloadDb jsonArray: ${jsonArray.size()}")
            // A reply must have four elements: an int status at index 2 and text at index 3.
            // Indexes 0 and 1 are not read, and other sizes are ignored. For example, [a, b, 1,
            // "Downloading"] shows the spinner and Cancel with "Downloading".
            if (jsonArray.size() == 4) {
                val dbStatus = jsonArray[2].asInt
                val dbStatusString = jsonArray[3].asString

                // While running, only Cancel is offered. Any other status hides the spinner and
                // offers OK in place of Cancel.
                if (dbStatus == updatingStatus) {
                    requireView().findViewById<ProgressBar>(R.id.pgbLoading).visibility =
                        View.VISIBLE
                    requireView().findViewById<Button>(R.id.btnOk).visibility = View.GONE
                    requireView().findViewById<Button>(R.id.btnCancel).visibility = View.VISIBLE
                } else {
                    requireView().findViewById<ProgressBar>(R.id.pgbLoading).visibility =
                        View.GONE
                    requireView().findViewById<Button>(R.id.btnOk).visibility = View.VISIBLE
                    requireView().findViewById<Button>(R.id.btnCancel).visibility = View.GONE
                }

                // The status text is shown for every four-element reply, whether running or
                // finished.
                requireView().findViewById<TextView>(R.id.tvStatus).text = dbStatusString
            }
        } catch (e: Exception) {
            Log.e(logTag, "----- error: ", e)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
