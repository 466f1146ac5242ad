/*
 * Base activity that, during onCreate, passes the tablet resource flag to App and then calls the
 * init hook that subclasses override. It also offers helpers to show and hide the soft keyboard,
 * open the system Wi-Fi picker, and send the app version and volume commands through
 * App.instance.remoteClient. When remoteClient is null, these commands are silently skipped.
 */
package vn.garrifen.ktvremote

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import com.google.gson.JsonArray

open class BaseActivity : androidx.appcompat.app.AppCompatActivity() {

    /**
     * Moves the cursor to the end of any existing text so typing appends rather than inserts at
     * the start.
     */
    fun showKeyboard(edt: EditText) {
        edt.requestFocus()
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        imm?.showSoftInput(edt, InputMethodManager.SHOW_IMPLICIT)
        edt.setSelection(edt.text.length)
    }

    fun hideKeyboard() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // currentFocus is null when no view has focus, so a fresh View is used to avoid a null
        // dereference.
        imm.hideSoftInputFromWindow((currentFocus ?: View(this)).windowToken, 0)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // App is told the tablet flag before init runs, so subclass init code can rely on it.
        App.instance.setReady(resources.getBoolean(R.bool.isTablet))
        init()
    }

    open fun init() {

    }

    override fun onPause() {
        super.onPause()

    }

    override fun onResume() {
        super.onResume()

    }

    fun openWifiPicker() {
        // startActivity throws ActivityNotFoundException if no activity on the device handles this
        // action.
        val intent = Intent("android.net.wifi.PICK_WIFI_NETWORK")
        intent.putExtra("only_access_points", true)
        intent.putExtra("extra_prefs_show_button_bar", true)
        intent.putExtra("wifi_enable_next_on_connect", true)
        startActivity(intent)
    }

    /**
     * Sends a JSON array such as [12,"1.2",1,2]: version code, version name, then two constant
     * slots. Any failure, such as a package lookup error, is only printed.
     */
    fun sendAppVersion() {
        try {
            val pInfo = applicationContext.packageManager.getPackageInfo(applicationContext.packageName, 0)
            val versionCode: Int = pInfo.versionCode
            val versionName: String? = pInfo.versionName
            val builder = JsonArray()
            builder.add(versionCode)
            builder.add(versionName)
            builder.add(1)
            builder.add(2)
            App.instance.remoteClient?.enqueue(66, 0, builder.toString())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun decreaseVolume() {
        val currVolume = App.instance.footerInfoLive.value?.volume ?: 0
        // Steps down by 1 at or below 10, otherwise by volumeStep, and never goes below 0. With
        // step 5, 30 gives 25, 12 gives 7 and 8 gives 7. An unknown volume counts as 0 and stays
        // 0.
        var newValue = currVolume - (if (currVolume > 10) App.instance.appConfig.volumeStep else 1)
        if (newValue < 0) newValue = 0

        // Sends the new absolute level as text, not the change.
        App.instance.remoteClient?.enqueue(4, 0, newValue.toString())

    }

    fun increaseVolume() {
        val currVolume = App.instance.footerInfoLive.value?.volume ?: 0
        // Steps up by 1 below 10, otherwise by volumeStep, capped at 100. With step 5, 9 gives 10,
        // 10 gives 15 and 98 gives 100. At exactly 10, increase uses the step while decrease uses
        // 1.
        var newValue = currVolume + (if (currVolume < 10) 1 else App.instance.appConfig.volumeStep)
        if (newValue > 100) newValue = 100

        App.instance.remoteClient?.enqueue(4, 0, newValue.toString())
    }
}
