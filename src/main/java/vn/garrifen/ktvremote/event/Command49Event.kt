/*
 * Reply to 49: [1, values...] when asked, or [2, 0, "Saved"] after a save.
 */
package vn.garrifen.ktvremote.event

class Command49Event (val body: String)
