package vn.garrifen.ktvremote.p

/**
 * Same shape as other holders; only the class distinguishes its events.
 */
class BodyHolder33 (val body: String)
