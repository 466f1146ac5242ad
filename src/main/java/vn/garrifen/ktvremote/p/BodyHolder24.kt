package vn.garrifen.ktvremote.p

/**
 * Same shape as other holders; only the class distinguishes its events.
 */
class BodyHolder24 (val body: String)
