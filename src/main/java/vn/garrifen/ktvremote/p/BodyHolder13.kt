package vn.garrifen.ktvremote.p

/**
 * EventBus keys by class name, so this type gets its own channel.
 */
class BodyHolder13 (val body: String)
