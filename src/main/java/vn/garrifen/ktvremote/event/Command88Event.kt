/*
 * Reply to 88 (YouTube settings): [1, values...] when asked, or [2, 0, "Saved"] after a save.
 */
package vn.garrifen.ktvremote.event

class Command88Event (val body: String)
