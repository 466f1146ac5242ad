package vn.garrifen.ktvremote.p

/**
 * Separate class from other holders so its events reach only its observers.
 */
class BodyHolder5 (val body: String)
