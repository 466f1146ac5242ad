/*
 * Holds process-wide state for the remote app: one socket client, the session token, the config
 * and the LiveData lists that screens observe. onCreate stores the instance for the static
 * accessors, builds the SocketManager on the shared job and sets up crash reporting. Config is
 * read from shared preferences by loadConfig, overlaid with incoming JSON by mergeConfig and saved
 * back, and applyConfig pushes the root URL, key and mac header into ApiClient. Media commands go
 * out through remoteClient.enqueue.
 */
package vn.garrifen.ktvremote

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.google.gson.JsonArray
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.acra.ACRA
import org.acra.config.CoreConfigurationBuilder
import org.acra.config.HttpSenderConfigurationBuilder
import org.acra.data.StringFormat
import org.acra.sender.HttpSender
import org.json.JSONObject
import vn.garrifen.ktvremote.api.ApiClient
import vn.garrifen.ktvremote.p.EventBus
import vn.garrifen.ktvremote.p.LanguageFlag
import vn.garrifen.ktvremote.model2.AppConfig
import vn.garrifen.ktvremote.model2.FooterInfo
import vn.garrifen.ktvremote.model2.MediaInfo
import vn.garrifen.ktvremote.network.NetworkHelper
import vn.garrifen.ktvremote.socket.SocketManager
import vn.garrifen.ktvremote.util.DebugLog
import vn.garrifen.ktvremote.util.LocaleHelper
import vn.garrifen.ktvremote.util.StorageUtils
import vn.garrifen.ktvremote.util.getPref
import vn.garrifen.ktvremote.util.savePref

class App : Application(), NetworkUtil.ConnectionListener {
    private val logTag = "App"
    /**
     * Shared with SocketManager and cancelled in release; as a SupervisorJob, one failing child
     * does not cancel its siblings.
     */
    private val job = SupervisorJob()

    init {
        // Coroutine scope bound to the app job
        CoroutineScope(job.plus(Dispatchers.Main))
    }

    /**
     * Null until onCreate runs; callers here use ?. so a command sent before then is dropped
     * without error.
     */
    var remoteClient: SocketManager? = null
        private set
    private var sessionToken: String? = null
    var rootDir: File? = null
        private set
    private var dbDir: File? = null
    var isReady = false
        private set

    /**
     * Generated on first read while empty: a random UUID with its hyphens removed (32 hex
     * characters), sent to ApiClient as the mac header at that moment; this class never saves it.
     */
    var macAddress: String = ""
        get() {
            if (field.isEmpty()) {
                field = UUID.randomUUID().toString().replace("-", "")
                ApiClient.putHeader("mac", field)
            }
            return field
        }
        private set

    var appConfig: AppConfig = AppConfig()
        private set

    private var apiRootUrl: String = ""

    private var apiKey: String = ""

    val connectedState = MutableLiveData<Boolean>().apply { value = false }

    val networkInfo = NetworkHelper()
    /**
     * refreshIpAddress posts the value returned by getWifiSsid here.
     */
    val ipAddress = MutableLiveData<String>().apply { value = "" }

    /**
     * Each list pairs a private mutable holder with a read-only LiveData view, so only this
     * class's setters can change it.
     */
    private val mediaList = MutableLiveData<List<MediaInfo>>()
    val mediaListLive: LiveData<List<MediaInfo>> = mediaList

    private val playlist = MutableLiveData<List<MediaInfo>>()
    val playlistLive: LiveData<List<MediaInfo>> = playlist

    private val footerInfo = MutableLiveData<FooterInfo>()
    val footerInfoLive: LiveData<FooterInfo> = footerInfo

    private var integerList = MutableLiveData<List<Int>>()
    val integerListLive: LiveData<List<Int>> = integerList

    private val filteredList = MutableLiveData<List<MediaInfo>>()
    val filteredListLive: LiveData<List<MediaInfo>> = filteredList

    val visibleState = MutableLiveData<Boolean>().apply { value = true }

    // Karaoke prefix on YouTube searches and titles
    var karaokeEnabled = true
        private set

    /**
     * instance must be set before anything calls getApp, and remoteClient is built on job so
     * release can stop both.
     */
    override fun onCreate() {
        super.onCreate()
        instance = this // @see [getApp]
        remoteClient = SocketManager(job)

        // Init ACRA
        initCrashReporter()
    }

    /**
     * Reports go out as JSON by POST with an apikey header; after init, version code and name are
     * attached as custom data, falling back to 0 and "0" if the package lookup throws.
     */
    private fun initCrashReporter() {
        val config = CoreConfigurationBuilder(this)
        config.setBuildConfigClass(BuildConfig::class.java)
        config.setReportFormat(StringFormat.JSON)

        // Pre-define api keys here
        val formUri: MutableMap<String, String> = HashMap()
        formUri["apikey"] = "YOUR_API_KEY"
        config.getPluginConfigurationBuilder(HttpSenderConfigurationBuilder::class.java)
            .setUri("http://remote.api.example/crash-report")
            .setHttpMethod(HttpSender.Method.POST)
            .setHttpHeaders(formUri)
            .setEnabled(true)
        // ACRA.init must run before the getErrorReporter calls below.
        ACRA.init(this, config)

        var versionCode = 0
        var versionName = "0"
        try {
            val pkgInfo = applicationContext.packageManager.getPackageInfo(packageName, 0)
            versionName = pkgInfo.versionName
            versionCode = pkgInfo.versionCode
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        ACRA.getErrorReporter().putCustomData("version_code", versionCode.toString())
        ACRA.getErrorReporter().putCustomData("version_name", versionName)
    }

    // File and directory management
    fun initDirectories() {
        // getAppDirectory must return a non-null directory here, since the !! throws otherwise; db
        // is a subfolder of it.
        rootDir = StorageUtils.getAppDirectory(applicationContext)
        dbDir = StorageUtils.appendSegments(rootDir!!, "db")

        // Existing directories are left alone; if mkdirs throws, the error is logged and the next
        // directory is still tried.
        listOf(rootDir, dbDir).forEach { dir ->
            if (dir != null && !dir.exists()) {
                try {
                    DebugLog.d(logTag, "Creating dir: $dir")
                    dir.mkdirs()
                } catch (e: Exception) {
                    DebugLog.e(logTag, "Can not create dir [$dir]: ${e.message}")
                    DebugLog.d(logTag, e)
                }
            }
        }
    }

    // Session token

    fun setSessionTokenValue(sessionToken: String?) {
        this.sessionToken = sessionToken
    }

    fun setKaraokeEnabled(enabled: Boolean) {
        this.karaokeEnabled = enabled
    }

    fun setReady(ready: Boolean) {
        this.isReady = ready
    }

    fun getSessionToken(): String? {
        return sessionToken
    }

    // Fetch network information
    fun refreshIpAddress() {
        ipAddress.postValue(networkInfo.getWifiSsid(applicationContext))
    }

    // Apply appConfig to API client
    fun applyConfig() {
        // Values already held win: config only fills empty fields, so once a URL or key is set,
        // later config changes to them are not applied.
        if (apiRootUrl.isEmpty() && appConfig.apiRootUrl.isNotEmpty()) {
            apiRootUrl = appConfig.apiRootUrl
        }

        if (apiKey.isEmpty() && appConfig.apiKey.isNotEmpty()) {
            apiKey = appConfig.apiKey
        }

        // Reading macAddress below generates it first if empty, so the mac header is set on every
        // call.
        val app = instance
        ApiClient.setBaseUrl(app.apiRootUrl)
        ApiClient.setApiKey(app.apiKey)
        ApiClient.putHeader("mac", macAddress)
        DebugLog.d(logTag, "api root url: ${apiRootUrl}")
        // The key is masked in the log; only whether it is present shows.
        DebugLog.d(logTag, "api key: ${if (apiKey.isEmpty()) "" else "***"}")
        DebugLog.d(logTag, "header: ${ApiClient.getHeaders()}")
    }

    // Config loading
    fun loadConfig() {
        // An empty pref means nothing saved and the default AppConfig stays; malformed JSON is
        // swallowed and also keeps the current config.
        val pref = applicationContext.getPref("general.json", "")
        if (pref.isNotEmpty()) try {
            appConfig = Gson().fromJson(pref, AppConfig::class.java)
            DebugLog.d(logTag, "Got app config from shared pref")
        } catch (ignored: Exception) {
        }
    }

    // Save config
    fun saveConfig() {
        try {
            applicationContext.savePref("general.json", Gson().toJson(appConfig))
        } catch (e: Exception) {
            DebugLog.d(logTag, e)
        }
    }

    fun connect() {
        remoteClient?.start()
    }

    // Release resources
    fun release() {
        // The client is closed before the job it runs on is cancelled.
        remoteClient?.close()

        try {
            job.cancel()
        } catch (ignored: Exception) {
        }
    }

    // --- Methods for updating media lists ---
    fun setMediaList(list: List<MediaInfo>) {
        // postValue lets these setters run off the main thread; if several posts land before the
        // main thread runs, observers see only the last.
        mediaList.postValue(list)
    }

    fun setPlaylist(list: List<MediaInfo>) {
        playlist.postValue(list)
    }

    fun setFilteredList(list: List<MediaInfo>) {
        filteredList.postValue(list)
    }

    fun setFooterInfo(footerInfo: FooterInfo) {
        this.footerInfo.postValue(footerInfo)
    }

    // --- Helper to find media index ---
    fun findMediaIndex(id: String, type: Int, listType: Int = 0): Int {
        // Locks the chosen list's LiveData: listType 0 means mediaList, any other value playlist.
        // A missing list value counts as empty, and -1 means no match.
        return synchronized(if (listType == 0) mediaList else playlist) {
            val currentList =
                if (listType == 0) mediaList.value ?: emptyList() else playlist.value ?: emptyList()
            for ((index, mediaInfo) in currentList.withIndex()) {
                // For types 6 and 8 the type must be equal and id must occur as a case-sensitive
                // substring of extra, e.g. id "abc" matches extra "x-abc-y"; other types use
                // MediaInfo.matches.
                val match = if (type in listOf(6, 8)) {
                    mediaInfo.type == type && mediaInfo.getExtra().contains(id, false)
                } else {
                    mediaInfo.matches(id, type)
                }
                // This return leaves findMediaIndex from inside the inline synchronized block,
                // releasing the lock on the way out.
                if (match) return index
            }
            -1
        }
    }

    /**
     * Picks the payload by media type: 1 sends command 8 with the bare id as text, 3 sends command
     * 102 with [1, id as int], and any other type sends command 8 with a six-element JSON array.
     */
    fun sendMediaCommand(mediaInfo: MediaInfo) {
        when (mediaInfo.getType()) {
            1 -> {
                instance.remoteClient?.enqueue(
                    8,
                    0,
                    mediaInfo.getId().toString()
                )
            }

            3 -> {
                val body = JsonArray().apply {
                    add(1)
                    add(mediaInfo.getId().toInt())
                }
                instance.remoteClient?.enqueue(102, 0, body.toString())
            }

            else -> {
                val json = JsonArray().apply {
                    add(mediaInfo.getType())
                    add(mediaInfo.getId())
                    add(mediaInfo.getName())
                    // The fourth element is always an empty string.
                    add("")
                    add(mediaInfo.getExtra())
                    add(mediaInfo.getSinger())
                }
                instance.remoteClient?.enqueue(
                    8,
                    0,
                    json.toString()
                )
            }
        }
    }

    // --- mergeConfig - returns the merged JSON, merges and saves ---
    fun mergeConfig(newJson: String): String {
        val gson = Gson()
        val configJson = JSONObject(gson.toJson(appConfig))
        val newJsonObject = JSONObject(newJson)
        val keys = newJsonObject.keys()
        val updatedKeys = ArrayList<String>()

        // Merge new settings into existing config
        while (keys.hasNext()) {
            val key = keys.next()
            updatedKeys.add(key)
            configJson.put(key, newJsonObject[key])
        }

        // The merged string is returned even if Gson cannot map it back; then appConfig keeps its
        // old value, yet saveConfig still runs and writes that old value.
        val mergedString = configJson.toString()

        try {
            appConfig = gson.fromJson(configJson.toString(), AppConfig::class.java)
        } catch (ignored: Exception) {
        }

        saveConfig()
        return mergedString
    }

    // --- Network monitoring ---
    suspend fun startNetworkMonitoring() {
        NetworkUtil.startMonitoring()
        NetworkUtil.setListener(this)
        NetworkUtil.waitFor()
    }

    // --- Network connection callback ---
    override fun onConnectionChanged(isConnected: Boolean) {
    }

    // --- Language management ---
    fun setLanguage(language: String, isManual: Boolean = false) {
        DebugLog.d(logTag, "setLanguage: $language")
        appConfig.language = language
        LocaleHelper.setAppLanguage(this, language)
        EventBus.instance.post(LanguageFlag(language, isManual))
    }

    // --- Companion object for getApp() ---

    companion object {
        /**
         * Without these JvmName settings the property getters would compile to getInstance() and
         * getApp(), clashing with the functions of the same names below.
         */
        @get:JvmName("instance")
        lateinit var instance: App
            private set

        val app: App
            @JvmName("app") get() = instance

        fun getApp(): App = instance

        fun getInstance(): App = instance
    }
}
