/*
 * Runs an admin screen with a side menu, swapping one child fragment at a time into the frame
 * container and marking which menu entry is active. A destination name arrives from three sources:
 * a menu click in onClick, a "destination" start argument read in onViewCreated, or a
 * RouteWithArgs event seen by the observer set up in setupListeners. All three end in
 * showDestination. It records the name in currentDestination, reuses or creates the child fragment
 * tagged with that name, commits a replace, then calls highlightSelected. onStop posts an empty
 * route, and the observer skips empty routes.
 */
package vn.garrifen.ktvremote.ui.main

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import vn.garrifen.ktvremote.R
import vn.garrifen.ktvremote.ViewIds
import vn.garrifen.ktvremote.p.EventBus
import vn.garrifen.ktvremote.event.DefaultTabEvent
import vn.garrifen.ktvremote.p.RouteWithArgs
import vn.garrifen.ktvremote.ui.main.admin.AdminAudioSettingsFragment
import vn.garrifen.ktvremote.ui.main.admin.AdminDiagnosticFragment
import vn.garrifen.ktvremote.ui.main.admin.AdminHotspotFragment
import vn.garrifen.ktvremote.ui.main.admin.AdminLanguageFragment
import vn.garrifen.ktvremote.ui.main.admin.AdminManagerSongsFragment
import vn.garrifen.ktvremote.ui.main.admin.AdminMusicStoreFragment
import vn.garrifen.ktvremote.ui.main.admin.AdminOnlineMusicFragment
import vn.garrifen.ktvremote.ui.main.admin.AdminOtherSettings
import vn.garrifen.ktvremote.ui.main.admin.AdminPasswordFragment
import vn.garrifen.ktvremote.ui.main.admin.AdminRecordSettingsFragment
import vn.garrifen.ktvremote.ui.main.admin.AdminShutdownFragment
import vn.garrifen.ktvremote.ui.main.admin.AdminSystemFragment
import vn.garrifen.ktvremote.ui.main.admin.AdminWelcomeTextFragment
import vn.garrifen.ktvremote.ui.main.admin.AdminYServerFragment
import vn.garrifen.ktvremote.ui.main.admin.AdminYoutubeFragment
import vn.garrifen.ktvremote.ui.main.admin.FragAdminGeneral

class AdminFragment : Fragment(), View.OnClickListener {
    companion object

    /**
     * Name of the child fragment now shown; the empty string means none yet. It lets
     * showDestination skip repeats and lets highlightSelected choose a menu entry.
     */
    private var currentDestination: String = ""

    /**
     * Called before each destination switch so the soft keyboard opened by the old child screen
     * does not stay over the new one.
     */
    private fun hideKeyboard() {
        val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // With no focused view a new View is used instead, so the hide call still gets a view to
        // take a window token from.
        val view = activity?.getCurrentFocus() ?: View(activity)
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    private fun setupListeners() {
        // The observer is bound to viewLifecycleOwner, so it exists only while the view does and
        // needs no manual removal; this is why it is set here rather than in onCreate.
        EventBus.instance.observe(RouteWithArgs::class.java).observe(viewLifecycleOwner, Observer {
            // The empty destination is the reset value that onStop posts, so it never opens a
            // screen.
            if (it.destination == "") {
                return@Observer
            } else {
                // The event's bundle is passed on, but showDestination uses it only if it has to
                // create a new child fragment.
                showDestination(it.destination, it.bundle)
            }
        })

        // Each menu row and the image button inside it use the same listener, so a tap on either
        // goes to the same destination in onClick.
        requireView().findViewById<ImageButton>(ViewIds.btnHome).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(ViewIds.rlGeneral).setOnClickListener(this)
        requireView().findViewById<ImageButton>(ViewIds.imbGeneral).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(ViewIds.rlManagerSongs).setOnClickListener(this)
        requireView().findViewById<ImageButton>(ViewIds.imbManagerSongs).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(ViewIds.rlMusicStore).setOnClickListener(this)
        requireView().findViewById<ImageButton>(ViewIds.imbMusicStore).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(ViewIds.rlWifi).setOnClickListener(this)
        requireView().findViewById<ImageButton>(ViewIds.imbWifi).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(ViewIds.rlHotspot).setOnClickListener(this)
        requireView().findViewById<ImageButton>(ViewIds.imbHotspot).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(ViewIds.rlPassword).setOnClickListener(this)
        requireView().findViewById<ImageButton>(ViewIds.imbPassword).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(ViewIds.rlSystem).setOnClickListener(this)
        requireView().findViewById<ImageButton>(ViewIds.imbSystem).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(ViewIds.rlShutdown).setOnClickListener(this)
        requireView().findViewById<ImageButton>(ViewIds.imbShutDown).setOnClickListener(this)
    }

    private fun highlightSelected() {
        // Clearing first means that at most one marker and one selected button remain after the
        // switch below.
        clearSelection()
        // Several destinations share the General entry; for example "youtube" lights
        // imvSelectedGeneral and imbGeneral. A name matched by no branch, such as "diagnostic",
        // leaves every entry cleared.
        when (currentDestination) {
            "general",
            "welcome text",
            "other setting",
            "youtube",
            "yserver",
            "online music",
            "lan server",
            "lan server cloud setting",
            "record setting",
            "audio settings",
            "language", -> {
                requireView().findViewById<ImageView>(ViewIds.imvSelectedGeneral).visibility =
                    View.VISIBLE
                requireView().findViewById<ImageButton>(ViewIds.imbGeneral).isSelected = true
            }
            "manager songs" -> {
                requireView().findViewById<ImageView>(ViewIds.imvManagerSongsSelected).visibility =
                    View.VISIBLE
                requireView().findViewById<ImageButton>(ViewIds.imbManagerSongs).isSelected = true
            }
            "music store" -> {
                requireView().findViewById<ImageView>(ViewIds.imvSelectedMusicStore).visibility =
                    View.VISIBLE
                requireView().findViewById<ImageButton>(ViewIds.imbMusicStore).isSelected = true
            }
            "password" -> {
                requireView().findViewById<ImageView>(ViewIds.imvSelectedPassword).visibility =
                    View.VISIBLE
                requireView().findViewById<ImageButton>(ViewIds.imbPassword).isSelected = true
            }
            "hotspot" -> {
                requireView().findViewById<ImageView>(ViewIds.imvSelectedHotspot).visibility =
                    View.VISIBLE
                requireView().findViewById<ImageButton>(ViewIds.imbHotspot).isSelected = true
            }
            "wifi setting" -> {
                requireView().findViewById<ImageView>(ViewIds.imvSelectedWifi).visibility =
                    View.VISIBLE
                requireView().findViewById<ImageButton>(ViewIds.imbWifi).isSelected = true
            }
            "system" -> {
                requireView().findViewById<ImageView>(ViewIds.imvSelectedSystem).visibility =
                    View.VISIBLE
                requireView().findViewById<ImageButton>(ViewIds.imbSystem).isSelected = true
            }
            "shutdown" -> {
                requireView().findViewById<ImageView>(ViewIds.imvSelectedShutdown).visibility =
                    View.VISIBLE
                requireView().findViewById<ImageButton>(ViewIds.imbShutDown).isSelected = true
            }
        }
    }

    /**
     * Resets all eight markers and eight buttons, matching the eight single-entry branches of
     * highlightSelected.
     */
    private fun clearSelection() {
        requireView().findViewById<ImageView>(ViewIds.imvSelectedGeneral).visibility =
            View.INVISIBLE
        requireView().findViewById<ImageView>(ViewIds.imvManagerSongsSelected).visibility =
            View.INVISIBLE
        requireView().findViewById<ImageView>(ViewIds.imvSelectedMusicStore).visibility =
            View.INVISIBLE
        requireView().findViewById<ImageView>(ViewIds.imvSelectedHotspot).visibility =
            View.INVISIBLE
        requireView().findViewById<ImageView>(ViewIds.imvSelectedPassword).visibility =
            View.INVISIBLE
        requireView().findViewById<ImageView>(ViewIds.imvSelectedSystem).visibility =
            View.INVISIBLE
        requireView().findViewById<ImageView>(ViewIds.imvSelectedShutdown).visibility =
            View.INVISIBLE
        requireView().findViewById<ImageView>(ViewIds.imvSelectedWifi).visibility =
            View.INVISIBLE
        requireView().findViewById<ImageButton>(ViewIds.imbGeneral).isSelected = false
        requireView().findViewById<ImageButton>(ViewIds.imbManagerSongs).isSelected = false
        requireView().findViewById<ImageButton>(ViewIds.imbMusicStore).isSelected = false
        requireView().findViewById<ImageButton>(ViewIds.imbHotspot).isSelected = false
        requireView().findViewById<ImageButton>(ViewIds.imbPassword).isSelected = false
        requireView().findViewById<ImageButton>(ViewIds.imbSystem).isSelected = false
        requireView().findViewById<ImageButton>(ViewIds.imbShutDown).isSelected = false
        requireView().findViewById<ImageButton>(ViewIds.imbWifi).isSelected = false
    }

    override fun onStop() {
        super.onStop()
        // Reset the pending route so it is not replayed later
        EventBus.instance.post(RouteWithArgs(""))
    }

    /**
     * Only calls super; view work waits for onViewCreated, since requireView and
     * viewLifecycleOwner are not ready before then.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onClick(view: View?) {
        // Any other id, or a null view, matches no branch and does nothing.
        when (view?.id) {
            R.id.btnHome -> {
                // Home does not change currentDestination; it only posts a DefaultTabEvent for
                // another part of the app to handle.
                EventBus.instance.post(DefaultTabEvent())
            }
            R.id.rlGeneral, R.id.imbGeneral -> {
                showDestination("general")
            }
            R.id.rlManagerSongs, R.id.imbManagerSongs -> {
                showDestination("manager songs")
            }
            R.id.rlMusicStore, R.id.imbMusicStore -> {
                showDestination("music store")
            }
            R.id.rlWifi, R.id.imbWifi -> {
                showDestination("wifi setting")
            }
            R.id.rlHotspot, R.id.imbHotspot -> {
                showDestination("hotspot")
            }
            R.id.rlPassword, R.id.imbPassword -> {
                showDestination("password")
            }
            R.id.rlSystem, R.id.imbSystem -> {
                showDestination("system")
            }
            R.id.rlShutdown, R.id.imbShutDown -> {
                showDestination("shutdown")
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_admin, container, false)
    }

    /**
     * Listeners are set before the first destination is shown, so routes posted from here on reach
     * showDestination.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupListeners()
        // No arguments, no "destination" key or a null value all open "general". For example,
        // arguments holding "hotspot" create AdminHotspotFragment under tag "hotspot" and light
        // the hotspot entry.
        arguments?.let { startBundle ->
            if (startBundle.containsKey("destination")) {
                showDestination(startBundle.getString("destination") ?: "general")
            } else {
                showDestination("general")
            }
        } ?: run {
            showDestination("general")
        }
    }

    /**
     * Switches the frame to the named child screen; bundle becomes the arguments of the child
     * fragment only when one is newly created.
     */
    private fun showDestination(destination: String, bundle: Bundle? = null) {
        // A repeated request, such as a second tap on the active menu row, returns here without
        // hiding the keyboard, replacing the fragment or applying the bundle.
        if (currentDestination == destination) {
            return
        }
        hideKeyboard()
        // Set before the transaction because highlightSelected reads this field, not the fragment
        // manager.
        currentDestination = destination
        val fragManager = childFragmentManager
        // The destination string is also the fragment tag, so an attached child fragment with this
        // tag is reused and keeps its earlier arguments.
        var fragment: Fragment? = fragManager.findFragmentByTag(destination)

        val ft = fragManager.beginTransaction()
        if (fragment == null) {
            // Any name not listed gets a plain empty Fragment, so an unknown route shows an empty
            // frame rather than throwing.
            fragment = when (destination) {
                "audio settings" -> {
                    AdminAudioSettingsFragment()
                }
                "general" -> {
                    FragAdminGeneral()
                }
                "record setting" -> {
                    AdminRecordSettingsFragment()
                }
                "other setting" -> {
                    AdminOtherSettings()
                }
                "youtube" -> {
                    AdminYoutubeFragment()
                }
                "yserver" -> {
                    AdminYServerFragment()
                }
                "online music" -> {
                    AdminOnlineMusicFragment()
                }
                "music store" -> {
                    AdminMusicStoreFragment()
                }
                "hotspot" -> {
                    AdminHotspotFragment()
                }
                "password" -> {
                    AdminPasswordFragment()
                }
                "system" -> {
                    AdminSystemFragment()
                }
                "language" -> {
                    AdminLanguageFragment()
                }
                "shutdown" -> {
                    AdminShutdownFragment()
                }
                "manager songs" -> {
                    AdminManagerSongsFragment()
                }
                "welcome text" -> {
                    AdminWelcomeTextFragment()
                }
                "diagnostic" -> {
                    AdminDiagnosticFragment()
                }
                else -> {
                    Fragment()
                }
            }
            bundle?.apply {
                fragment!!.arguments = this
            }
        }
        // Non-null here: it came from the tag lookup or from the when above, which has an else
        // branch. Tagging with the destination lets later lookups find this instance.
        ft.replace(R.id.frame, fragment!!, destination)
        // commit runs the transaction later, not at once; highlightSelected does not need to wait
        // because it reads only currentDestination.
        ft.commit()
        highlightSelected()
    }

    /**
     * Nothing to release here: the route observer ends with the view lifecycle, and child
     * fragments belong to childFragmentManager.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }

}
