/*
 * Lists the box's recordings and lets the user select some, delete them or copy them to USB with a
 * progress bar. onViewCreated wires up the list and buttons, registers one observer per reply type
 * tied to the view lifecycle, and only then asks for the list. Button taps go through onClick,
 * which gathers the selected names with chosen and sends the request. The copying flag is shared
 * by the 132, 134 and 135 observers and the copy button: it lets progress through and keeps a
 * running copy's bar from being reset.
 */
package vn.garrifen.ktvremote.ui.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.SimpleItemAnimator
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import kotlinx.android.synthetic.main.fragment_record_files.*
import vn.garrifen.ktvremote.App
import vn.garrifen.ktvremote.R
import vn.garrifen.ktvremote.adapter.SelectableItemAdapter
import vn.garrifen.ktvremote.event.Command130Event
import vn.garrifen.ktvremote.event.Command131Event
import vn.garrifen.ktvremote.event.Command132Event
import vn.garrifen.ktvremote.event.Command134Event
import vn.garrifen.ktvremote.event.Command135Event
import vn.garrifen.ktvremote.model2.PlayerState
import vn.garrifen.ktvremote.p.EventBus

/**
 * The box's recordings. Box traffic:
 * 130 "" -> [[name, createdAt (epoch ms), duration (s), converting 1|0], ...];
 * 131 ["name", ...] deletes -> [deleted, message], then the list is asked again;
 * 132 ["name", ...] copies to USB -> [started 1|0, message]; while copying the box pushes
 * 134 [percent, description] and at the end 135 [copied 1|0, message].
 * The bus hands a new observer the last event of each type: onPause posts empty bodies, which the
 * observers skip, so a visit shows only replies to what it asked.
 */
class RecordFilesFragment : Fragment(), View.OnClickListener, SelectableItemAdapter.OnItemSelectListener {

    private lateinit var adapter: SelectableItemAdapter

    /** True from the box's start reply to a copy this visit asked for until the copy ends (135). */
    private var copying = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_record_files, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        adapter = SelectableItemAdapter(requireContext())
        adapter.listener = this
        rcv.adapter = adapter
        (rcv.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        for (v in listOf(llBtnSelectAll, llBtnUnSelectAll, rfBtnDelete, rfBtnGetFile, llBtnBackToList, llCopyToUsb)) {
            v.setOnClickListener(this)
        }

        EventBus.instance.observe(Command130Event::class.java).observe(viewLifecycleOwner, Observer { event ->
            if (event.body.isBlank()) return@Observer
            adapter.items = JsonParser().parse(event.body).asJsonArray.map {
                val row = it.asJsonArray
                // Rows are kept as PlayerState: status holds the name, progress the creation time,
                // message the duration text and playing the converting flag.
                PlayerState().apply {
                    status = row[0].asString
                    progress = row[1].asLong
                    message = row[2].asString
                    playing = row[3].asInt == 1
                }
            }
        })
        EventBus.instance.observe(Command131Event::class.java).observe(viewLifecycleOwner, Observer { event ->
            if (event.body.isBlank()) return@Observer
            toast(JsonParser().parse(event.body).asJsonArray[1].asString)
            // The list is asked for again whatever the deleted flag says.
            App.instance.remoteClient?.enqueue(130)
        })
        EventBus.instance.observe(Command132Event::class.java).observe(viewLifecycleOwner, Observer { event ->
            if (event.body.isBlank()) return@Observer
            val reply = JsonParser().parse(event.body).asJsonArray
            when {
                reply[0].asInt == 1 -> copying = true
                copying -> toast(reply[1].asString) // refused while this visit's copy runs: its bar stays
                else -> {
                    // A refusal with no copy of this visit running hides the bar and shows the
                    // box's message.
                    pgbCopy.visibility = View.GONE
                    tvCopy.text = reply[1].asString
                }
            }
        })
        // Progress is dropped unless this visit's copy was accepted.
        EventBus.instance.observe(Command134Event::class.java).observe(viewLifecycleOwner, Observer { event ->
            if (event.body.isBlank() || !copying) return@Observer
            val reply = JsonParser().parse(event.body).asJsonArray
            pgbCopy.progress = reply[0].asInt
            tvCopy.text = reply[1].asString
        })
        EventBus.instance.observe(Command135Event::class.java).observe(viewLifecycleOwner, Observer { event ->
            if (event.body.isBlank() || !copying) return@Observer
            // Cleared first, so any later 134 or 135 is ignored.
            copying = false
            val reply = JsonParser().parse(event.body).asJsonArray
            // Only a success forces the bar to 100; a failure leaves it at the last percent
            // reached.
            if (reply[0].asInt == 1) pgbCopy.progress = 100
            tvCopy.text = reply[1].asString
        })

        // Sent after every observer is registered; the reply fills the list.
        App.instance.remoteClient?.enqueue(130)
    }

    override fun onItemSelected(position: Int, playerState: PlayerState, selected: Boolean) {
        // Redraws only the row at position; the selected argument is not read here.
        adapter.notifyItemChanged(position)
    }

    private fun chosen(): String? {
        val names = JsonArray()
        // Selected rows are those with loading set: rows a (set) and b (not set) give ["a"].
        adapter.items.filter { it.loading }.forEach { names.add(it.status) }
        if (names.size() == 0) toast(getString(R.string.no_song_selected))
        // Returns null after the toast when nothing is selected, so callers send nothing.
        return if (names.size() == 0) null else names.toString()
    }

    private fun toast(message: String) {
        // Empty messages show no toast.
        if (message.isNotEmpty()) Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.llBtnSelectAll, R.id.llBtnUnSelectAll -> {
                // Select all marks every row except those whose playing (converting) flag is set;
                // unselect all clears every row.
                adapter.items.forEach { it.loading = v.id == R.id.llBtnSelectAll && !it.playing }
                adapter.notifyDataSetChanged()
            }
            R.id.rfBtnDelete -> chosen()?.let { App.instance.remoteClient?.enqueue(131, 0, it) }
            // Step 2 opens only when a row is selected; the names are gathered again when the copy
            // button is tapped.
            R.id.rfBtnGetFile -> if (chosen() != null) {
                recordFileStep1.visibility = View.GONE
                recordFileStep2.visibility = View.VISIBLE
            }
            R.id.llBtnBackToList -> {
                recordFileStep2.visibility = View.GONE
                recordFileStep1.visibility = View.VISIBLE
            }
            R.id.llCopyToUsb -> chosen()?.let {
                // With a copy already running, the bar is left as it is, the request still goes
                // out, and the 132 reply decides what is shown.
                if (!copying) {
                    pgbCopy.progress = 0
                    pgbCopy.visibility = View.VISIBLE
                    tvCopy.text = ""
                }
                App.instance.remoteClient?.enqueue(132, 0, it)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        for (event in listOf(Command130Event(""), Command131Event(""), Command132Event(""), Command134Event(""), Command135Event(""))) {
            EventBus.instance.post(event)
        }
    }
}
