/*
 * Hosts four song-management tabs (auto play, add auto play, remove songs and clean up HDD) inside
 * the frame container through the child fragment manager. Each tab button calls showTab with its
 * tab name. showTab swaps in the child fragment tagged with that name, reusing one the manager
 * already holds, and then marks the matching button as selected. The currentTab field is shared
 * state that skips the work when the same tab is picked again, and every resume returns to the
 * auto play tab.
 */
package vn.garrifen.ktvremote.ui.main.admin

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button

import androidx.fragment.app.Fragment

import vn.garrifen.ktvremote.R
import vn.garrifen.ktvremote.ViewIds

class AdminManagerSongsFragment : Fragment(), View.OnClickListener {

    /**
     * Name of the tab now shown; it is empty until the first onResume, so the first showTab call
     * always runs.
     */
    private var currentTab = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_admin_manager_songs, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        bindButtons()
    }

    private fun bindButtons() {
        requireView().findViewById<Button>(ViewIds.btnAutoPlay).setOnClickListener(this)
        requireView().findViewById<Button>(ViewIds.btnAddAutoPlay).setOnClickListener(this)
        requireView().findViewById<Button>(ViewIds.btnRemoveSongs).setOnClickListener(this)
        requireView().findViewById<Button>(ViewIds.btnCleanUpHdd).setOnClickListener(this)
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.btnAutoPlay -> {
                showTab(TAB_AUTO_PLAY)
            }
            R.id.btnAddAutoPlay -> {
                showTab(TAB_ADD_AUTO_PLAY)
            }
            R.id.btnRemoveSongs -> {
                showTab(TAB_REMOVE_SONGS)
            }
            R.id.btnCleanUpHdd -> {
                showTab(TAB_CLEAN_UP_HDD)
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // If auto play is already current this does nothing; otherwise it switches back to auto
        // play, so a tab chosen before the pause is not kept.
        showTab(TAB_AUTO_PLAY)
    }

    private fun showTab(tabName: String, args: Bundle? = null) {
        if (currentTab != tabName) {
            hideKeyboard()
            currentTab = tabName

            // Reuses a fragment still registered under this tag so its state survives; a new one
            // is created only when none is found.
            var fragment: Fragment? = childFragmentManager.findFragmentByTag(tabName)
            val transaction = childFragmentManager.beginTransaction()
            if (fragment == null) {
                fragment = when (tabName) {
                    TAB_AUTO_PLAY -> AdminAutoplayFragment()
                    TAB_CLEAN_UP_HDD -> AdminCleanUpHddFragment()
                    TAB_ADD_AUTO_PLAY -> AdminAddAutoPlayFragment()
                    TAB_REMOVE_SONGS -> AdminRemoveSongs()
                    else -> Fragment()
                }
                // Arguments go only to newly created fragments; a reused fragment keeps its old
                // arguments.
                args?.let {
                    fragment.arguments = it
                }
            }
            // replace removes whatever fragment is in the frame and adds this one under tabName,
            // which is the tag findFragmentByTag looks up next time.
            transaction.replace(R.id.frame, fragment!!, tabName)
            transaction.commit()

            highlightSelectedTab()

        }

    }



    private fun clearTabSelection() {
        requireView().findViewById<Button>(ViewIds.btnAutoPlay).isSelected = false
        requireView().findViewById<Button>(ViewIds.btnAddAutoPlay).isSelected = false
        requireView().findViewById<Button>(ViewIds.btnRemoveSongs).isSelected = false
        requireView().findViewById<Button>(ViewIds.btnCleanUpHdd).isSelected = false
    }

    private fun highlightSelectedTab() {
        // Clearing all four buttons first leaves exactly one selected; for example, switching from
        // remove songs to auto play deselects remove songs.
        clearTabSelection()
        when (currentTab) {
            TAB_AUTO_PLAY -> {
                requireView().findViewById<Button>(ViewIds.btnAutoPlay).isSelected = true
            }
            TAB_ADD_AUTO_PLAY -> {
                requireView().findViewById<Button>(ViewIds.btnAddAutoPlay).isSelected = true
            }
            TAB_CLEAN_UP_HDD -> {
                requireView().findViewById<Button>(ViewIds.btnCleanUpHdd).isSelected = true
            }
            TAB_REMOVE_SONGS -> {
                requireView().findViewById<Button>(ViewIds.btnRemoveSongs).isSelected = true
            }
        }

    }

    private fun hideKeyboard() {
        val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // When nothing has focus, a new unattached View supplies the window token.
        imm.hideSoftInputFromWindow((activity?.currentFocus ?: View(activity)).windowToken, 0)
    }


    companion object {
        /**
         * These names serve both as currentTab values and as fragment manager tags.
         */
        private const val TAB_AUTO_PLAY = "auto play"
        private const val TAB_ADD_AUTO_PLAY = "add auto play"
        private const val TAB_REMOVE_SONGS = "remove songs"
        private const val TAB_CLEAN_UP_HDD = "clean up hdd"
    }
}
