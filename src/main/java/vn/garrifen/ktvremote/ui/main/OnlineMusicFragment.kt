/*
 * Offers entry rows for YouTube, SoundCloud and MixCloud. Each row leads to its own screen by
 * posting a BundleEvent with that screen's fragment id on the EventBus. onViewCreated wires all
 * three rows to onClick and then sets their visibility from App.instance.appConfig. A row appears
 * only when its enable flag is on and its lowercase source name is in onlineSources().
 */
package vn.garrifen.ktvremote.ui.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import kotlinx.android.synthetic.main.fragment_online_music.*
import vn.garrifen.ktvremote.App
import vn.garrifen.ktvremote.R
import vn.garrifen.ktvremote.p.BundleEvent
import vn.garrifen.ktvremote.p.EventBus

class OnlineMusicFragment : Fragment(), View.OnClickListener {

    private fun bindClickListeners() {
        llYoutube.setOnClickListener(this)
        llSoundCloud.setOnClickListener(this)
        llMixCloud.setOnClickListener(this)
    }

    private fun updateSourceVisibility() {
        // With no online sources, every row is hidden and the per-source checks are skipped.
        if (App.instance.appConfig.onlineSources()
                .isEmpty()
        ) {
            llYoutube.visibility = View.GONE
            llSoundCloud.visibility =
                View.GONE
            llMixCloud.visibility =
                View.GONE
            return
        }
        // Names are matched exactly. For example, if onlineSources() holds only "soundcloud" and
        // all flags are on, only the SoundCloud row is shown.
        llYoutube.visibility = if (App.instance.appConfig.enableYoutube && App.instance.appConfig.onlineSources()
                .contains("youtube")
        ) View.VISIBLE else View.GONE
        llSoundCloud.visibility =
            if (App.instance.appConfig.enableSoundCloud && App.instance.appConfig.onlineSources()
                    .contains("soundcloud")
            ) View.VISIBLE else View.GONE
        llMixCloud.visibility = if (App.instance.appConfig.enableMixCloud && App.instance.appConfig.onlineSources()
                .contains("mixcloud")
        ) View.VISIBLE else View.GONE
    }

    override fun onCreateView(
        layoutInflater: LayoutInflater,
        viewGroup: ViewGroup?,
        bundle: Bundle?
    ): View {
        return layoutInflater.inflate(R.layout.fragment_online_music, viewGroup, false)
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)
        bindClickListeners()
        updateSourceVisibility()
    }

    override fun onClick(view: View?) {

        // A null view or an unknown id matches no branch, so nothing is posted. These events carry
        // only a fragment id and no bundle.
        when (view?.id) {
            R.id.llYoutube -> EventBus.post(
                BundleEvent(R.id.youtubeFragment)
            )
            R.id.llSoundCloud -> EventBus.post(
                BundleEvent(R.id.soundCloudFragment)
            )
            R.id.llMixCloud -> EventBus.post(
                BundleEvent(R.id.mixCloudFragment)
            )
        }
    }
}
