package vn.garrifen.ktvremote.p

/**
 * Same shape as other holders; only the class distinguishes its events.
 */
class BodyHolder30 (val body: String)
