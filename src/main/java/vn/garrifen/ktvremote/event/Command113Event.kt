package vn.garrifen.ktvremote.event

/**
 * Separate from Command111Event and Command114Event despite identical fields, since EventBus keys by
 * class.
 */
class Command113Event (val code: Int, val result: String)
