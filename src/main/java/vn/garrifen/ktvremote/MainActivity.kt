/*
 * Drives the main screen of a remote that controls a connected box. It turns events from a shared
 * event bus and live values held by the App singleton into updates of the tab bar, footer,
 * connection badge and record button, and turns taps into numeric commands queued on the remote
 * client or into navigation. Every screen switch goes through navigateToFragment, which treats the
 * game as an overlay layout rather than a nav destination and sends a command whenever that
 * overlay opens or closes. A navigation listener then restyles the bars for each destination. A
 * wheel spin starts from a box reply that carries start angle, speed and deceleration, runs on a
 * coroutine and ends in one of twelve results.
 */
package vn.garrifen.ktvremote

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.Typeface
import android.os.BatteryManager
import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.fragment.findNavController
import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import vn.garrifen.ktvremote.callback.DialogCallback
import vn.garrifen.ktvremote.event.Command20Event
import vn.garrifen.ktvremote.p.BundleEvent
import vn.garrifen.ktvremote.event.ConfigUpdatedEvent
import vn.garrifen.ktvremote.event.DefaultTabEvent
import vn.garrifen.ktvremote.p.EventBus
import vn.garrifen.ktvremote.p.FlagHolder
import vn.garrifen.ktvremote.event.Command126Event
import vn.garrifen.ktvremote.p.LanguageFlag
import vn.garrifen.ktvremote.event.LoadingDoneEvent
import vn.garrifen.ktvremote.p.MessageHolder
import vn.garrifen.ktvremote.event.Command129Event
import vn.garrifen.ktvremote.model2.FooterInfo
import vn.garrifen.ktvremote.model2.MediaInfo
import vn.garrifen.ktvremote.network.Updater
import vn.garrifen.ktvremote.util.LocaleHelper
import vn.garrifen.ktvremote.util.MediaUtils
import vn.garrifen.ktvremote.view.AdminPasswordDialog
import vn.garrifen.ktvremote.view.ConfirmDialog
import vn.garrifen.ktvremote.view.InputDialog
import vn.garrifen.ktvremote.view.MarqueeTextView
import vn.garrifen.ktvremote.view.NoticeDialog
import vn.garrifen.ktvremote.view.ToggleImageButton
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.system.exitProcess

/**
 * Besides rendering box state, the activity is the click listener for every view registered at the
 * end of registerObservers, so onClick is the single place where taps are dispatched.
 */
class MainActivity : BaseActivity(), View.OnClickListener {
    private val logTag = "MainActivity"
    /**
     * Stays false until a LoadingDoneEvent arrives. Until then the visibleState observer returns
     * at once, so the tab bar is not rearranged or navigated while the loading screen is up.
     */
    private var tabsEnabled = false
    /**
     * Only ever cancelled here, from the Finish button and from back while the update overlay is
     * showing.
     */
    private val softwareUpdater = Updater()

    /**
     * Mirrors the box's recording flag from the latest record-state reply and decides whether the
     * record button asks to start or to cancel. It is cleared in showDisconnected, so after a drop
     * the next tap asks to start.
     */
    private var recording = false
    /**
     * Created on first use and reused afterwards. It is kept so that checkAdminPass can dismiss
     * the same instance after a match.
     */
    private var adminDialog: AdminPasswordDialog? = null
    /**
     * Holds the running spin so that a new spin can cancel the old one; otherwise two loops would
     * write the wheel rotation at once.
     */
    private var wheelJob: Job? = null
    override fun init() {

    }

    /**
     * Expects a JSON array of exactly three numbers: start angle, speed and deceleration, for
     * example [15, 720, 360]. An array of any other size is ignored, and malformed JSON or
     * non-numeric entries are logged instead of thrown.
     */
    private fun onGameStart(result: String) {
        try {
            val socketObject = JsonParser().parse(result)
            val stateDataGame = socketObject.asJsonArray
            if (stateDataGame.size() == 3) {
                val startAngle = stateDataGame[0].asFloat
                val speed = stateDataGame[1].asInt
                val deceleration = stateDataGame[2].asInt
                startRotateWheel(startAngle, speed, deceleration)
            }
        } catch (e: Exception) {
            Log.e(logTag, "----- onGameStart result error", e)
        }
    }

    /**
     * Receives the body of a Command20Event. Only an exact match with the fixed value opens the
     * admin screen and closes the password dialog; any other body leaves the dialog open and shows
     * an incorrect-password toast.
     */
    private fun checkAdminPass(pass: String) {
        Log.d("SMCLog", "----- onCheckAdminPass")
        try {
            if (pass == "1") {
                navigateToFragment(R.id.adminFragment, null)
                adminDialog?.dismiss()
            } else {
                Toast.makeText(this, getString(R.string.password_incorrect), Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            Log.e(logTag, "----- onCheckAdminPass error: ", e)
        }
    }

    /**
     * Kept so onDestroy can unregister it. It stays null when onCreate redirects before
     * registerObservers runs, and onDestroy checks for that.
     */
    private var batteryReceiver: BroadcastReceiver? = null

    /**
     * Must run after setContentView, because every branch looks views up by id; onCreate calls it
     * once. Each observe(this, ...) call uses this activity as the lifecycle owner.
     */
    private fun registerObservers() {
        // Battery changes are a sticky broadcast, so registering also delivers the current level
        // at once. A missing intent shows 0, and the raw EXTRA_LEVEL value is shown with a percent
        // sign.
        batteryReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                val level = intent?.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) ?: 0
                findViewById<TextView>(R.id.tvBatteryValue).text = level.toString() + " %"
            }
        }
        registerReceiver(batteryReceiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))

        // The nav host must exist in activity_main, or the !! throws. Every destination change is
        // routed to onNavDestinationChanged, which restyles the bars.
        val navHostFragment = supportFragmentManager.findFragmentById(R.id.navHostFragment)
        navHostFragment!!.findNavController().addOnDestinationChangedListener { controller, destination, arguments ->
            onNavDestinationChanged(controller, destination, arguments)
        }

        // Lets other screens ask for navigation with arguments. The event code is used directly as
        // a destination id for navigateToFragment.
        EventBus.instance.observe(BundleEvent::class.java)
            .observe(this, object : Observer<BundleEvent> {
                override fun onChanged(event: BundleEvent) {
                    navigateToFragment(event.code, event.bundle)
                }
            })
        EventBus.instance.observe(DefaultTabEvent::class.java)
            .observe(this, object : Observer<DefaultTabEvent> {
                override fun onChanged(event: DefaultTabEvent) {
                    navigateToDefaultTab()
                }
            })
        // Loading completion first unlocks tab rearranging through tabsEnabled, then onLoadingDone
        // connects and fills the header. This order matters, because a visibleState change that
        // arrives later is no longer ignored.
        EventBus.instance.observe(LoadingDoneEvent::class.java)
            .observe(this, object : Observer<LoadingDoneEvent> {
                override fun onChanged(event: LoadingDoneEvent) {
                    tabsEnabled = true
                    onLoadingDone()
                }
            })
        // Carries the box's answer to the rotate button, which sends code 126. Only this reply
        // starts the wheel; the button itself does not.
        EventBus.instance.observe(Command126Event::class.java)
            .observe(this, object : Observer<Command126Event> {
                override fun onChanged(event: Command126Event) {
                    onGameStart(event.body)
                }
            })
        // A config change re-applies the streaming tabs, the song tabs, the record button and the
        // Wi-Fi label from App.instance.appConfig.
        EventBus.instance.observe(ConfigUpdatedEvent::class.java)
            .observe(this, object : Observer<ConfigUpdatedEvent> {
                override fun onChanged(event: ConfigUpdatedEvent) {
                    refreshState()
                }
            })
        EventBus.instance.observe(Command20Event::class.java)
            .observe(this, object : Observer<Command20Event> {
                override fun onChanged(event: Command20Event) {
                    checkAdminPass(event.body)
                }
            })
        // The toast is posted through runOnUiThread, so it shows even when the event is delivered
        // off the main thread.
        EventBus.instance.observe(MessageHolder::class.java)
            .observe(this, object : Observer<MessageHolder> {
                override fun onChanged(event: MessageHolder) {
                    runOnUiThread {
                        Toast.makeText(this@MainActivity, event.message, Toast.LENGTH_LONG).show()
                    }
                }
            })

        // The language is applied to both this activity and the application context, so strings
        // fetched later through either one use it. The flag tells onLanguageChanged whether to
        // reopen the admin language page.
        EventBus.instance.observe(LanguageFlag::class.java)
            .observe(this, object : Observer<LanguageFlag> {
                override fun onChanged(event: LanguageFlag) {
                    Log.d("SMCLog", "----- LanguageChanged: " + event.language)
                    LocaleHelper.setAppLanguage(
                        this@MainActivity,
                        event.language
                    )
                    LocaleHelper.setAppLanguage(
                        App.instance,
                        event.language
                    )
                    onLanguageChanged(event.flag)
                }
            })

        // Toggles the four song tabs directly and is not gated by tabsEnabled, unlike the
        // visibleState observer.
        EventBus.instance.observe(FlagHolder::class.java)
            .observe(this, object : Observer<FlagHolder> {
                override fun onChanged(event: FlagHolder) {
                    setSongTabsVisible(event.flag)
                }
            })

        // connectedState drives the connection badge. Both handlers skip their work while the
        // loading screen is the current destination.
        App.instance.connectedState.observe(this, object : Observer<Boolean> {
            override fun onChanged(connected: Boolean) {
                if (connected) onBoxConnected() else onBoxDisconnected()
            }
        })
        // Writes the IP address into the Wi-Fi label, while refreshState writes the configured
        // Wi-Fi name into the same view, so whichever runs last is shown.
        App.instance.ipAddress.observe(this, object : Observer<String> {
            override fun onChanged(ip: String?) {

                findViewById<TextView>(R.id.tvWifiName).text = ip
            }
        })
        // The footer shows the queue length and names the first item as the next song. For
        // example, a list of three items shows "3" plus the first item's artist and title; an
        // empty list shows "0" and blanks the next-song text.
        App.instance.mediaListLive.observe(this, object : Observer<List<MediaInfo>> {
            override fun onChanged(medias: List<MediaInfo>) {
                runOnUiThread {

                    findViewById<TextView>(R.id.tvCountSelectedSongs).text = medias.size.toString()
                    findViewById<TextView>(R.id.tvFooterNextSong).text =
                        if (medias.isNotEmpty()) getString(R.string.next_song_x, MediaUtils.buildArtistTitle(
                            medias[0].name, medias[0].singer
                        )) else ""

                }
            }
        })
        // playState 1 leaves the play/pause button unselected and labelled pause, and any other
        // value selects it and labels it play. vocal follows the same pattern, with 1 giving the
        // singer label and anything else the vocal label.
        App.instance.footerInfoLive.observe(this, object : Observer<FooterInfo> {
            override fun onChanged(playingInfo: FooterInfo) {
                runOnUiThread {

                    if (playingInfo.playState == 1) {
                        findViewById<ToggleImageButton>(R.id.iBtnPlayPause).isSelected = false
                        findViewById<ToggleImageButton>(R.id.iBtnPlayPause).text = getString(R.string.pause)
                    } else {
                        findViewById<ToggleImageButton>(R.id.iBtnPlayPause).isSelected = true
                        findViewById<ToggleImageButton>(R.id.iBtnPlayPause).text = getString(R.string.play)
                    }


                    findViewById<TextView>(R.id.tvFooterVolumeValue).text =
                        playingInfo.volume.toString()

                    if (playingInfo.vocal == 1) {
                        findViewById<ToggleImageButton>(R.id.iBtnVocalSinger).isSelected = false
                        findViewById<ToggleImageButton>(R.id.iBtnVocalSinger).text = getString(R.string.singer)
                    } else {
                        findViewById<ToggleImageButton>(R.id.iBtnVocalSinger).isSelected = true
                        findViewById<ToggleImageButton>(R.id.iBtnVocalSinger).text = getString(R.string.vocal)
                    }

                    // A null media item or an empty name falls back to the please-select-song
                    // prompt rather than showing a blank marquee.
                    if (playingInfo.mediaInfo != null && playingInfo.mediaInfo.name.isNotEmpty()) {
                        findViewById<MarqueeTextView>(R.id.tvFooterCurrentSong).text =
                            MediaUtils.buildArtistTitle(
                                playingInfo.mediaInfo.name, playingInfo.mediaInfo.singer
                            )
                    } else {
                        findViewById<MarqueeTextView>(R.id.tvFooterCurrentSong).text = getString(R.string.please_select_song)
                    }
                }
            }
        })

        // Ignored until loading is done. The four song tabs follow visible, but the game tab is
        // set visible in both cases.
        App.instance.visibleState.observe(this, object : Observer<Boolean> {
            override fun onChanged(visible: Boolean) {
                if (!tabsEnabled) return
                val visibleState = if (visible) View.VISIBLE else View.GONE
                findViewById<RelativeLayout>(R.id.rlTabNewSongs).visibility = visibleState
                findViewById<RelativeLayout>(R.id.rlTabSingers).visibility = visibleState
                findViewById<RelativeLayout>(R.id.rlTabCategories).visibility = visibleState
                findViewById<RelativeLayout>(R.id.rlTabLanguages).visibility = visibleState

                findViewById<RelativeLayout>(R.id.rlTabGame).visibility = View.VISIBLE

                // Picks the first enabled streaming source in the order YouTube, SoundCloud,
                // MixCloud. If none is enabled it goes to new songs when visible, else to the
                // empty screen. Unlike navigateToDefaultTab, there is no game fallback here.
                if (App.instance.appConfig.isYoutubeEnabled) navigateToFragment(R.id.youtubeFragment, null)
                else if (App.instance.appConfig.isSoundCloudEnabled) navigateToFragment(R.id.soundCloudFragment, null)
                else if (App.instance.appConfig.isMixCloudEnabled) navigateToFragment(R.id.mixCloudFragment, null)
                else if (visible) navigateToFragment(R.id.newSongsFragment, null)
                else navigateToFragment(R.id.emptyFragment, null)
            }
        })

        // Record-state replies are JSON arrays of three: action, current recording flag and
        // message. For example, [2, 0, "x"] clears the recording state and toasts "x", while [1,
        // 1, ""] marks recording and shows no toast. Arrays of another size change nothing.
        EventBus.instance.observe(Command129Event::class.java)
            .observe(this, object : Observer<Command129Event> {
                override fun onChanged(event: Command129Event) {
                    Log.d("SMCLog", "----- record state " + event.body)
                    runOnUiThread {
                        val socketObject = JsonParser().parse(event.body)
                        val recordState = socketObject.asJsonArray
                        if (recordState.size() == 3) {
                            val action = recordState[0].asInt
                            val curRecord = recordState[1].asInt
                            val message = recordState[2].asString
                            // Only 1 counts as recording; any other value resets the button, the
                            // flag and the label together.
                            if (curRecord == 1) {
                                findViewById<Button>(R.id.iBtnRecord).isSelected = true
                                recording = true
                                findViewById<Button>(R.id.iBtnRecord).text = getString(R.string.record_cancel)
                            } else {
                                findViewById<Button>(R.id.iBtnRecord).isSelected = false
                                recording = false
                                findViewById<Button>(R.id.iBtnRecord).text = getString(R.string.record)
                            }

                            // The message is shown only when action is 2 and recording has
                            // stopped; every other combination just updates the button.
                            if (action == 2 && curRecord == 0) {
                                Toast.makeText(this@MainActivity, message, Toast.LENGTH_LONG).show()
                            }
                        }
                    }
                }
            })

        // Each view registered below needs a branch in onClick. An id with no branch falls through
        // the when and does nothing.
        findViewById<LinearLayout>(R.id.llTabYoutube).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.llTabSC).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.llTabMC).setOnClickListener(this)

        findViewById<RelativeLayout>(R.id.rlTabNewSongs).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rlTabSingers).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rlTabCategories).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rlTabLanguages).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rlTabGame).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rlTabSelected).setOnClickListener(this)
        findViewById<Button>(R.id.iBtnNext).setOnClickListener(this)
        findViewById<ToggleImageButton>(R.id.iBtnPlayPause).setOnClickListener(this)
        findViewById<Button>(R.id.iBtnVolumeUp).setOnClickListener(this)
        findViewById<Button>(R.id.iBtnVolumeDown).setOnClickListener(this)
        findViewById<Button>(R.id.iBtnReplay).setOnClickListener(this)
        findViewById<ToggleImageButton>(R.id.iBtnVocalSinger).setOnClickListener(this)
        findViewById<Button>(R.id.iBtnMenu).setOnClickListener(this)
        findViewById<ConstraintLayout>(R.id.ctlConnection).setOnClickListener(this)
        findViewById<Button>(R.id.iBtnRecord).setOnClickListener(this)

        findViewById<RelativeLayout>(R.id.rlPopupMenu).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.llMenuUsbSongs).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.llMenuInfo).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.llSetting).setOnClickListener(this)
        findViewById<Button>(R.id.btnFinish).setOnClickListener(this)

        findViewById<Button>(R.id.btnGameRotate).setOnClickListener(this)

        findViewById<LinearLayout>(R.id.llRecordFiles).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.llFavSong).setOnClickListener(this)
    }

    /**
     * Reads appConfig afresh on each call, so after a ConfigUpdatedEvent the bars reflect the new
     * values, not those at startup.
     */
    private fun refreshState() {
        updateTabVisibility()
        setSongTabsVisible(App.instance.appConfig.isHddSongsEnabled)
        findViewById<Button>(R.id.iBtnRecord).visibility =
            if (App.instance.appConfig.isRecordEnabled) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.tvWifiName).text = App.instance.appConfig.wifiName
    }

    /**
     * Tabs and menu entries navigate, and footer buttons queue numeric commands with an empty
     * payload. A null view id matches no branch, and each ?. enqueue does nothing when
     * remoteClient is null.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.llTabYoutube -> navigateToFragment(R.id.youtubeFragment, null)
            R.id.llTabSC -> navigateToFragment(R.id.soundCloudFragment, null)
            R.id.llTabMC -> navigateToFragment(R.id.mixCloudFragment, null)
            R.id.rlTabNewSongs -> navigateToFragment(R.id.newSongsFragment, null)
            R.id.rlTabSingers -> navigateToFragment(R.id.singersFragment, null)
            R.id.rlTabSelected -> navigateToFragment(R.id.selectedSongsFragment, null)
            R.id.rlTabCategories -> navigateToFragment(R.id.categoriesFragment, null)
            R.id.rlTabLanguages -> navigateToFragment(R.id.languageFragment, null)
            R.id.rlTabGame -> navigateToFragment(R.id.gameFragment, null)
            R.id.iBtnNext -> confirmNext()
            R.id.iBtnReplay -> App.instance.remoteClient?.enqueue(2, 0, "")
            R.id.iBtnPlayPause -> App.instance.remoteClient?.enqueue(1, 0, "")
            R.id.iBtnVocalSinger -> App.instance.remoteClient?.enqueue(10, 0, "")
            R.id.iBtnVolumeUp -> increaseVolume()
            R.id.iBtnVolumeDown -> decreaseVolume()
            // Toggles the popup menu: a visible menu becomes gone, and anything else becomes
            // visible.
            R.id.iBtnMenu -> {
                findViewById<View>(R.id.layoutPopupMenu).visibility = if (findViewById<View>(R.id.layoutPopupMenu).visibility == View.VISIBLE) View.GONE else View.VISIBLE
            }
            R.id.ctlConnection -> handleConnectTap()
            R.id.rlPopupMenu -> findViewById<View>(R.id.layoutPopupMenu).visibility = View.GONE
            R.id.llMenuUsbSongs -> navigateToFragment(R.id.usbFragment, null)
            R.id.llMenuInfo -> showInfoDialog()
            // Opens the password dialog and closes the popup menu in the same tap.
            R.id.llSetting -> {
                showAdminPassword()
                findViewById<View>(R.id.layoutPopupMenu).visibility = View.GONE
            }
            // Closes the update overlay and stops the updater, which is the same pair of steps
            // that back performs while the overlay is showing.
            R.id.btnFinish -> {
                findViewById<View>(R.id.layoutUpdateSoftware).visibility = View.GONE
                softwareUpdater.cancel()
            }
            R.id.btnGameRotate -> {
                // Reads connectedState with !!, so it must already hold a value. When connected,
                // the previous result panel is hidden and code 126 is sent; the spin starts only
                // when the reply arrives as a Command126Event.
                if (App.instance.connectedState.value!!) {
                    findViewById<LinearLayout>(R.id.llResult).visibility = View.INVISIBLE
                    App.instance.remoteClient?.enqueue(126, 0, "")
                } else {
                    Toast.makeText(this, R.string.not_connect_to_kara_box_yet, Toast.LENGTH_SHORT).show()
                }
            }
            // The recording flag, set from record-state replies, chooses which confirmation
            // appears.
            R.id.iBtnRecord -> {
                if (recording) confirmCancelRecording()
                else confirmStartRecording()
            }
            R.id.llRecordFiles -> navigateToFragment(R.id.recordFilesFragment, null)
            // A null or blank session token asks for a phone number first; otherwise the
            // favourites screen opens directly.
            R.id.llFavSong -> {
                if (App.instance.getSessionToken().isNullOrBlank()) {
                    showMobileDialog()
                } else {
                    navigateToFragment(R.id.favSongFragment, null)
                }
            }
        }
    }

    /**
     * The number pad input type limits the keyboard to digits. The confirm handler runs on the
     * main dispatcher because it touches views, toasts and the dialog.
     */
    private fun showMobileDialog() {
        val mbDialog = InputDialog()
        mbDialog.message = getString(R.string.enter_phone)
        mbDialog.inputType = InputType.TYPE_CLASS_NUMBER
        mbDialog.listener = object : InputDialog.InputListener {
            override fun onInputConfirmed(text: String) {
                GlobalScope.launch(Dispatchers.Main) {
                    // An empty entry keeps the dialog open and shows a toast. A non-empty entry is
                    // stored as the session token before navigating, so the favourites screen can
                    // read it, and only then is the dialog dismissed.
                    if (text.isEmpty()) {
                        Toast.makeText(this@MainActivity, getString(R.string.please_enter_your_phone), Toast.LENGTH_SHORT).show()
                    } else {
                        App.instance.setSessionTokenValue(text)
                        navigateToFragment(R.id.favSongFragment, null)
                        mbDialog.dismiss()
                    }
                }
            }
        }
        mbDialog.show(supportFragmentManager)
    }

    /**
     * Sets the four song tabs to the same visibility. Any failure while looking them up is logged
     * instead of thrown.
     */
    private fun setSongTabsVisible(visible: Boolean) {
        try {
            findViewById<RelativeLayout>(R.id.rlTabNewSongs)!!.visibility = if (visible) View.VISIBLE else View.GONE
            findViewById<RelativeLayout>(R.id.rlTabSingers)!!.visibility = if (visible) View.VISIBLE else View.GONE
            findViewById<RelativeLayout>(R.id.rlTabCategories)!!.visibility = if (visible) View.VISIBLE else View.GONE
            findViewById<RelativeLayout>(R.id.rlTabLanguages)!!.visibility = if (visible) View.VISIBLE else View.GONE
        } catch (e: Exception) {
            Log.e(logTag, "----- onEnableHddSongs error: ", e)
        }
    }

    /**
     * Keeping one instance means adminDialog always points at the dialog that checkAdminPass
     * dismisses.
     */
    private fun showAdminPassword() {
        if (adminDialog == null) {
            adminDialog = AdminPasswordDialog()
        }
        adminDialog?.show(supportFragmentManager, AdminPasswordListener())
    }

    /**
     * Each confirmation builds a new ConfirmDialog, and the listener passed in decides what
     * happens on confirm; confirmStartRecording and confirmNext follow the same steps.
     */
    private fun confirmCancelRecording() {
        val confirmDialog = ConfirmDialog()
        confirmDialog.message = getString(R.string.confirm_cancel_recording)
        confirmDialog.listener = StopRecordingDialogListener()
        confirmDialog.show(supportFragmentManager)
    }

    private fun confirmStartRecording() {
        val confirmDialog = ConfirmDialog()
        confirmDialog.message = getString(R.string.confirm_start_recording)
        confirmDialog.listener = StartRecordingDialogListener()
        confirmDialog.show(supportFragmentManager)
    }

    private fun confirmNext() {
        val confirmDialog = ConfirmDialog()
        confirmDialog.message = getString(R.string.confirm_next)
        confirmDialog.listener = NextSongDialogListener()
        confirmDialog.show(supportFragmentManager)
    }

    /**
     * Closes the popup first, then puts the version name into the info text. If the package lookup
     * fails, the stack trace is printed and "1.0" is shown instead.
     */
    private fun showInfoDialog() {
        findViewById<View>(R.id.layoutPopupMenu).visibility = View.GONE
        val versionName: String = try {
            applicationContext.packageManager.getPackageInfo(applicationContext.packageName, 0).versionName
        } catch (ex: Exception) {
            ex.printStackTrace()
            "1.0"
        }

        val messageInfo = getString(R.string.info_content, versionName)
        val noticeDialog = NoticeDialog()
        noticeDialog.message = messageInfo
        noticeDialog.listener = CancelDialogListener()
        noticeDialog.showConfirm(supportFragmentManager)
    }

    /**
     * Builds two lines: the box host, then this device's Wi-Fi IP. It is reached only by tapping
     * the connection area while connected.
     */
    private fun showIpInfo() {
        val messageIpInfo = getString(R.string.ip_box, BoxAddress.host) + "\n" +
                getString(R.string.ip_tablet, App.instance.networkInfo.getWifiIpAddress(this))
        val noticeDialog = NoticeDialog()
        noticeDialog.message = messageIpInfo
        noticeDialog.listener = DismissDialogListener()
        noticeDialog.showConfirm(supportFragmentManager)
    }

    /**
     * Starts the connection, then shows connected or connecting from the current state. It hides
     * the YouTube tab when disabled and queues code 129 with payload [1].
     */
    private fun onLoadingDone() {
        App.instance.connect()
        findViewById<TextView>(R.id.tvWifiName).text = App.instance.ipAddress.value
        if (App.instance.connectedState.value == true) {
            showConnected()
        } else {
            showConnecting()
        }
        // Only hides the tab here; updateTabVisibility, reached through refreshState, is what can
        // show it again.
        if (!App.instance.appConfig.isYoutubeEnabled) {
            findViewById<LinearLayout>(R.id.llTabYoutube).visibility = View.GONE
        }
        App.instance.remoteClient?.enqueue(129, 0, "[1]")
    }

    /**
     * Also stops the spinning icon and hides the disconnected banner left by an earlier drop.
     */
    private fun showConnected() {
        findViewById<ImageView>(R.id.imvIconConnect).setImageResource(R.drawable.icon_wifi_on)
        findViewById<TextView>(R.id.tvConnect).text = getString(R.string.connected)
        stopConnectAnimation()
        hideConnectNotification()
    }

    /**
     * The visible part runs on the UI thread. A separate plain thread waits 10 seconds and
     * switches to the disconnected look only if connectedState is then exactly false. A null state
     * leaves the connecting look in place, and each call starts its own waiting thread.
     */
    private fun showConnecting() {
        runOnUiThread {
            findViewById<ImageView>(R.id.imvIconConnect).setImageResource(R.drawable.icon_wifi_loading)
            findViewById<TextView>(R.id.tvConnect).text = getString(R.string.connecting)
            startConnectAnimation()
            hideConnectNotification()
        }
        // still not connected after the wait: show the disconnected state
        thread {
            try {
                Thread.sleep(TimeUnit.SECONDS.toMillis(10))
                if (App.instance.connectedState.value == false) {
                    showDisconnected()
                }
            } catch (e: Exception) {
                // ignore
            }
        }
    }

    /**
     * Besides the badge and banner, it resets the record button, its label and the recording flag.
     */
    private fun showDisconnected(){
        runOnUiThread {
            findViewById<ImageView>(R.id.imvIconConnect).setImageResource(R.drawable.icon_wifi_off)
            findViewById<TextView>(R.id.tvConnect).text = getString(R.string.disconnected)
            findViewById<Button>(R.id.iBtnRecord).isSelected = false
            recording = false
            findViewById<Button>(R.id.iBtnRecord).text = getString(R.string.record)
            stopConnectAnimation()
            showConnectNotification()
        }
    }

    /**
     * A false or null state opens the Wi-Fi picker; only a true state shows the address dialog.
     */
    private fun handleConnectTap() {
        if (App.instance.connectedState.value != true) {
            openWifiPicker()
        } else {
            showIpInfo()
        }
    }

    /**
     * Turns the icon one full circle every 1000 ms about its centre at constant speed, repeating
     * until stopConnectAnimation clears it.
     */
    private fun startConnectAnimation() {
        val rotate = RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF,
            0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        rotate.duration = 1000
        rotate.interpolator = LinearInterpolator()
        rotate.repeatMode = Animation.INFINITE
        rotate.repeatCount = Animation.INFINITE
        findViewById<ImageView>(R.id.imvIconConnect).startAnimation(rotate)
    }

    private fun stopConnectAnimation() {
        findViewById<ImageView>(R.id.imvIconConnect)!!.clearAnimation()
    }

    /**
     * The banner is made visible before its bounce starts. hideConnectNotification clears the
     * animation before hiding it, so a hidden banner is not left animating.
     */
    private fun showConnectNotification() {
        findViewById<RelativeLayout>(R.id.rlNotificationConnect).visibility = View.VISIBLE
        val anim = AnimationUtils.loadAnimation(applicationContext, R.anim.bounce)
        findViewById<RelativeLayout>(R.id.rlNotificationConnect).startAnimation(anim)
    }

    private fun hideConnectNotification() {
        findViewById<RelativeLayout>(R.id.rlNotificationConnect).clearAnimation()
        findViewById<RelativeLayout>(R.id.rlNotificationConnect).visibility = View.GONE
    }

    /**
     * Uses the same priority as the visibleState observer, but when song tabs are not visible it
     * falls back to the game instead of the empty screen.
     */
    private fun navigateToDefaultTab() {
        when {
            App.instance.appConfig.isYoutubeEnabled -> navigateToFragment(R.id.youtubeFragment, null)
            App.instance.appConfig.isSoundCloudEnabled -> navigateToFragment(R.id.soundCloudFragment, null)
            App.instance.appConfig.isMixCloudEnabled -> navigateToFragment(R.id.mixCloudFragment, null)
            App.instance.visibleState.value == true -> navigateToFragment(R.id.newSongsFragment, null)
            else -> navigateToFragment(R.id.gameFragment, null)
        }
    }

    /**
     * Does nothing while the loading screen is current. Otherwise it shows connected, sends the
     * app version and queues codes 115, 13, 14, 105 and 18 in that order.
     */
    private fun onBoxConnected() {
        val navHostFragment = supportFragmentManager.findFragmentById(R.id.navHostFragment)
        val navController = navHostFragment!!.findNavController()
        val destination = navController.currentDestination

        if (destination == null || destination.id != R.id.loadingFragment) {
            showConnected()
            sendAppVersion()
            App.instance.remoteClient?.enqueue(115, 0, "")
            App.instance.remoteClient?.enqueue(13, 0, "")
            App.instance.remoteClient?.enqueue(14, 0, "")
            App.instance.remoteClient?.enqueue(105, 0, "")
            App.instance.remoteClient?.enqueue(18, 0, "")
        }
    }

    /**
     * Uses the same loading-screen guard as onBoxConnected. Otherwise it returns to the connecting
     * look, which starts another 10 second check.
     */
    private fun onBoxDisconnected() {
        val navHostFragment = supportFragmentManager.findFragmentById(R.id.navHostFragment)
        val navController = navHostFragment!!.findNavController()
        val destination = navController.currentDestination

        if (destination == null || destination.id != R.id.loadingFragment) {
            showConnecting()
        }
    }

    /**
     * Puts every tab back to unselected, grey text and normal weight. The destination handlers
     * then highlight exactly one tab, or none for the USB screen.
     */
    private fun resetTabSelection() {
        findViewById<LinearLayout>(R.id.llTabYoutube).isSelected = false
        findViewById<LinearLayout>(R.id.llTabSC).isSelected = false
        findViewById<LinearLayout>(R.id.llTabMC).isSelected = false
        findViewById<RelativeLayout>(R.id.rlTabNewSongs).isSelected = false
        findViewById<RelativeLayout>(R.id.rlTabSingers).isSelected = false
        findViewById<RelativeLayout>(R.id.rlTabCategories).isSelected = false
        findViewById<RelativeLayout>(R.id.rlTabLanguages).isSelected = false
        findViewById<RelativeLayout>(R.id.rlTabGame).isSelected = false
        findViewById<RelativeLayout>(R.id.rlTabSelected).isSelected = false

        findViewById<ImageButton>(R.id.imbIconYoutube).isSelected = false
        findViewById<ImageButton>(R.id.imbIconSC).isSelected = false
        findViewById<ImageButton>(R.id.imbIconMC).isSelected = false

        findViewById<TextView>(R.id.tvTabYoutube).setTextColor(Color.parseColor("#b5b5b5"))
        findViewById<TextView>(R.id.tvTabYoutube).setTypeface(null, Typeface.NORMAL)
        findViewById<TextView>(R.id.tvTabSC).setTextColor(Color.parseColor("#b5b5b5"))
        findViewById<TextView>(R.id.tvTabSC).setTypeface(null, Typeface.NORMAL)
        findViewById<TextView>(R.id.tvTabMC).setTextColor(Color.parseColor("#b5b5b5"))
        findViewById<TextView>(R.id.tvTabMC).setTypeface(null, Typeface.NORMAL)
        findViewById<TextView>(R.id.tvTabNewSongs).setTextColor(Color.parseColor("#b5b5b5"))
        findViewById<TextView>(R.id.tvTabNewSongs).setTypeface(null, Typeface.NORMAL)
        findViewById<TextView>(R.id.tvTabSingers).setTextColor(Color.parseColor("#b5b5b5"))
        findViewById<TextView>(R.id.tvTabSingers).setTypeface(null, Typeface.NORMAL)
        findViewById<TextView>(R.id.tvTabCategories).setTextColor(Color.parseColor("#b5b5b5"))
        findViewById<TextView>(R.id.tvTabCategories).setTypeface(null, Typeface.NORMAL)
        findViewById<TextView>(R.id.tvTabLanguages).setTextColor(Color.parseColor("#b5b5b5"))
        findViewById<TextView>(R.id.tvTabLanguages).setTypeface(null, Typeface.NORMAL)
        findViewById<TextView>(R.id.tvTabGame).setTextColor(Color.parseColor("#b5b5b5"))
        findViewById<TextView>(R.id.tvTabGame).setTypeface(null, Typeface.NORMAL)
        findViewById<TextView>(R.id.tvTabSelected).setTextColor(Color.parseColor("#b5b5b5"))
        findViewById<TextView>(R.id.tvTabSelected).setTypeface(null, Typeface.NORMAL)
    }

    /**
     * Relabels the tab bar, footer and menu in the new language. Play/pause and vocal labels are
     * re-derived from the last footer info with the same rules as its observer, and are left
     * unchanged when no footer info has arrived yet.
     */
    private fun onLanguageChanged(openAdmin: Boolean) {
        findViewById<TextView>(R.id.tvTabNewSongs).text = getString2(R.string.tab_new_songs)
        findViewById<TextView>(R.id.tvTabSingers).text = getString2(R.string.tab_singers)
        findViewById<TextView>(R.id.tvTabCategories).text = getString2(R.string.tab_categories)
        findViewById<TextView>(R.id.tvTabGame).text = getString2(R.string.tab_game)
        findViewById<TextView>(R.id.tvTabSelected).text = getString2(R.string.tab_selected)
        if (App.instance.connectedState.value == true) {
            findViewById<TextView>(R.id.tvConnect).text = getString2(R.string.connected)
        } else {
            findViewById<TextView>(R.id.tvConnect).text = getString2(R.string.disconnected)
        }
        findViewById<Button>(R.id.iBtnNext).text = getString2(R.string.next)
        findViewById<Button>(R.id.iBtnReplay).text = getString2(R.string.replay)
        val playingInfo = App.instance.footerInfoLive.value
        if (playingInfo != null) {
            if (playingInfo.playState == 1) {
                findViewById<ToggleImageButton>(R.id.iBtnPlayPause).isSelected = false
                findViewById<ToggleImageButton>(R.id.iBtnPlayPause).text = getString(R.string.pause)
            } else {
                findViewById<ToggleImageButton>(R.id.iBtnPlayPause).isSelected = true
                findViewById<ToggleImageButton>(R.id.iBtnPlayPause).text = getString(R.string.play)
            }
            if (playingInfo.vocal == 1) {
                findViewById<ToggleImageButton>(R.id.iBtnVocalSinger).isSelected = false
                findViewById<ToggleImageButton>(R.id.iBtnVocalSinger).text = getString(R.string.singer)
            } else {
                findViewById<ToggleImageButton>(R.id.iBtnVocalSinger).isSelected = true
                findViewById<ToggleImageButton>(R.id.iBtnVocalSinger).text = getString(R.string.vocal)
            }
        }
        findViewById<TextView>(R.id.tvLabelVolume).text = getString2(R.string.volume)
        findViewById<TextView>(R.id.tvTabNewSongs).text = getString2(R.string.tab_new_songs)
        findViewById<TextView>(R.id.tvTabSingers).text = getString2(R.string.tab_singers)
        findViewById<TextView>(R.id.tvTabCategories).text = getString2(R.string.tab_categories)
        findViewById<TextView>(R.id.tvTabLanguages).text = getString2(R.string.tab_languages)
        findViewById<TextView>(R.id.tvTabSelected).text = getString2(R.string.tab_selected)
        findViewById<Button>(R.id.iBtnVolumeDown).text = getString2(R.string.down)
        findViewById<Button>(R.id.iBtnVolumeUp).text = getString2(R.string.up)
        findViewById<Button>(R.id.iBtnRecord).text = getString2(R.string.record)
        findViewById<TextView>(R.id.tvMenuUsbSongs).text = getString2(R.string.usb_songs)
        findViewById<TextView>(R.id.tvMenuSetting).text = getString2(R.string.setting)
        findViewById<TextView>(R.id.tvMenuInfo).text = getString2(R.string.info)
        findViewById<TextView>(R.id.tvMenuRecordFiles).text = getString2(R.string.record_files)
        findViewById<TextView>(R.id.tvMenuFavSongs).text = getString2(R.string.fav_song)
        // popBackStack with inclusive true removes the admin screen first. Without that,
        // navigateToFragment would return early because the admin screen is already current, and
        // the language destination argument would never reach a new instance.
        if (openAdmin) {
            // reopen the admin screen on its language page
            val navHostFragment = supportFragmentManager.findFragmentById(R.id.navHostFragment)
            navHostFragment!!.findNavController().popBackStack(R.id.adminFragment, true)
            val bundle = Bundle()
            bundle.putString("destination", "language")
            navigateToFragment(R.id.adminFragment, bundle)
        }
    }

    /**
     * Every destination change hides the keyboard and the popup menu, then sets the bars. Admin,
     * diagnostic, loading and update screens hide both the tab bar and the footer; record files
     * and favourites hide only the tab bar; tab screens show both and highlight their tab.
     * Destinations not listed leave the bars as they were.
     */
    private fun onNavDestinationChanged(controller: NavController, destination: NavDestination, arguments: Bundle?) {
        hideKeyboard()
        findViewById<View>(R.id.layoutPopupMenu).visibility = View.GONE
        when (destination.id) {

            R.id.adminDiagnosticFragment, R.id.adminFragment, R.id.loadingFragment, R.id.updateBoxSoftwareFragment -> {
                findViewById<View>(R.id.layoutTabsBar).visibility = View.GONE
                findViewById<View>(R.id.layoutFooter).visibility = View.GONE
            }
            R.id.recordFilesFragment, R.id.favSongFragment -> {
                findViewById<View>(R.id.layoutTabsBar).visibility = View.GONE
            }
            // Detail lists such as songs by category keep their parent tab highlighted, so the tab
            // bar still shows where back leads.
            R.id.categoriesFragment, R.id.songsByCategoryFragment -> {
                findViewById<View>(R.id.layoutTabsBar).visibility = View.VISIBLE
                findViewById<View>(R.id.layoutFooter).visibility = View.VISIBLE
                resetTabSelection()
                findViewById<RelativeLayout>(R.id.rlTabCategories).isSelected = true
                findViewById<TextView>(R.id.tvTabCategories).setTextColor(Color.WHITE)
                findViewById<TextView>(R.id.tvTabCategories).setTypeface(findViewById<TextView>(R.id.tvTabCategories).typeface, Typeface.BOLD)
            }
            // The game is normally shown as an overlay by navigateToFragment, which does the same
            // highlighting; this branch covers a real navigation to the game destination.
            R.id.gameFragment -> {
                findViewById<View>(R.id.layoutTabsBar).visibility = View.VISIBLE
                findViewById<View>(R.id.layoutFooter).visibility = View.VISIBLE
                resetTabSelection()
                findViewById<RelativeLayout>(R.id.rlTabGame).isSelected = true
                findViewById<TextView>(R.id.tvTabGame).setTextColor(Color.WHITE)
                findViewById<TextView>(R.id.tvTabGame).setTypeface(findViewById<TextView>(R.id.tvTabLanguages).typeface, Typeface.BOLD)
            }
            R.id.languageFragment, R.id.songsByLanguageFragment -> {
                findViewById<View>(R.id.layoutTabsBar).visibility = View.VISIBLE
                findViewById<View>(R.id.layoutFooter).visibility = View.VISIBLE
                resetTabSelection()
                findViewById<RelativeLayout>(R.id.rlTabLanguages).isSelected = true
                findViewById<TextView>(R.id.tvTabLanguages).setTextColor(Color.WHITE)
                findViewById<TextView>(R.id.tvTabLanguages).setTypeface(findViewById<TextView>(R.id.tvTabLanguages).typeface, Typeface.BOLD)
            }
            R.id.newSongsFragment -> {
                findViewById<View>(R.id.layoutTabsBar).visibility = View.VISIBLE
                findViewById<View>(R.id.layoutFooter).visibility = View.VISIBLE
                resetTabSelection()
                findViewById<RelativeLayout>(R.id.rlTabNewSongs).isSelected = true
                findViewById<TextView>(R.id.tvTabNewSongs).setTextColor(Color.WHITE)
                findViewById<TextView>(R.id.tvTabNewSongs).setTypeface(findViewById<TextView>(R.id.tvTabNewSongs).typeface, Typeface.BOLD)
            }
            R.id.singersFragment -> {
                findViewById<View>(R.id.layoutTabsBar).visibility = View.VISIBLE
                findViewById<View>(R.id.layoutFooter).visibility = View.VISIBLE
                resetTabSelection()
                findViewById<RelativeLayout>(R.id.rlTabSingers).isSelected = true
                findViewById<TextView>(R.id.tvTabSingers).setTextColor(Color.WHITE)
                findViewById<TextView>(R.id.tvTabSingers).setTypeface(findViewById<TextView>(R.id.tvTabSingers).typeface, Typeface.BOLD)
            }
            R.id.selectedSongsFragment -> {
                findViewById<View>(R.id.layoutTabsBar).visibility = View.VISIBLE
                findViewById<View>(R.id.layoutFooter).visibility = View.VISIBLE
                resetTabSelection()
                findViewById<RelativeLayout>(R.id.rlTabSelected).isSelected = true
                findViewById<TextView>(R.id.tvTabSelected).setTextColor(Color.WHITE)
                findViewById<TextView>(R.id.tvTabSelected).setTypeface(findViewById<TextView>(R.id.tvTabSelected).typeface, Typeface.BOLD)
            }
            // The USB screen shows both bars but highlights no tab, because it is opened from the
            // popup menu.
            R.id.usbFragment -> {
                findViewById<View>(R.id.layoutTabsBar).visibility = View.VISIBLE
                findViewById<View>(R.id.layoutFooter).visibility = View.VISIBLE
                resetTabSelection()
            }
            R.id.mixCloudFragment -> {
                findViewById<View>(R.id.layoutTabsBar).visibility = View.VISIBLE
                findViewById<View>(R.id.layoutFooter).visibility = View.VISIBLE
                resetTabSelection()
                findViewById<ImageButton>(R.id.imbIconMC).isSelected = true
                findViewById<LinearLayout>(R.id.llTabMC).isSelected = true
                findViewById<TextView>(R.id.tvTabMC).setTextColor(Color.WHITE)
                findViewById<TextView>(R.id.tvTabMC).setTypeface(findViewById<TextView>(R.id.tvTabMC).typeface, Typeface.BOLD)
            }
            R.id.soundCloudFragment -> {
                findViewById<View>(R.id.layoutTabsBar).visibility = View.VISIBLE
                findViewById<View>(R.id.layoutFooter).visibility = View.VISIBLE
                resetTabSelection()
                findViewById<ImageButton>(R.id.imbIconSC).isSelected = true
                findViewById<LinearLayout>(R.id.llTabSC).isSelected = true
                findViewById<TextView>(R.id.tvTabSC).setTextColor(Color.WHITE)
                findViewById<TextView>(R.id.tvTabSC).setTypeface(findViewById<TextView>(R.id.tvTabSC).typeface, Typeface.BOLD)
            }
            R.id.youtubeFragment -> {
                findViewById<View>(R.id.layoutTabsBar).visibility = View.VISIBLE
                findViewById<View>(R.id.layoutFooter).visibility = View.VISIBLE
                resetTabSelection()
                findViewById<ImageButton>(R.id.imbIconYoutube).isSelected = true
                findViewById<LinearLayout>(R.id.llTabYoutube).isSelected = true
                findViewById<TextView>(R.id.tvTabYoutube).setTextColor(Color.WHITE)
                findViewById<TextView>(R.id.tvTabYoutube).setTypeface(findViewById<TextView>(R.id.tvTabYoutube).typeface, Typeface.BOLD)
            }
        }
    }

    /**
     * Each streaming tab is shown exactly when its config flag is on and hidden otherwise.
     */
    private fun updateTabVisibility() {
        findViewById<LinearLayout>(R.id.llTabYoutube).visibility = if (App.instance.appConfig.isYoutubeEnabled) View.VISIBLE else View.GONE
        findViewById<LinearLayout>(R.id.llTabSC).visibility = if (App.instance.appConfig.isSoundCloudEnabled) View.VISIBLE else View.GONE
        findViewById<LinearLayout>(R.id.llTabMC).visibility = if (App.instance.appConfig.isMixCloudEnabled) View.VISIBLE else View.GONE
    }

    /**
     * Back on a detail list returns to its parent tab: singer songs go to singers, category songs
     * to categories, and language songs to languages. Any other destination is left as it is.
     */
    private fun navigateBack() {
        hideKeyboard()
        val navHostFragment = supportFragmentManager.findFragmentById(R.id.navHostFragment)
        val navController = navHostFragment!!.findNavController()
        val destination = navController.currentDestination
        when (destination?.id) {
            R.id.songsSingerFragment -> navigateToFragment(R.id.singersFragment, null)
            R.id.songsByCategoryFragment -> navigateToFragment(R.id.categoriesFragment, null)
            R.id.songsByLanguageFragment -> navigateToFragment(R.id.languageFragment, null)
        }
    }

    /**
     * Confirming finishes the activity, which leads into onDestroy and the process exit there.
     * Cancelling only closes the dialog.
     */
    private fun confirmExit() {
        val confirmDialog = ConfirmDialog()
        confirmDialog.message = getString(R.string.confirm_exit_app)
        confirmDialog.listener = object : DialogCallback {
            override fun onDialogCancelled(dialog: DialogFragment) {
                dialog.dismiss()
            }

            override fun onDialogConfirmed(dialog: DialogFragment) {
                finish()
            }
        }
        confirmDialog.show(supportFragmentManager)
    }

    /**
     * Handles back in this order: on the loading screen it asks to exit; an open update overlay is
     * closed and the updater cancelled; on a top-level tab it asks to exit; elsewhere navigateBack
     * handles it. The default back handling is never called from here.
     */
    override fun onBackPressed() {
        val navHostFragment = supportFragmentManager.findFragmentById(R.id.navHostFragment)
        val navController = navHostFragment!!.findNavController()
        val destination = navController.currentDestination
        if (destination != null && destination.id == R.id.loadingFragment) {
            confirmExit()
        } else {
            if (findViewById<View>(R.id.layoutUpdateSoftware).visibility == View.VISIBLE) {
                findViewById<View>(R.id.layoutUpdateSoftware).visibility = View.GONE
                softwareUpdater.cancel()
            } else {
                when (navController.currentDestination?.id) {
                    R.id.youtubeFragment, R.id.soundCloudFragment, R.id.mixCloudFragment, R.id.newSongsFragment,
                    R.id.singersFragment, R.id.categoriesFragment, R.id.languageFragment, R.id.selectedSongsFragment -> {
                        confirmExit()
                    }
                    else -> {
                        navigateBack()
                    }
                }
            }
        }
    }

    /**
     * All navigation funnels through here and runs on the UI thread, so observers receiving events
     * on other threads can call it. Any exception is logged, and the screen stays where it was.
     */
    @SuppressLint("RestrictedApi")
    private fun navigateToFragment(screenId: Int, screenBundle: Bundle?) {
        runOnUiThread {
            try {
                // The game is a layout over the current screen, not a destination. Showing it
                // sends 124 only on a change from hidden to visible, so repeated taps do not
                // resend it, and it highlights the game tab by hand.
                if (screenId == R.id.gameFragment) {
                    if (findViewById<View>(R.id.layoutGame).visibility != View.VISIBLE) App.instance.remoteClient?.enqueue(124, 0, "")
                    findViewById<View>(R.id.layoutGame).visibility = View.VISIBLE
                    findViewById<View>(R.id.layoutTabsBar).visibility = View.VISIBLE
                    findViewById<View>(R.id.layoutFooter).visibility = View.VISIBLE
                    resetTabSelection()
                    findViewById<RelativeLayout>(R.id.rlTabGame).isSelected = true
                    findViewById<TextView>(R.id.tvTabGame).setTextColor(Color.WHITE)
                    findViewById<TextView>(R.id.tvTabGame).setTypeface(findViewById<TextView>(R.id.tvTabLanguages).typeface, Typeface.BOLD)
                } else {
                    // With the game hidden, a request for the current destination is dropped. With
                    // the game open, the request goes through even for the same destination, so
                    // the overlay closes and that screen is created again.
                    if (findViewById<View>(R.id.layoutGame).visibility != View.VISIBLE) {
                        val navHostFragment = supportFragmentManager.findFragmentById(R.id.navHostFragment)
                        val navController = navHostFragment!!.findNavController()
                        val destination = navController.currentDestination
                        if (destination != null && destination.id == screenId) return@runOnUiThread
                    }
                    // Leaving the game hides the overlay and sends 125 before the new destination
                    // is shown.
                    if (findViewById<View>(R.id.layoutGame).visibility == View.VISIBLE) {
                        findViewById<View>(R.id.layoutGame).visibility = View.INVISIBLE
                        App.instance.remoteClient?.enqueue(125, 0, "")
                    }
                    val navHostFragment = supportFragmentManager.findFragmentById(R.id.navHostFragment)
                    val navController = navHostFragment!!.findNavController()
                    val destination = navController.currentDestination
                    // Popping the current destination inclusively before navigating replaces it
                    // instead of stacking it, so switching tabs does not grow the back stack.
                    if (destination != null) navController.popBackStack(destination.id, true)

                    if (screenBundle == null) navController.navigate(screenId)
                    else navController.navigate(screenId, screenBundle)
                }

            } catch (ex: Exception) {
                Log.e("SMCLog", "----- navFragment: " + ex.message)
                ex.printStackTrace()
            }
        }
    }

    /**
     * When App is ready, the layout, the observers and the loading screen come up in that order.
     * Otherwise this activity starts MainMobileActivity and finishes without inflating its layout
     * or registering anything.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (App.instance.isReady) {
            setContentView(R.layout.activity_main)
            registerObservers()
            navigateToFragment(R.id.loadingFragment, null)
        } else {
            startActivity(Intent(this, MainMobileActivity::class.java))
            finish()
        }
    }

    /**
     * The receiver is unregistered at most once, and errors from that are ignored.
     */
    override fun onDestroy() {
        try {
            if (batteryReceiver != null) {
                unregisterReceiver(batteryReceiver)
                batteryReceiver = null
            }
        } catch (e: Exception) {
            // ignore
        }
        // Only when App was ready is it released, with errors ignored so the exit still runs. The
        // process is then ended with exitProcess from a new thread, so closing this activity ends
        // the whole app.
        if (App.instance.isReady) {
            try {
                App.instance.release()
            } catch (ex: Exception) {
                // ignore
            }
            thread {
                exitProcess(0)
            }
        }
        super.onDestroy()
    }

    // ── Wheel / game helpers ─────────────────────────────────────────────────

    private fun startRotateWheel(startAngle: Float, speed: Int, deceleration: Int) {
        // Stops any spin still running before starting the new one.
        wheelJob?.cancel()
        Log.d(logTag, "----- startRotateWheel with socket")
        // Runs on Dispatchers.Default so the timing loop stays off the main thread, and every view
        // write is posted back with launch(Dispatchers.Main). Because it is in lifecycleScope, the
        // loop is cancelled when the activity is destroyed.
        wheelJob = lifecycleScope.launch(Dispatchers.Default) {
            var time = 0f
            // The wheel's speed, speed minus deceleration times t, reaches zero at t = speed /
            // deceleration. For example, speed 720 and deceleration 360 give 2 seconds.
            val stopTime = speed.toFloat() / deceleration

            launch(Dispatchers.Main) {
                findViewById<LinearLayout>(R.id.llResult).visibility = View.INVISIBLE
            }

            // Each step advances model time by a fixed 0.025 s no matter how late the 25 ms delay
            // wakes, so a 2 second spin takes about 80 steps.
            delay(25)
            while (true) {
                time += 0.025f
                // the wheel slows down evenly: start + speed * t - deceleration * t² / 2
                val currentAngle = startAngle + speed * time - (deceleration * 0.5 * time * time).toFloat()
                // Example: start 15, speed 720 and deceleration 360 at t = 2 give 15 + 1440 - 720
                // = 735, and 735 % 360 = 15.
                val curAngle: Float = currentAngle % 360
                // The first step with time at or past stopTime is the last one. It sets the final
                // rotation and shows the result in one main-thread block, so the result always
                // matches the angle the wheel rests at.
                if (!(time < stopTime)) {
                    launch(Dispatchers.Main) {
                        findViewById<ImageView>(R.id.imvWheel).rotation = curAngle
                        showResultForAngle(curAngle)
                    }
                    break
                }
                launch(Dispatchers.Main) {
                    findViewById<ImageView>(R.id.imvWheel).rotation = curAngle
                }
                delay(25)
            }
        }
    }

    /**
     * Parallel to gameIcons: entry i is the text shown with gameIcons[i]. Both lists hold twelve
     * entries, which the 30-degree slices in showResultForAngle depend on, so adding, removing or
     * reordering an entry means the same change in the other list.
     */
    private val gameActions = mutableListOf(
        "Bên phải uống",
        "Nam uống nữ vỗ tay",
        "Uống tuỳ ý",
        "Chào cờ và 1/2 ly",
        "Chỉ định 2 người uống",
        "Uống hội đồng",
        "Bên trái uống",
        "Nữ uống nam vỗ tay",
        "Giao bôi với bên phải",
        "Thoát nạn",
        "Uống 1 ly",
        "Cạn ly cùng chiến hữu"
    )

    /**
     * Must keep the same length and order as gameActions, because both lists are read with one
     * index.
     */
    private val gameIcons = listOf(
        R.drawable.game_ben_phai_uong,
        R.drawable.game_nam_uong_nu_vo_tay,
        R.drawable.game_uong_tuy_y,
        R.drawable.game_chao_co_va_1_2_ly,
        R.drawable.game_chi_dinh_2_nguoi_uong,
        R.drawable.game_uong_hoi_dong,
        R.drawable.game_ben_trai_uong,
        R.drawable.game_nu_uong_nam_vo_tay,
        R.drawable.game_giao_boi_voi_ben_phai,
        R.drawable.game_thoat_nan,
        R.drawable.game_uong_1_ly,
        R.drawable.game_can_ly_cung_chien_huu
    )

    /**
     * Splits the angle into 30-degree slices counted from 0, with the modulo keeping the index
     * within the list. For example, 95 gives floor(95 / 30) = 3, the fourth entry, and 359 gives
     * 11, the last. The text is upper-cased with the default locale, then shown with its icon in
     * the result panel.
     */
    private fun showResultForAngle(angle: Float) {
        // each of the 12 results covers 30 degrees of the wheel
        val index = (Math.floor((angle / 30).toDouble()).toFloat() % gameActions.size).toInt()
        val textResult = gameActions[index].uppercase(Locale.getDefault())
        val iconResult = gameIcons[index]
        findViewById<TextView>(R.id.tvResult).text = textResult
        findViewById<ImageView>(R.id.imvFaceResult).setImageResource(iconResult)
        findViewById<LinearLayout>(R.id.llResult).visibility = View.VISIBLE
    }
}
