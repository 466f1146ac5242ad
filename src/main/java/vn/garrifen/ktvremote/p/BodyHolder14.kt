package vn.garrifen.ktvremote.p

/**
 * Separate class from other holders so its events reach only its observers.
 */
class BodyHolder14 (val body: String)
