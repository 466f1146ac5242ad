/*
 * Runs an admin diagnostic screen that sends search and download-info requests for YouTube,
 * SoundCloud and MixCloud through sendMessage and shows what comes back. A tab click or the
 * keyboard search action clears the list, shows the spinner and sends a search-page request. Its
 * reply arrives as a Command95Event, and handleResponse turns it into MediaInfo rows for
 * DiffItemAdapter. Tapping a row sends a download-info request, whose Command97Event replies go to
 * handleDownloadResponse. Both handlers write JSON and log text into a WebView page loaded from
 * assets by calling its script functions appendObject, appendText, updateDownload and clear, which
 * exist only after onViewCreated has enabled JavaScript and loaded that page.
 */
package vn.garrifen.ktvremote.ui.main.admin

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.google.gson.Gson
import com.google.gson.JsonParser
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.lang.reflect.Method
import vn.garrifen.ktvremote.R
import vn.garrifen.ktvremote.sendMessage
import vn.garrifen.ktvremote.ViewIds
import vn.garrifen.ktvremote.adapter.DiffItemAdapter
import vn.garrifen.ktvremote.model2.MediaInfo
import vn.garrifen.ktvremote.model2.MixCloudData
import vn.garrifen.ktvremote.model2.SoundCloudResponse
import vn.garrifen.ktvremote.model2.YoutubeBackup
import vn.garrifen.ktvremote.event.Command95Event
import vn.garrifen.ktvremote.event.Command97Event
import vn.garrifen.ktvremote.p.BundleEvent
import vn.garrifen.ktvremote.p.EventBus

/**
 * Acts as the click listener for its own back button, tabs and verbose buttons; the search field's
 * editor action also calls onClick directly to fall back to the YouTube tab.
 */
class AdminDiagnosticFragment : BaseAdminFragment(), View.OnClickListener {

    private val tag = "AdminDiagnosticFragment"
    /**
     * Set when the first progress line of a download is shown, so the progress span is appended
     * only once. The item click resets it before each new download request.
     */
    private var progressShown = false

    /**
     * Shared row buffer. It is cleared before each search and refilled by handleResponse, then
     * handed to diagnosticAdapter.updateItems.
     */
    private val items = ArrayList<MediaInfo>()
    private lateinit var diagnosticAdapter: DiffItemAdapter

    /**
     * These keys go out as the second argument of sendMessage, and the reply echoes one back in
     * element 0, which handleResponse uses to pick its branch.
     */
    private val cYoutubePing = "ping"
    private val cYoutubeSearch = "youtube"
    private val cSoundCloudSearch = "soundcloud"
    private val cMixCloudSearch = "mixcloud"
    /**
     * Page codes passed first to sendMessage: the search page for searches and pings, the
     * download-info page for row taps.
     */
    private val cDownloadInfoPage: Short = 97
    private val cSearchPage: Short = 95


    /**
     * Same sequence as searchYoutube but with the MixCloud key. The list is emptied and the
     * spinner shown before sending, so the old results disappear until the reply arrives.
     */
    private fun searchMixCloud(keyWord: String) {
        items.clear()
        diagnosticAdapter.updateItems(items)
        showLoading(true)
        sendMessage(cSearchPage, cMixCloudSearch, keyWord, true)
    }

    private fun searchSoundCloud(keyWord: String) {
        // An empty keyword is replaced by "Nonstop", both in the search field and in a single
        // recursive call, which then takes the else branch because the keyword is no longer empty.
        if (keyWord.isEmpty()) {
            requireView().findViewById<EditText>(ViewIds.edtSearch).setText("Nonstop")
            searchSoundCloud("Nonstop")
        } else {
            items.clear()
            diagnosticAdapter.updateItems(items)
            showLoading(true)
            sendMessage(cSearchPage, cSoundCloudSearch, keyWord, true)
        }
    }

    private fun searchYoutube(keyWord: String) {
        items.clear()
        diagnosticAdapter.updateItems(items)
        showLoading(true)
        sendMessage(cSearchPage, cYoutubeSearch, keyWord, true)
    }

    // Media types: 6 = YouTube, 7 = SoundCloud, 8 = MixCloud
    private fun requestDownload(media: MediaInfo) {
        // The id sent depends on how handleResponse built the row: a YouTube videoId, a SoundCloud
        // numeric id turned into a string, or a MixCloud url. Any other type sends nothing.
        when (media.type) {
            6 -> sendMessage(cDownloadInfoPage, cYoutubeSearch, media.id, true)
            7 -> sendMessage(cDownloadInfoPage, cSoundCloudSearch, media.id, true)
            8 -> sendMessage(cDownloadInfoPage, cMixCloudSearch, media.id, true)
        }
    }

    private fun hideKeyboard() {
        val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // With no focused view, a new View is used instead. It is not attached to a window, so its
        // token is null.
        val focusView = activity?.currentFocus ?: View(activity)
        imm.hideSoftInputFromWindow(focusView.windowToken, 0)
    }

    /**
     * Uses reflection to fill WebViewFactory's static sProviderInstance with a provider built by
     * hand. It runs from onCreateView, before the layout holding the WebView is inflated.
     */
    private fun hookWebView() {
        val sdkInt = Build.VERSION.SDK_INT
        try {
            val factoryClass = Class.forName("android.webkit.WebViewFactory")
            val field = factoryClass.getDeclaredField("sProviderInstance")
            field.isAccessible = true
            var sProviderInstance: Any? = field.get(null)
            // A provider already set means the WebView system has been set up, so nothing is
            // changed.
            if (sProviderInstance != null) {
                Log.d(tag, "----- sProviderInstance isn't null")
                return
            }
            val getProviderClassMethod: Method
            // Chooses the hidden factory method by API level: getProviderClass above 22,
            // getFactoryClass at exactly 22. Below 22 the method returns without doing anything.
            if (sdkInt > 22) {
                getProviderClassMethod = factoryClass.getDeclaredMethod("getProviderClass")
            } else if (sdkInt == 22) {
                getProviderClassMethod = factoryClass.getDeclaredMethod("getFactoryClass")
            } else {
                Log.d(tag, "----- Don't need to Hook WebView")
                return
            }
            getProviderClassMethod.isAccessible = true
            val providerClass = getProviderClassMethod.invoke(factoryClass) as Class<*>
            val delegateClass = Class.forName("android.webkit.WebViewDelegate")
            // WebViewDelegate's constructor is not public, so it is made accessible and one
            // delegate instance is passed to whichever provider-building path runs below.
            val delegateConstructor = delegateClass.getDeclaredConstructor()
            delegateConstructor.isAccessible = true
            if (sdkInt < 26) { //低于Android O版本
                val providerConstructor = providerClass.getConstructor(delegateClass)
                if (providerConstructor != null) {
                    providerConstructor.isAccessible = true
                    sProviderInstance = providerConstructor.newInstance(delegateConstructor.newInstance())
                }
            } else {
                // From API 26 the provider comes from a static factory method whose name is read
                // from the CHROMIUM_WEBVIEW_FACTORY_METHOD field, falling back to "create".
                val chromiumMethodName = factoryClass.getDeclaredField("CHROMIUM_WEBVIEW_FACTORY_METHOD")
                chromiumMethodName.isAccessible = true
                var chromiumMethodNameStr = chromiumMethodName.get(null) as String
                if (chromiumMethodNameStr == null) {
                    chromiumMethodNameStr = "create"
                }
                val staticFactory = providerClass.getMethod(chromiumMethodNameStr, delegateClass)
                if (staticFactory != null) {
                    sProviderInstance = staticFactory.invoke(null, delegateConstructor.newInstance())
                }
            }
            if (sProviderInstance != null) {
                // Java reflection ignores the receiver when setting a static field, so the string
                // argument has no effect and the value is stored in the static sProviderInstance.
                field.set("sProviderInstance", sProviderInstance)
                Log.d(tag, "----- Hook success!")
            } else {
                Log.d(tag, "----- Hook failed!")
            }
        } catch (e: Exception) {
            // Any reflection failure, such as a missing hidden member on a given platform build,
            // is only printed, and the fragment keeps going without the hook.
            e.printStackTrace()
        }
    }

    private fun setupListeners() {
        activity?.let {
            // Both observers use viewLifecycleOwner, so they are removed when the view is
            // destroyed and registered again each time the view is recreated.
            EventBus.observe(Command95Event::class.java).observe(viewLifecycleOwner, object : Observer<Command95Event> {
                override fun onChanged(t: Command95Event) {
                    // These observers are bound to the view's lifecycle. The isResumed check keeps
                    // responses from reaching the fragment while it is paused.
                    if (isResumed) {
                        handleResponse(t.body)
                    }
                }
            })

            EventBus.observe(Command97Event::class.java).observe(viewLifecycleOwner, object : Observer<Command97Event> {
                override fun onChanged(t: Command97Event) {
                    if (isResumed) {
                        handleDownloadResponse(t.body)
                    }
                }
            })
        }

        requireView().findViewById<RelativeLayout>(ViewIds.rlBack).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(ViewIds.llTabYoutube).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(ViewIds.llTabSoundCloud).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(ViewIds.llTabMixCloud).setOnClickListener(this)
        requireView().findViewById<Button>(ViewIds.btnClearVerbose).setOnClickListener(this)
        requireView().findViewById<Button>(ViewIds.btnExpandVerbose).setOnClickListener(this)


        // Only the IME search action triggers a search. The tab whose LinearLayout is selected
        // decides the service, and the current text of the search field is the keyword.
        requireView().findViewById<EditText>(ViewIds.edtSearch).setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    hideKeyboard()
                    if (requireView().findViewById<LinearLayout>(ViewIds.llTabYoutube).isSelected) {
                        searchYoutube(requireView().findViewById<EditText>(ViewIds.edtSearch).text.toString())
                    } else if (requireView().findViewById<LinearLayout>(ViewIds.llTabSoundCloud).isSelected) {
                        searchSoundCloud(requireView().findViewById<EditText>(ViewIds.edtSearch).text.toString())
                    } else if (requireView().findViewById<LinearLayout>(ViewIds.llTabMixCloud).isSelected) {
                        searchMixCloud(requireView().findViewById<EditText>(ViewIds.edtSearch).text.toString())
                    } else {
                        // When no tab is selected yet, a throwaway View with the YouTube tab's id
                        // is passed to onClick. That selects the YouTube tab and runs a YouTube
                        // search with the current text.
                        onClick(View(context).apply { id = R.id.llTabYoutube })
                    }
                }
                // Returning false leaves the editor action to the default handling as well.
                return false
            }

        })
    }

    private fun loadVerboseView() {
        val webView = view?.findViewById<WebView>(ViewIds.wbVerbose)
        // The asset page provides the script functions that appendVerbose, updateDownloadProgress
        // and the clear button call.
        webView?.loadUrl("file:///android_asset/diagnostic.html")
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Sends a ping on every resume. The reply carries the "ping" key, and its log is shown
        // in tv1.
        sendMessage(cSearchPage, cYoutubePing, "", true)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // The back button posts a bundle with destination "general" to the adminFragment id
            // through EventBus, and does not pop this fragment directly.
            R.id.rlBack -> {
                val bundle = Bundle()
                bundle.putString("destination", "general")
                EventBus.post(BundleEvent(R.id.adminFragment, bundle))
            }
            R.id.llTabYoutube -> {
                // Exactly one tab is marked selected, and the editor-action handler later reads
                // this state to choose the search.
                requireView().findViewById<LinearLayout>(ViewIds.llTabYoutube).isSelected = true
                requireView().findViewById<LinearLayout>(ViewIds.llTabSoundCloud).isSelected = false
                requireView().findViewById<LinearLayout>(ViewIds.llTabMixCloud).isSelected = false
                hideKeyboard()
                searchYoutube(requireView().findViewById<EditText>(ViewIds.edtSearch).text.toString())
            }
            R.id.llTabSoundCloud -> {
                requireView().findViewById<LinearLayout>(ViewIds.llTabYoutube).isSelected = false
                requireView().findViewById<LinearLayout>(ViewIds.llTabSoundCloud).isSelected = true
                requireView().findViewById<LinearLayout>(ViewIds.llTabMixCloud).isSelected = false
                hideKeyboard()
                searchSoundCloud(requireView().findViewById<EditText>(ViewIds.edtSearch).text.toString())
            }
            R.id.llTabMixCloud -> {
                requireView().findViewById<LinearLayout>(ViewIds.llTabYoutube).isSelected = false
                requireView().findViewById<LinearLayout>(ViewIds.llTabSoundCloud).isSelected = false
                requireView().findViewById<LinearLayout>(ViewIds.llTabMixCloud).isSelected = true
                hideKeyboard()
                searchMixCloud(requireView().findViewById<EditText>(ViewIds.edtSearch).text.toString())
            }
            R.id.btnClearVerbose -> {
                // Calls the page's clear() function to empty the verbose log. It is posted to the
                // UI thread, as are all the other WebView calls in this code.
                activity?.runOnUiThread {
                    val wbVerbose = view?.findViewById<WebView>(ViewIds.wbVerbose)
                    wbVerbose?.loadUrl("javascript:clear();")
                }

            }
            R.id.btnExpandVerbose -> {
                requireView().findViewById<LinearLayout>(ViewIds.llItems).apply {
                    // Toggles llItems between VISIBLE and GONE, showing or hiding the result list
                    // next to the verbose log.
                    visibility = if (visibility == View.VISIBLE) {
                        View.GONE
                    } else {
                        View.VISIBLE
                    }
                }
            }
        }

    }

    // Splits the server message into the JSON result (index 0) and the surrounding log text (index 1)
    private fun splitResult(message: String): Array<String> {
        // Element 0 is the JSON result and element 1 the log text; both start empty, so on failure
        // element 0 stays "".
        val check = Array<String>(2) { "" }
        try {
            check[1] = ""
            // Example: "abcRESULT==========><br/>{x}<br/>RESULT==========>tail" splits into "abc"
            // and the rest. The second split gives "{x}" and "tail", so the result is ["{x}",
            // "abc\ntail"].
            val checkList = message.split("RESULT==========><br/>")
            if (checkList[0].isNotEmpty()) {
                check[1] = checkList[0] + "\n"
            }
            val checkList2 = checkList[1].split("<br/>RESULT==========>")
            if (checkList2.size == 2) {
                check[0] = checkList2[0]
                check[1] += checkList2[1]
            } else {
                // With no closing marker, the last 5 characters after the opening marker are cut
                // off and the rest is taken as the JSON.
                check[0] = checkList[1].removeRange(checkList[1].length - 5, checkList[1].length)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // A message with no opening marker has no checkList[1], so it throws. The whole
            // message is then shown as log text, and the JSON part stays empty.
            check[1] = message
        }
        return check
    }

    private fun handleResponse(message: String) {
        try {
            // Gson's JsonParser reads the reply, which must be a JSON array. A parse failure, or
            // an element that is not a string, falls into the catch below and is only logged.
            val jsonArray = JsonParser().parse(message).asJsonArray
            Log.d("SMCLog", "----- onAdminDiagnostic jsonArray: ${jsonArray.size()}")
            showLoading(false)
            // The spinner is hidden for any reply, but only a 5-element array of [key, site,
            // videoId, log, body] goes any further.
            if (jsonArray.size() != 5) return
            val jsonKey = jsonArray[0].asString
            val jsonSite = jsonArray[1].asString
            val jsonVideoId = jsonArray[2].asString
            val jsonLog = jsonArray[3].asString
            val jsonBody = jsonArray[4].asString
            if (jsonKey == null) {
                requireView().findViewById<TextView>(ViewIds.tv1).text = jsonLog
            } else if (jsonKey == cYoutubeSearch) {
                if (jsonBody != null && jsonBody.isNotEmpty()) {
                    val check = splitResult(jsonBody)
                    // The JSON part goes to the page as an object and the log part as text,
                    // followed by a separator line, before the JSON is parsed into model objects.
                    appendVerbose(check[0], true)
                    appendVerbose(check[1], false)
                    appendVerbose("---------------------------------------------------------------------------------------------------------", false)
                    val data = Gson().fromJson<YoutubeBackup>(check[0], YoutubeBackup::class.java)
                    // The YouTube branch always replaces the rows, even with an empty list. The
                    // SoundCloud and MixCloud branches below keep the previous rows when their
                    // collection is empty.
                    items.clear()
                    for (item in data.list) {
                        val media = MediaInfo()
                        media.type = 6
                        media.id = item.videoId
                        media.name = item.title
                        media.singer = "YOUTUBE"
                        items.add(media)
                    }
                    diagnosticAdapter.updateItems(items)
                    Log.d("SMCLog", "----- onAdminDiagnostic youtube data: ${data.list.size}")
                    requireView().findViewById<TextView>(ViewIds.tv1).text = jsonLog
                } else {
                    appendVerbose("Youtube search result empty", false)
                }
            } else if (jsonKey == cYoutubePing) {
                requireView().findViewById<TextView>(ViewIds.tv1).text = jsonLog
            } else if (jsonKey == cSoundCloudSearch) {
                if (jsonBody != null && jsonBody.isNotEmpty()) {
                    val check = splitResult(jsonBody)
                    appendVerbose(check[0], true)
                    appendVerbose(check[1], false)
                    appendVerbose("---------------------------------------------------------------------------------------------------------", false)
                    // SoundCloud ids are numbers in the model, so they are turned into strings to
                    // fit MediaInfo.id. The uploader's username becomes the singer field.
                    val soundcloudResponse = Gson().fromJson<SoundCloudResponse>(check[0], SoundCloudResponse::class.java)
                    if (soundcloudResponse.collection.isNotEmpty()) {
                        items.clear()
                        for (item in soundcloudResponse.collection) {
                            val media = MediaInfo()
                            media.type = 7
                            media.id = item.id.toString()
                            media.name = item.title
                            media.singer = item.user.username
                            items.add(media)
                        }
                        diagnosticAdapter.updateItems(items)
                        Log.d("SMCLog", "----- onAdminDiagnostic soundcloud data: ${soundcloudResponse.collection.size}")
                    }
                    requireView().findViewById<TextView>(ViewIds.tv1).text = jsonLog
                } else {
                    appendVerbose("Sound Cloud search result empty", false)
                }
            } else if (jsonKey == cMixCloudSearch) {
                if (jsonBody != null && jsonBody.isNotEmpty()) {
                    val check = splitResult(jsonBody)
                    appendVerbose(check[0], true)
                    appendVerbose(check[1], false)
                    appendVerbose("---------------------------------------------------------------------------------------------------------", false)
                    // For MixCloud the url is stored as the id and sent back as-is by
                    // requestDownload. The user's name is used as the singer.
                    val mixCloudData = Gson().fromJson<MixCloudData>(check[0], MixCloudData::class.java)
                    if (mixCloudData.data.isNotEmpty()) {
                        items.clear()
                        for (item in mixCloudData.data) {
                            val media = MediaInfo()
                            media.type = 8
                            media.id = item.url
                            media.name = item.name
                            media.singer = item.user.name
                            items.add(media)
                        }
                        diagnosticAdapter.updateItems(items)
                        Log.d("SMCLog", "----- onAdminDiagnostic soundcloud data: ${mixCloudData.data.size}")
                    }
                    requireView().findViewById<TextView>(ViewIds.tv1).text = jsonLog
                } else {
                    appendVerbose("Mix Cloud search result empty", false)
                }
            } else {
                // An unknown key only updates tv1 with the log text, and the list is left
                // unchanged.
                requireView().findViewById<TextView>(ViewIds.tv1).text = jsonLog
            }
        } catch (e: Exception) {
            Log.e(tag, "----- error: ", e)
        }
    }

    private fun handleDownloadResponse(message: String) {
        try {
            val jsonArray = JsonParser().parse(message).asJsonArray
            Log.d("SMCLog", "----- onAdminDiagnosticGetLinkAndDownload jsonArray: ${jsonArray.size()}")
            // Download replies are 3-element arrays of [key, log, body]. Any other size, or an
            // empty body, is ignored.
            if (jsonArray.size() == 3) {
                val jsonKey = jsonArray[0].asString
                val jsonLog = jsonArray[1].asString
                val jsonBody = jsonArray[2].asString
                if (jsonBody.isNotEmpty()) {
                    if (jsonBody.contains("Download progress:")) {
                        if (!progressShown) {
                            progressShown = true
                            appendVerbose("Download progress: <span class=\"download-progress\" style=\"color:red\">0%</span>", false)
                        }
                        // The 18 characters of "Download progress:" and the final character are
                        // cut off, then the text is trimmed. For example, "Download progress: 42%"
                        // gives "42", which is sent as "42%".
                        var percent = jsonBody.subSequence(18, jsonBody.length - 1).toString().trim()
                        Log.d("SMCLog", "----- onAdminDiagnosticGetLinkAndDownload progress: $percent")
                        updateDownloadProgress("$percent%")
                    } else {
                        // A body that is not a progress line goes to the page as an object if it
                        // parses as JSON, and as plain text otherwise.
                        val checkJson = isJson(jsonBody)
                        Log.d("SMCLog", "----- onAdminDiagnosticGetLinkAndDownload isJson: $checkJson - checkmessage: $jsonBody")
                        appendVerbose(jsonBody, checkJson)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(tag, "----- error: ", e)
        }
    }

    /**
     * Returns true when the text parses as either an org.json object or array. An object is tried
     * first, and an array only if that throws.
     */
    fun isJson(json: String): Boolean {
        try {
            JSONObject(json)
        } catch (ex: JSONException) {
            try {
                JSONArray(json)
            } catch (ex1: JSONException) {
                return false
            }
        }
        return true
    }


    fun onSongSelected(media: MediaInfo) {

    }

    private fun updateDownloadProgress(content: String) {
        activity?.runOnUiThread {
            val wbVerbose = view?.findViewById<WebView>(ViewIds.wbVerbose)
            // JSONObject.quote turns the text into an escaped JavaScript string literal, so the
            // percent text is passed safely into the page's updateDownload call.
            wbVerbose?.evaluateJavascript("updateDownload(${JSONObject.quote(content)});", null)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The hook runs before inflation, so it is in place before the layout builds its WebView.
        hookWebView()
        return inflater.inflate(R.layout.fragment_admin_diagnostic, container, false)
    }

    private fun showLoading(loading: Boolean) {
        // Posted to the UI thread because search requests and replies may call this from other
        // threads.
        activity?.runOnUiThread {
            requireView().findViewById<ProgressBar>(ViewIds.prgLoading).visibility = if (loading) View.VISIBLE else View.GONE
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Change animations are turned off so that updateItems does not make rows flash when their
        // contents change. The cast assumes the RecyclerView's default animator.
        requireView().findViewById<RecyclerView>(ViewIds.rcvSong).apply {
            stopScroll()
            (itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        }
        diagnosticAdapter = DiffItemAdapter(object : DiffItemAdapter.ItemClickListener {
            override fun onItemClick(media: MediaInfo) {
                // Resets progressShown before requesting the download, so a fresh progress span is
                // appended for the new item.
                Log.d("SMCLog", "----- onClickSong media: $media")
                onSongSelected(media)
                progressShown = false
                requestDownload(media)
            }
        })
        diagnosticAdapter.setHasStableIds(true)
        requireView().findViewById<RecyclerView>(ViewIds.rcvSong).setAdapter(diagnosticAdapter)

        // JavaScript must be on before the asset page loads, because every verbose call relies on
        // the page's script functions.
        requireView().findViewById<WebView>(ViewIds.wbVerbose)?.settings?.javaScriptEnabled = true

        // Listeners are attached after the adapter exists, because the event handlers call
        // diagnosticAdapter.updateItems.
        setupListeners()
        loadVerboseView()
    }

    private fun appendVerbose(message: String, isJson: Boolean = false) {
        Log.d(tag, "----- setTVVerbose $message")
        activity?.runOnUiThread {
            if (isJson) {
                val wbVerbose = view?.findViewById<WebView>(ViewIds.wbVerbose)
                // JSON text is quoted as a string and parsed in the page with JSON.parse. If the
                // text is not valid JSON, the parse throws in the page and appendObject is never
                // called.
                wbVerbose?.evaluateJavascript("appendObject(JSON.parse(${JSONObject.quote(message)}));", null)
            } else {
                val wbVerbose = view?.findViewById<WebView>(ViewIds.wbVerbose)
                // Apostrophes become &apos; before quoting, so the page receives them as an HTML
                // entity.
                wbVerbose?.evaluateJavascript("appendText(${JSONObject.quote(message.replace("\'", "&apos;"))});", null)
            }
        }
    }
}
