/*
 * Shows and edits the autoplay list through remote commands 28 and 30. On every resume, command 28
 * asks for the list. Each Command28Event reply is an array of 9-item song arrays, and it rebuilds
 * the shared songs list that is handed to the adapter. A remove tap from the adapter sends command
 * 30 with the song id. A positive Command30Event reply empties the list and asks for it again, and
 * any other integer shows an error toast.
 */
package vn.garrifen.ktvremote.ui.main.admin

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonParser
import vn.garrifen.ktvremote.App
import vn.garrifen.ktvremote.R
import vn.garrifen.ktvremote.ViewIds
import vn.garrifen.ktvremote.adapter.AdminSongAdapter
import vn.garrifen.ktvremote.model.Song
import vn.garrifen.ktvremote.event.Command28Event
import vn.garrifen.ktvremote.event.Command30Event
import vn.garrifen.ktvremote.p.EventBus
import vn.garrifen.ktvremote.getString2

class AdminAutoplayFragment : BaseAdminFragment(), AdminSongAdapter.RemoveListener {

    /**
     * Log tag used by both reply handlers when they catch an exception.
     */
    private val tag = "javaClass"
    private lateinit var adapter: AdminSongAdapter
    /**
     * Holds the songs shown in the list. It is cleared and refilled on each command 28 reply and
     * emptied after a successful removal.
     */
    private val songs = ArrayList<Song>()

    private fun setupViews() {
        activity?.let {
            // Both observers follow the view lifecycle and act only while resumed is true.
            EventBus.observe(Command28Event::class.java).observe(viewLifecycleOwner, Observer<Command28Event> {
                if (resumed) {
                    onAutoplayReceived(it.body)
                }
            })
            EventBus.observe(Command30Event::class.java).observe(viewLifecycleOwner, Observer<Command30Event> {
                if (resumed) {
                    onDeleteAutoplayReceived(it.body)
                }
            })
        }
        requireView().findViewById<RecyclerView>(ViewIds.rcv).layoutManager = LinearLayoutManager(activity)
        // adapter is lateinit and set here in onViewCreated. Both reply handlers use it, so they
        // rely on setupViews having run first.
        adapter = AdminSongAdapter(context!!)
        adapter.items.clear()
        adapter.setListener(this)
        requireView().findViewById<RecyclerView>(ViewIds.rcv).adapter = adapter
    }

    /**
     * @method onAutoplayReceived: event bus receive.
     */
    private fun onAutoplayReceived(body: String) {
        Log.d("SMCLog", "----- " + "onAdminAutoplay body: " + body)
        try {
            // If the body is not an array, this throws before songs is cleared, so the list on
            // screen stays as it was.
            val jsonSongs = JsonParser().parse(body).asJsonArray

            Log.d("SMCLog", "----- " + "onAdminAutoplay jsonArray: " + jsonSongs.size())
            songs.clear()
            for(jsonSong in jsonSongs) {
                val jsonArray = jsonSong.asJsonArray

                // Entries without exactly 9 items are skipped. For example,
                // [[12,"A",1,1,0,"S","W","C",3],[1,2]] yields a single song with id 12.
                if (jsonArray.size() == 9) {
                    val id = jsonArray[0].asInt
                    val label = jsonArray[1].asString
                    val hasVocal = jsonArray[2].asInt
                    val scoreable = jsonArray[3].asInt
                    val hlVocalRef = jsonArray[4].asInt
                    val singer = jsonArray[5].asString
                    val songWriter = jsonArray[6].asString
                    val songCode = jsonArray[7].asString
                    val requestUser = jsonArray[8].asInt

                    val song = Song(id, label, hasVocal, scoreable, hlVocalRef, singer, songWriter, songCode, requestUser)
                    songs.add(song)
                }
            }
            adapter.replaceItems(songs)
        } catch (e: Exception) {
            Log.e(tag, "----- error: ", e)
        }

    }

    /**
     * The song id is sent as plain text. The result arrives later as a Command30Event.
     */
    override fun onRemove(song: Song) {
        Log.d("SMCLog", "----- " + "onClickRemoveSong : " + song.name)
        // command 30: remove the song with this id from autoplay
        App.getInstance().remoteClient?.enqueue(30, 0, song.id.toString())
    }

    /**
     * @method onDeleteAutoplayReceived: event bus receive.
     */
    private fun onDeleteAutoplayReceived(body: String) {
        Log.d("SMCLog", "----- " + "onAdminDelAutoplay body: " + body)
        try {
            // A body that is not an integer throws, and the error is only logged, with no toast.
            val result = body.toInt()
            if (result <= 0) {
                Toast.makeText(activity, getString2(R.string.error_remove_auto_play), Toast.LENGTH_SHORT).show()
            } else {
                // The list is emptied at once so the removed song disappears from the screen.
                // Command 28 then fetches the current list from the device.
                songs.clear()
                adapter.replaceItems(songs)
                App.getInstance().remoteClient?.enqueue(28)
            }
        } catch (e: Exception) {
            Log.e(tag, "----- error: ", e)
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_admin_autoplay, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
    }

    /**
     * Because the request is sent on every resume, the list is always reloaded when the user
     * returns to this screen.
     */
    override fun onResume() {
        super.onResume()
        // command 28: ask for the autoplay list
        App.getInstance().remoteClient?.enqueue(28)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
