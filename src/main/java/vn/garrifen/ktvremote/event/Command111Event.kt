package vn.garrifen.ktvremote.event

/**
 * Separate from Command113Event and Command114Event despite identical fields, since EventBus keys by
 * class.
 */
class Command111Event (val code: Int, val result: String)
