package vn.garrifen.ktvremote.event

/**
 * Separate from Command113Event and Command111Event despite identical fields, since EventBus keys by
 * class.
 */
class Command114Event (val code: Int, val result: String)
