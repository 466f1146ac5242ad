/*
 * Pairs a destination string with an optional Bundle that defaults to null.
 */
package vn.garrifen.ktvremote.p

import android.os.Bundle

class RouteWithArgs (val destination: String, val bundle: Bundle? = null)
