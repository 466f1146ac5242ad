/*
 * Reply to 86 (hotspot): [1, values...] when asked, or [2, 1] after a save.
 */
package vn.garrifen.ktvremote.event

class Command86Event (val body: String)
