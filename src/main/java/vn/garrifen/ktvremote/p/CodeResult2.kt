package vn.garrifen.ktvremote.p

/**
 * Separate from CodeResult1 and CodeResult3 despite identical fields, since EventBus keys by
 * class.
 */
class CodeResult2 (val code: Int, val result: String)
