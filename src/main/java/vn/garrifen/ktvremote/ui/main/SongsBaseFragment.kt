/*
 * Serves as a base for song-list fragments, keeping a shared SongQueueAdapter in step with
 * app-wide state. Subclasses assign viewModel and adapter, and onViewCreated subscribes to four
 * App LiveData values and to DownloadSongsEvent. Each of these calls a refresh on the adapter and
 * does nothing while adapter is null. It also holds the same keyboard helpers as SingersFragment.
 */
package vn.garrifen.ktvremote.ui.main

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import vn.garrifen.ktvremote.App
import vn.garrifen.ktvremote.adapter.SongQueueAdapter
import vn.garrifen.ktvremote.p.DownloadSongsEvent
import vn.garrifen.ktvremote.p.EventBus
import vn.garrifen.ktvremote.viewmodel.SongSearchViewModel

open class SongsBaseFragment : Fragment() {

    protected lateinit var viewModel: SongSearchViewModel
    /**
     * While this is null, every observer below does nothing, so subclasses may set it after
     * calling super.onViewCreated.
     */
    protected var adapter: SongQueueAdapter? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Changes to either the media list or the footer info refresh the playlist indices shown
        // by the adapter.
        App.instance.mediaListLive.observe(
            viewLifecycleOwner
        ) {
            adapter?.refreshPlaylistIndex()
        }
        App.instance.footerInfoLive.observe(
            viewLifecycleOwner
        ) {
            adapter?.refreshPlaylistIndex()
        }
        App.instance.integerListLive.observe(viewLifecycleOwner) {
            adapter?.updateLocalState()
        }
        App.instance.filteredListLive.observe(viewLifecycleOwner) {
            adapter?.refreshDownloadProgress()
        }

        // The event's position field is passed through as the progress value.
        EventBus.instance.observe(DownloadSongsEvent::class.java)
            .observe(viewLifecycleOwner, Observer { event ->
                dispatchAdapterUpdate(event.songId, event.position, event.status)
            })
    }

    /**
     * Arguments pass through in event order: song id, progress, state. Nothing happens once the
     * fragment has no activity.
     */
    private fun dispatchAdapterUpdate(songId: Int, progress: Int, state: Int) {
        // When called on the UI thread, runOnUiThread runs the block at once; otherwise it posts
        // the block to that thread.
        activity?.runOnUiThread {
            adapter?.updateDownloadState(songId, progress, state)
        }
    }

    fun hideKeyboard() {
        val im =
            activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        val view = activity?.currentFocus
        // Fall back to a fresh view when nothing has focus
        im.hideSoftInputFromWindow((view ?: View(activity)).windowToken, 0)
    }

    fun showKeyboard(edt: EditText) {
        edt.requestFocus()
        val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        imm?.showSoftInput(edt, InputMethodManager.SHOW_IMPLICIT)

        // This puts the cursor after the existing text.
        edt.setSelection(edt.text.length)
    }

}
