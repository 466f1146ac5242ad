/*
 * Keeps a flag that is true only between onResume and onPause, which subclasses read to ignore
 * events while not in front.
 */
package vn.garrifen.ktvremote.ui.main.admin

import androidx.fragment.app.Fragment

open class BaseAdminFragment : Fragment() {

    var resumed = false
        private set

    override fun onPause() {
        super.onPause()

        this.resumed = false
    }

    override fun onResume() {
        super.onResume()

        this.resumed = true
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
