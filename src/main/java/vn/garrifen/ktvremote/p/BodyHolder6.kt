package vn.garrifen.ktvremote.p

/**
 * Same shape as other holders; only the class distinguishes its events.
 */
class BodyHolder6 (val body: String)
