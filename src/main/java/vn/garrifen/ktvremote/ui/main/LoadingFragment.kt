/*
 * Runs startup on a background coroutine. It applies the saved language, defaulting to "vi", then
 * has the app start network monitoring, load and apply its config and set up directories. When a
 * connection exists, it fetches a remote config and merges it in. Success, failure and the offline
 * case all end in finishLoading, which connects. finishLoading then posts a navigation event for
 * the first enabled source among YouTube, SoundCloud and MixCloud, or new songs if none is
 * enabled, followed by LoadingDoneEvent. Each new view runs the whole sequence again.
 */
package vn.garrifen.ktvremote.ui.main

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import vn.garrifen.ktvremote.App
import vn.garrifen.ktvremote.NetworkUtil
import vn.garrifen.ktvremote.R
import vn.garrifen.ktvremote.api.ApiClient
import vn.garrifen.ktvremote.p.BundleEvent
import vn.garrifen.ktvremote.p.EventBus
import vn.garrifen.ktvremote.p.LanguageFlag
import vn.garrifen.ktvremote.event.LoadingDoneEvent
import vn.garrifen.ktvremote.util.LocaleHelper
import vn.garrifen.ktvremote.util.getPref

class LoadingFragment : Fragment() {
    val logTag = "LoadingFragment"

    private fun fetchRemoteConfig() {
        val call = ApiClient.getApiService().getConfig()

        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                // A failed status or empty body leaves the local config as it is. The merge
                // happens before finishLoading, so navigateToHome reads the merged flags.
                if (response.isSuccessful && response.body() != null) {
                    App.instance.mergeConfig(response.body()!!.string())
                }

                finishLoading()
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                // A failed request still moves on, using the locally loaded config.
                finishLoading()
            }
        })
    }

    /**
     * Reached from one of three outcomes: no connection, a response, or a failure.
     */
    private fun finishLoading() {
        App.instance.connect()
        navigateToHome()
    }

    private fun navigateToHome() {
        // The order of checks sets priority: with both YouTube and SoundCloud enabled, only the
        // YouTube event is posted.
        if (App.instance.appConfig.isYoutubeEnabled) {
            EventBus.post(BundleEvent(R.id.youtubeFragment))
        } else if (App.instance.appConfig.isSoundCloudEnabled) {
            EventBus.post(BundleEvent(R.id.soundCloudFragment))
        } else if (App.instance.appConfig.isMixCloudEnabled) {
            EventBus.post(BundleEvent(R.id.mixCloudFragment))
        } else {
            EventBus.post(BundleEvent(R.id.newSongsFragment))
        }

        // Posted after the navigation event.
        EventBus.post(LoadingDoneEvent())
    }

    private fun startLoading() {
        // GlobalScope is not bound to the fragment, so the job keeps running after the view is
        // gone. The context is read with a safe call for that case, which skips the language step.
        GlobalScope.launch(Dispatchers.Default) {
            // apply the saved language
            context?.let {
                val language = it.getPref("language", "vi")

                LocaleHelper.setAppLanguage(it, language)
                EventBus.post(LanguageFlag(language, false))
            }

            // These steps finish before fetchRemoteConfig starts, so the merge comes after the
            // local config is loaded.
            App.instance.apply {
                startNetworkMonitoring()
                loadConfig()
                applyConfig()
                initDirectories()
            }

            Log.d(logTag, "----- has internet: ${NetworkUtil.hasConnection()}")

            if (NetworkUtil.hasConnection()) {
                fetchRemoteConfig()
            } else {
                finishLoading()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_loading, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        startLoading()
    }
}
