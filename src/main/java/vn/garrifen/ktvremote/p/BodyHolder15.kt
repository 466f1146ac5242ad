package vn.garrifen.ktvremote.p

/**
 * Same shape as other holders; only the class distinguishes its events.
 */
class BodyHolder15 (val body: String)
