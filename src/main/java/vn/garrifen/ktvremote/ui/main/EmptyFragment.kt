/*
 * Has no layout or behaviour of its own; onDestroyView only calls through to Fragment.
 */
package vn.garrifen.ktvremote.ui.main

import androidx.fragment.app.Fragment

class EmptyFragment : Fragment() {
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
