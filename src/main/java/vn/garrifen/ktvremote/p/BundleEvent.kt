/*
 * Pairs an integer code with an optional Bundle, which defaults to null.
 */
package vn.garrifen.ktvremote.p

import android.os.Bundle

class BundleEvent (val code: Int, val bundle: Bundle? = null)
