/*
 * Runs the phone remote's main screen: a navigation host, a search box with a suggestion list, a
 * left drawer menu, bottom source tabs and a footer of playback and volume buttons. Button presses
 * become numeric commands queued on App.instance.remoteClient. LiveData from App (connection
 * state, footer info, media list) and BundleEvents from EventBus flow back in and update the views
 * or the current destination. Search text goes through performSearch to the fragment now shown, or
 * else opens mSongsFragment. onCreate must inflate the layout before bindObservers, because every
 * navigation helper looks up mNavHostFragment with a non-null assertion.
 */
package vn.garrifen.ktvremote

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.EditorInfo
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask
import kotlinx.android.synthetic.main.m_activity_main.*
import vn.garrifen.ktvremote.adapter.StringListAdapter
import vn.garrifen.ktvremote.callback.DialogCallback
import vn.garrifen.ktvremote.p.BundleEvent
import vn.garrifen.ktvremote.p.EventBus
import vn.garrifen.ktvremote.menu.LeftMenu
import vn.garrifen.ktvremote.menu.MenuAdapter
import vn.garrifen.ktvremote.mobile.ui.MMixCloudFragment
import vn.garrifen.ktvremote.mobile.ui.MSingersFragment
import vn.garrifen.ktvremote.mobile.ui.MSongsFragment
import vn.garrifen.ktvremote.mobile.ui.MSoundCloudFragment
import vn.garrifen.ktvremote.mobile.ui.MYoutubeFragment
import vn.garrifen.ktvremote.view.ConfirmDialog
import vn.garrifen.ktvremote.view.NoticeDialog

class MainMobileActivity: BaseActivity(), View.OnClickListener,
    MenuAdapter.MenuClickListener, StringListAdapter.StringSelectListener {

    /**
     * Called by StringListAdapter when a suggestion is tapped. setText fires the TextWatcher below
     * first, so on the mYoutubeFragment destination suggestions are requested again for the new
     * text. performSearch then reads the same text.
     */
    override fun onStringSelected(suggest: String) {

        Log.d(logTag, "----- " + "Click to" + suggest)
        edtSearch.setText(suggest)
        performSearch()
    }

    private val logTag = "MainMobileActivity"

    /**
     * Begins as a live Timer. restartVolumeTimer replaces it on each call and onDestroy cancels
     * the current one.
     */
    private var timer: Timer? = Timer()

    private var menuAdapter: MenuAdapter? = null

    private var suggestAdapter: StringListAdapter? = null

    /**
     * Filled once by setupLeftMenu with seven entries and handed to menuAdapter. Each entry's type
     * is one of the companion constants, which onMenuSelected matches on.
     */
    private val menuItems: MutableList<LeftMenu> = ArrayList()


    /**
     * The order matters. setContentView must come before every synthetic view access.
     * bindObservers reads the nav host fragment, and updateKaraokeSwitch sets the switch from App
     * before the user can touch it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.m_activity_main)

        // navigationBarColor exists only from API 21, so older devices keep the default bar color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.navigationBarColor = ContextCompat.getColor(this, R.color.black)
        }

        setupLeftMenu()

        setupSuggestList()

        bindObservers()

        initEmpty()

        updateKaraokeSwitch()

        // Request code 1 tags this request in the permission result callback. The request is
        // skipped once the permission is granted, so it comes up on each create until the user
        // allows it.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted. Request it from the user.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1)
        }

        Log.d(logTag, "----- " + "App.instance.appConfig.enableYoutube: ${App.instance.appConfig.enableYoutube}")
    }

    override fun onResume() {
        super.onResume()

        // Reapplies state from the current connectedState value, where null counts as disconnected.
        // The LiveData observer also delivers the latest value when the activity starts, so
        // onConnected can run more than once and repeat its requests.
        if (App.instance.connectedState.value == true) {
            onConnected()
        }else {
            onDisconnected()
        }
    }

    /**
     * Sends the app version, then queues four commands. Each uses argument 0 and an empty string.
     * It then swaps the wifi icon to its connected form and hides the connection banner.
     */
    private fun onConnected() {

        Log.d(logTag, "----- " + "onConnected")
        sendAppVersion()
        App.instance.remoteClient?.enqueue(13, 0, "")
        App.instance.remoteClient?.enqueue(14, 0, "")
        App.instance.remoteClient?.enqueue(105, 0, "")
        App.instance.remoteClient?.enqueue(18, 0, "")

        imvBtnWifi.setImageResource(R.drawable.icon_bottom_wifi_connect)
        hideConnectionNotice()
    }

    /**
     * Mirrors onConnected for the view only; no commands are queued while disconnected.
     */
    private fun onDisconnected() {
        imvBtnWifi.setImageResource(R.drawable.icon_bottom_wifi_disconnect)
        showConnectionNotice()
    }

    /**
     * Every LiveData observer here is bound to this activity's lifecycle, so none fire after it is
     * destroyed.
     */
    private fun bindObservers() {
        App.instance.connectedState.observe(this, Observer {
            when (it) {
                true -> onConnected()
                else -> onDisconnected()
            }
        })

        // The non-null assertion throws if the layout has no mNavHostFragment, which would abort
        // onCreate.
        val navFragment = supportFragmentManager.findFragmentById(R.id.mNavHostFragment)!!
        NavHostFragment.findNavController(navFragment)
            .addOnDestinationChangedListener { controller, destination, args ->
                onNavDestinationChanged(controller, destination, args)
            }

        // For a mYoutubeFragment event, the current search text is copied into the event's bundle
        // under "keyword" and the tab is highlighted before navigating. Example: with "abc" typed
        // and an empty bundle, the bundle gains keyword "abc". A null bundle skips putString and
        // the navigation goes ahead without arguments.
        EventBus.observe<BundleEvent>(BundleEvent::class.java).observe(this, Observer {
            if (it.code == R.id.mYoutubeFragment) {
                it.bundle?.putString("keyword", edtSearch.text.toString())

                runOnUiThread {
                    resetTabHighlights()
                    lineTabYoutube.visibility = View.VISIBLE
                    imvYoutube.isSelected= true
                    enableKaraoke.setVisibility(View.VISIBLE)
                }
            }

            // Every event code is passed on, but navigateToFragment ignores it, bundle included,
            // when that destination is already current.
            navigateToFragment(it.code, it.bundle)
        })

        // The play/pause button is selected for any playState except 1, so 0 or 2 selects it and 1
        // clears it. The vocal button is selected only for vocal 1.
        App.instance.footerInfoLive.observe(this, Observer { footerInfo ->
            runOnUiThread {
                imvBtnPlayPause.isSelected = footerInfo.playState != 1
                tvVolume.text = footerInfo.volume.toString()
                imvBtnVocal.isSelected = footerInfo.vocal == 1
            }
        })

        // The badge count is always rewritten. Any non-empty list replays fade_in even when the
        // badge is already showing, and an empty list hides it with fade_out.
        App.instance.mediaListLive.observe(this, Observer { mediaList ->
            runOnUiThread {
                selectedCount.text = mediaList.size.toString()

                if (mediaList.size > 0) {
                    badgeSelected.visibility = View.VISIBLE

                    val animation: Animation = AnimationUtils.loadAnimation(applicationContext, R.anim.fade_in)
                    badgeSelected.startAnimation(animation)
                } else {
                    badgeSelected.visibility = View.INVISIBLE

                    val animation: Animation = AnimationUtils.loadAnimation(applicationContext, R.anim.fade_out)
                    badgeSelected.startAnimation(animation)
                }
            }
        })

        // Returning false even after a search lets the default editor action handling run as well.
        edtSearch.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                hideKeyboard()
                performSearch()
            }
            false
        }

        edtSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            // Reads edtSearch rather than s. Emptying the field hides the clear button but leaves
            // any open suggestion list alone. Non-empty text opens suggestions only on the
            // mYoutubeFragment destination.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (edtSearch.getText().toString().length == 0) {
                    imvClearSearch.visibility = View.GONE
                } else {
                    imvClearSearch.visibility = View.VISIBLE

                    if(isYoutubeFragmentShown()) {
                        setSuggestVisible(true)
                    }
                }
             }

            override fun afterTextChanged(s: Editable?) {

            }
        })

        // Gaining focus opens suggestions only on the mYoutubeFragment destination, and losing
        // focus changes nothing.
        edtSearch.setOnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                if(isYoutubeFragmentShown()) {
                    setSuggestVisible(true)
                }
            }
        }

        // imvBack is routed to onClick here, while imvMenu is wired in setupLeftMenu.
        imvBack.setOnClickListener(this)
    }

    private fun isYoutubeFragmentShown() : Boolean {
        val navFragment = supportFragmentManager.findFragmentById(R.id.mNavHostFragment)!!
        val currentDestination = NavHostFragment.findNavController(navFragment).currentDestination
        if (currentDestination?.id == R.id.mYoutubeFragment) {
            return true
        }else {
            return false
        }
    }

    /**
     * Each LeftMenu carries a title, a companion type constant and an icon. The type, not the
     * position, decides what onMenuSelected does.
     */
    private fun setupLeftMenu() {
        imvMenu.setOnClickListener(this)

        menuAdapter = MenuAdapter(this).also {
            it.setOnMenuClickListener(this)
        }

        rvLeftMenu.adapter = menuAdapter

        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = RecyclerView.VERTICAL
        rvLeftMenu.layoutManager = layoutManager

        menuItems.add(LeftMenu(getString(R.string.tab_singers), TYPE_SINGERS, R.drawable.icon_menu_singer))
        menuItems.add(LeftMenu(getString(R.string.tab_categories), TYPE_CATEGORIES, R.drawable.icon_menu_category))
        menuItems.add(LeftMenu(getString(R.string.usb_songs), TYPE_USB_SONGS, R.drawable.icon_menu_usb))
        menuItems.add(LeftMenu(getString(R.string.downloading), TYPE_DOWNLOADING, R.drawable.icon_menu_downloading))
        menuItems.add(LeftMenu(getString(R.string.tab_languages), TYPE_LANGUAGES, R.drawable.icon_menu_language))
        menuItems.add(LeftMenu(getString(R.string.info), TYPE_INFO, R.drawable.icon_menu_info))
        menuItems.add(LeftMenu(getString(R.string.setting), TYPE_SETTING, R.drawable.icon_admin_setting_other_normal))

        // menuAdapter was assigned a few lines above, so the assertion does not throw here.
        menuAdapter!!.setItems(menuItems)
    }

    private fun setupSuggestList() {
        suggestAdapter = StringListAdapter(this).also {
            it.setListener(this)
        }

        rvSuggest.adapter = suggestAdapter
    }

    /**
     * A single dispatcher for every clickable view, keyed by view id. Ids not listed fall through
     * and do nothing.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.imvMenu -> drawerLayout.openDrawer(GravityCompat.START)
            // Connected shows the box and phone addresses, and disconnected opens the wifi picker
            // instead.
            R.id.imvBtnWifi -> {
                if (App.instance.connectedState.value == true) {
                    showIpDialog()
                } else {
                    openWifiPicker()
                }
            }
            R.id.imvBtnReplay -> App.instance.remoteClient?.enqueue(2, 0, "")
            R.id.imvBtnVocal -> App.instance.remoteClient?.enqueue(10, 0, "")
            R.id.imvBtnPlayPause -> App.instance.remoteClient?.enqueue(1, 0, "")
            // Unlike replay, vocal and play/pause, next queues no command directly;
            // ConfirmDialogListener sends it only after confirmation.
            R.id.imvBtnNext -> showConfirmNextDialog()
            // Opening the panel starts the 4-second auto-hide, and the up and down buttons restart
            // it, so the panel stays while the user keeps adjusting.
            R.id.imvBtnVolume -> {
                if (llVolume.visibility == View.VISIBLE) {
                    llVolume.visibility = View.GONE
                } else {
                    llVolume.visibility = View.VISIBLE

                    restartVolumeTimer()
                }
            }
            R.id.imvBtnVolumeUp -> {

                increaseVolume()

                restartVolumeTimer()
            }
            R.id.imvBtnVolumeDown -> {
                decreaseVolume()

                restartVolumeTimer()
            }

            // bottom bar
            R.id.tabYoutube -> {
                // Each tab first clears all highlights so only one stays marked, then empties the
                // search box. The empty text fires the TextWatcher, which hides the clear button.
                resetTabHighlights()

                edtSearch.setText("")

                lineTabYoutube.visibility = View.VISIBLE
                imvYoutube.isSelected = true
                enableKaraoke.visibility = View.VISIBLE

                navigateToFragment(R.id.mYoutubeFragment, null)
            }
            R.id.tabSoundCloud -> {
                resetTabHighlights()

                edtSearch.setText("")

                lineTabSoundCloud.visibility = View.VISIBLE
                imvSoundCloud.isSelected = true

                navigateToFragment(R.id.mSoundCloudFragment, null)
            }
            R.id.tabMixCloud -> {
                resetTabHighlights()

                edtSearch.setText("")

                lineTabMixCloud.visibility = View.VISIBLE
                imvMixCloud.isSelected = true

                navigateToFragment(R.id.mMixCloudFragment, null)
            }
            R.id.tabNewSongs -> {
                resetTabHighlights()

                tvNewSongs.setTextColor(Color.WHITE)

                edtSearch.setText("")

                lineTabNewSongs.visibility = View.VISIBLE

                // The new-songs tab sends "ordering" 3 with no keyword, while performSearch sends
                // only "keyword" to the same destination.
                val bundle = Bundle().also {
                    it.putInt("ordering", 3)
                }
                navigateToFragment(R.id.mSongsFragment, bundle)
            }
            R.id.tabSelected -> {
                resetTabHighlights()

                tvSelected.setTextColor(Color.WHITE)
                edtSearch.setText("")
                lineTabSelected.visibility = View.VISIBLE

                navigateToFragment(R.id.mSelectedSongsFragment, null)
            }

            // Flips the switch, stores the new state in App and closes suggestions.
            // updateKaraokeSwitch restores the switch from App.instance.karaokeEnabled on create.
            R.id.enableKaraoke -> {
                if (!sbEnableKaraoke.isChecked) {
                    sbEnableKaraoke.setChecked(true)
                    txtEnableKaraoke.setTextColor(Color.BLACK);
                } else {
                    sbEnableKaraoke.setChecked(false)
                    txtEnableKaraoke.setTextColor(Color.parseColor("#909090"));
                }

                App.instance.setKaraokeEnabled(sbEnableKaraoke.isChecked)

                setSuggestVisible(false)
            }
            // Clears the text and reopens the keyboard on the field so the user can retype at
            // once.
            R.id.imvClearSearch -> {
                edtSearch.setText("")
                showKeyboard(edtSearch)
            }
            R.id.imvBack -> {
                setSuggestVisible(false)
                hideKeyboard()
            }
        }
    }

    /**
     * In search mode the back arrow takes the menu button's place; the two are never visible
     * together.
     */
    private fun setSearchMode(isOn: Boolean) {
        imvBack.visibility = if (isOn) View.VISIBLE else View.GONE
        imvMenu.visibility = if (isOn) View.GONE else View.VISIBLE
    }


    /**
     * The view change is posted to the UI thread, but the suggestion request runs on the calling
     * thread right away. The request assumes the first child of the nav host is the current
     * destination's fragment and goes out only when that child is MYoutubeFragment.
     */
    fun setSuggestVisible(visible: Boolean) {
        runOnUiThread {
            rvSuggest.visibility = if( visible ) View.VISIBLE else View.GONE
            setSearchMode(visible)
        }

        if (visible) {
            val navFragment = supportFragmentManager.findFragmentById(R.id.mNavHostFragment)!!
            val navChild = navFragment.childFragmentManager.fragments[0]
            if (navChild is MYoutubeFragment) {
                navChild.viewModel.requestSuggestions(edtSearch.text.toString())
            }
        }
    }

    /**
     * The loading destination hides the search box, top bar and footer. Any other destination
     * shows them. When the config disables the mYoutubeFragment source, its tab, icon, underline
     * and divider are hidden, and nothing here shows them again.
     */
    private fun onNavDestinationChanged(controller: NavController, destination: NavDestination, args: Bundle?) {
        if (destination.id == R.id.mLoadingFragment) {
            mBoxSearch.visibility = View.GONE
            topBar.visibility = View.GONE
            llFooter.visibility = View.GONE
        } else {
            mBoxSearch.visibility = View.VISIBLE
            topBar.visibility = View.VISIBLE
            llFooter.visibility = View.VISIBLE
            if (!App.instance.appConfig.enableYoutube) {
                imvYoutube.visibility = View.GONE
                lineTabYoutube.visibility = View.GONE
                tabYoutube.visibility = View.GONE
                divider1.visibility = View.GONE
            }
        }
    }

    /**
     * The drawer closes first for every item. TYPE_INFO only opens a dialog and leaves tab
     * highlights and the current destination unchanged. Every other type clears the highlights and
     * navigates.
     */
    override fun onMenuSelected(menu: LeftMenu) {
        Log.d("SMCLog", "----- " + "click left menu: ${menu.title}")

        drawerLayout.closeDrawer(GravityCompat.START)

        when (menu.type) {
            TYPE_SINGERS -> {
                resetTabHighlights()
                navigateToFragment(R.id.mSingersFragment, null)
            }
            TYPE_CATEGORIES -> {
                resetTabHighlights()
                navigateToFragment(R.id.mCategoriesFragment, null)
            }

            TYPE_USB_SONGS -> {
                resetTabHighlights()
                navigateToFragment(R.id.mUsbFragment, null)
            }
            TYPE_DOWNLOADING -> {
                resetTabHighlights()
                navigateToFragment(R.id.mDownloadSongsFragment, null)
            }
            TYPE_LANGUAGES -> {
                resetTabHighlights()
                navigateToFragment(R.id.mLanguageFragment, null)
            }

            TYPE_INFO -> showInfoDialog()
            TYPE_SETTING -> {
                resetTabHighlights()
                navigateToFragment(R.id.mSettingFragment, null)
            }
        }
    }

    /**
     * Posted to the UI thread so background callers such as EventBus observers are handled. When
     * the target is already current it returns and drops args. Otherwise it pops the current
     * destination inclusively before navigating, so switching sections replaces the top entry
     * instead of stacking it. Example: from mSongsFragment, tapping the selected tab pops
     * mSongsFragment and pushes mSelectedSongsFragment. Failures are logged, not rethrown.
     */
    private fun navigateToFragment(navId: Int, args: Bundle?) {
        runOnUiThread {
            try {
                val navFragment = supportFragmentManager.findFragmentById(R.id.mNavHostFragment)!!
                val currentDestination = NavHostFragment.findNavController(navFragment).currentDestination
                if (currentDestination?.id == navId) {
                    return@runOnUiThread
                }

                currentDestination?.let {
                    NavHostFragment.findNavController(navFragment).popBackStack(it.id, true)
                }

                if (args == null) {
                    NavHostFragment.findNavController(navFragment).navigate(navId)
                } else {
                    NavHostFragment.findNavController(navFragment).navigate(navId, args)
                }
            } catch (ex: Exception) {
                Log.e("SMCLog", "----- " + "navFragment: ${ex.message}")
                ex.printStackTrace()
            }
        }
    }

    /**
     * Two formatted resource strings are joined by a newline. IpDialogListener dismisses the
     * dialog on confirm and does nothing on cancel.
     */
    private fun showIpDialog() {
        // The box address comes from BoxAddress, and the phone's address is looked up.
        val box = getString(R.string.ip_box, BoxAddress.host)
        val client = getString(R.string.ip_mobile, App.instance.networkInfo.getWifiIpAddress(this@MainMobileActivity))
        val message = "$box\n$client"
        val dialog = NoticeDialog()

        dialog.message = message
        dialog.listener = IpDialogListener()
        dialog.showConfirm(supportFragmentManager)
    }

    private fun showInfoDialog() {

        // Starts at "1.0" and is overwritten with a fixed string; the catch keeps the default if
        // anything in the try throws.
        var appVersion = "1.0"
        try {
            applicationContext.packageManager
            appVersion = "1.6.6 (19)"
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val message = getString(R.string.info_content, appVersion)
        val dialog = NoticeDialog()

        dialog.message = message
        dialog.listener = InfoDialogListener()
        dialog.showConfirm(supportFragmentManager)
    }

    /**
     * Uses show rather than showConfirm, and ConfirmDialogListener dismisses the dialog on either
     * button.
     */
    private fun showConfirmNextDialog() {
        val dialog = ConfirmDialog()
        val message = getString(R.string.confirm_next)

        dialog.message = message
        dialog.listener = ConfirmDialogListener()
        dialog.show(supportFragmentManager)
    }

    /**
     * The bounce restarts each time a disconnect is reported, including repeats from onResume.
     */
    private fun showConnectionNotice() {
        rlNotificationConnect.visibility = View.VISIBLE

        val animation: Animation = AnimationUtils.loadAnimation(applicationContext, R.anim.bounce)
        rlNotificationConnect.startAnimation(animation)
    }

    /**
     * clearAnimation stops a running bounce so the view does not keep animating after it is
     * hidden.
     */
    private fun hideConnectionNotice() {
        rlNotificationConnect.clearAnimation()
        rlNotificationConnect.visibility = View.GONE
    }

    /**
     * Gives the same checked state and text colors as the enableKaraoke click branch, but reads
     * them from App.instance.karaokeEnabled.
     */
    private fun updateKaraokeSwitch() {
        if (App.instance.karaokeEnabled) {
            sbEnableKaraoke.setChecked(true)
            txtEnableKaraoke.setTextColor(Color.BLACK)
        } else {
            sbEnableKaraoke.setChecked(false)
            txtEnableKaraoke.setTextColor(Color.parseColor("#909090"));
        }
    }

    /**
     * Puts every bottom tab back to its unselected look and hides the karaoke toggle. Because of
     * this, the toggle stays visible only after a tab shows it again, as the mYoutubeFragment
     * paths do.
     */
    private fun resetTabHighlights() {
        tvNewSongs.setTextColor(Color.parseColor("#c798f6"))
        tvSelected.setTextColor(Color.parseColor("#c798f6"))
        lineTabYoutube.visibility = View.INVISIBLE
        lineTabSoundCloud.visibility = View.INVISIBLE
        lineTabMixCloud.visibility = View.INVISIBLE
        lineTabNewSongs.visibility = View.INVISIBLE
        lineTabSelected.visibility = View.INVISIBLE
        enableKaraoke.setVisibility(View.GONE)
        imvYoutube.isSelected= false
        imvSoundCloud.isSelected= false
        imvMixCloud.isSelected= false
    }

    // Hides the volume panel after 4 seconds, restarting the countdown on each call.
    private fun restartVolumeTimer() {
        // A cancelled java.util.Timer cannot take new tasks, so a fresh Timer is built after
        // cancelling the old one.
        timer?.cancel()
        timer?.purge()
        timer = Timer()
        timer?.schedule(object : TimerTask() {
            override fun run() {
                // TimerTask runs on the timer's own thread, so the view change is posted to the UI
                // thread.
                runOnUiThread {
                    llVolume.visibility = View.GONE
                }
            }
        }, 4000)

    }

    override fun onDestroy() {
        // The timer's thread lives until it is cancelled
        timer?.cancel()
        super.onDestroy()
    }

    /**
     * A second press within 500 ms finishes the activity, and a single press only arms the flag.
     * Example: presses at 0 ms and 300 ms finish; a press at 600 ms just arms it again. super is
     * never called, so back never pops the navigation stack here.
     */
    override fun onBackPressed() {
        if (isBackPending) {
            finish()
            return
        }
        isBackPending = true
        Handler().postDelayed({ setBackPending(false) }, 500)
    }

    private var isBackPending = false

    /**
     * Public so the delayed Handler callback in onBackPressed can disarm the flag.
     */
    fun setBackPending(value: Boolean) {
        isBackPending = value
    }

    /**
     * Copies the incoming list into a new mutable list before handing it to suggestAdapter.
     */
    fun showSuggestions(list: List<String>) {
        suggestAdapter?.setItems(list.toMutableList())
    }


    /**
     * Routes the trimmed search text by the current destination. The three source fragments run
     * search and the singers and songs fragments take setKeyword. If the first child is not the
     * expected type, nothing happens. Any other destination opens mSongsFragment with the keyword;
     * for example, "  abc " typed on mSettingFragment opens it with "abc". Exceptions are logged
     * and swallowed.
     */
    private fun performSearch() {
        try {
            val navFragment = supportFragmentManager.findFragmentById(R.id.mNavHostFragment)!!
            val currentDestination = NavHostFragment.findNavController(navFragment).currentDestination
            when (currentDestination?.id) {
                R.id.mYoutubeFragment -> {
                    val navFragment = supportFragmentManager.findFragmentById(R.id.mNavHostFragment)!!
                    val navChild = navFragment.childFragmentManager.fragments[0]
                    if (navChild is MYoutubeFragment) {
                        navChild.search(edtSearch.text.toString().trim())
                    }
                }
                R.id.mSoundCloudFragment -> {
                    val navFragment = supportFragmentManager.findFragmentById(R.id.mNavHostFragment)!!
                    val navChild = navFragment.childFragmentManager.fragments[0]
                    if (navChild is MSoundCloudFragment) {
                        navChild.search(edtSearch.text.toString().trim())
                    }
                }
                R.id.mMixCloudFragment -> {
                    val navFragment = supportFragmentManager.findFragmentById(R.id.mNavHostFragment)!!
                    val navChild = navFragment.childFragmentManager.fragments[0]
                    if (navChild is MMixCloudFragment) {
                        navChild.search(edtSearch.text.toString().trim())
                    }
                }
                R.id.mSingersFragment -> {
                    val navFragment = supportFragmentManager.findFragmentById(R.id.mNavHostFragment)!!
                    val navChild = navFragment.childFragmentManager.fragments[0]
                    if (navChild is MSingersFragment) {
                        navChild.setKeyword(edtSearch.text.toString().trim())
                    }
                }
                R.id.mSongsFragment -> {
                    val navFragment = supportFragmentManager.findFragmentById(R.id.mNavHostFragment)!!
                    val navChild = navFragment.childFragmentManager.fragments[0]
                    if (navChild is MSongsFragment) {
                        navChild.setKeyword(edtSearch.text.toString().trim())
                    }
                }
                else -> {
                    val bundle = Bundle().also { it.putString("keyword", edtSearch.text.toString().trim()) }
                    navigateToFragment(R.id.mSongsFragment, bundle)
                }
            }
        } catch (ex: Exception) {
            Log.e("SMCLog", "----- " + "navFragment: ${ex.message}")
            ex.printStackTrace()
        }
    }

    private fun initEmpty() {

    }

    /**
     * Cancel only dismisses; command 3 is queued on confirm alone.
     */
    class ConfirmDialogListener : DialogCallback {
        override fun onDialogCancelled(dialog: DialogFragment) {
            dialog.dismiss()
        }

        override fun onDialogConfirmed(dialog: DialogFragment) {
            // Command 3 is sent only when the confirm dialog reports confirmed.
            App.instance.remoteClient?.enqueue(3, 0, "")

            dialog.dismiss()
        }
    }

    /**
     * Only confirm dismisses; cancel leaves the dialog to handle itself.
     */
    class IpDialogListener : DialogCallback {
        override fun onDialogCancelled(dialog: DialogFragment) {
        }

        override fun onDialogConfirmed(dialog: DialogFragment) {
            dialog.dismiss()
        }
    }

    class InfoDialogListener : DialogCallback {
        override fun onDialogCancelled(dialog: DialogFragment) {
        }

        override fun onDialogConfirmed(dialog: DialogFragment) {
            dialog.dismiss()
        }
    }

    /**
     * Type codes stored in each LeftMenu by setupLeftMenu and matched in onMenuSelected. All seven
     * values are distinct, so each menu entry maps to one branch.
     */
    companion object {
        const val TYPE_SINGERS = 8
        const val TYPE_CATEGORIES = 9

        const val TYPE_USB_SONGS = 2
        const val TYPE_DOWNLOADING = 3
        const val TYPE_LANGUAGES = 4
        const val TYPE_INFO = 7
        const val TYPE_SETTING = 5
    }

}
