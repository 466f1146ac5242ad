/*
 * Runs app start-up behind a loading screen: it loads, applies and prepares the local
 * configuration, then requests the remote config through Retrofit. Whatever the outcome of that
 * call, initApp connects and posts navigation events, so the loading screen always hands over. A
 * successful body is merged into the app config before the connection starts.
 */
package vn.garrifen.ktvremote.mobile.ui

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import vn.garrifen.ktvremote.App
import vn.garrifen.ktvremote.R
import vn.garrifen.ktvremote.api.ApiClient
import vn.garrifen.ktvremote.p.BundleEvent
import vn.garrifen.ktvremote.p.EventBus
import vn.garrifen.ktvremote.event.LoadingDoneEvent

class MLoadingFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.m_fragment_loading, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        startup()
    }

    private fun startup() {
        App.getInstance().apply {
            loadConfig()
            applyConfig()
            initDirectories()
        }

        // Called after the local steps, so the remote config is merged only once the local config
        // has been loaded.
        fetchAppConfig()
    }

    private fun fetchAppConfig() {
        ApiClient.getApiService().getConfig().enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if (response.isSuccessful && response.body() != null) {
                    Log.d("SMCLog", "----- appconfig: " + response.body())
                    // string() reads the whole body; an HTTP error or an empty body skips the
                    // merge but still continues to initApp.
                    App.getInstance().mergeConfig(response.body()!!.string())
                }

                initApp()
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                // A network or conversion failure also proceeds, using only the local config.
                initApp()
            }
        })
    }

    private fun initApp() {
        App.getInstance().connect()

        navigateToHome()
    }

    private fun navigateToHome() {
        // isYoutubeEnabled selects the start screen. LoadingDoneEvent is posted after the navigation
        // event.
        if (!App.getInstance().appConfig.isYoutubeEnabled) {
            EventBus.post(BundleEvent(R.id.mSoundCloudFragment))
        } else {
            EventBus.post(BundleEvent(R.id.mYoutubeFragment))
        }

        EventBus.post(LoadingDoneEvent())
    }
}
