package vn.garrifen.ktvremote.p

/**
 * Separate from CodeResult2 and CodeResult3 despite identical fields, since EventBus keys by
 * class.
 */
class CodeResult1 (val code: Int, val result: String)
