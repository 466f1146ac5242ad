/*
 * Settings screen with one wired button. Tapping btnUpdateSoftware posts a BundleEvent carrying
 * the mUpdateSoftwareFragment id on EventBus, so this screen performs no navigation itself.
 */
package vn.garrifen.ktvremote.mobile.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import kotlinx.android.synthetic.main.fragment_setting.*
import vn.garrifen.ktvremote.R
import vn.garrifen.ktvremote.p.BundleEvent
import vn.garrifen.ktvremote.p.EventBus

class MSettingFragment : Fragment(), View.OnClickListener {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_setting, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The fragment itself handles the click.
        btnUpdateSoftware.setOnClickListener(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

    override fun onClick(view: View?) {
        // A null view or any other id is ignored.
        if (view?.id == R.id.btnUpdateSoftware) EventBus.post(BundleEvent(R.id.mUpdateSoftwareFragment))
    }
}
