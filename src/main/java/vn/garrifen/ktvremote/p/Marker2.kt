package vn.garrifen.ktvremote.p

/**
 * Carries no data; when posted, its class alone identifies the event.
 */
class Marker2
