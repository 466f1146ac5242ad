package vn.garrifen.ktvremote.p

/**
 * Separate from CodeResult1 and CodeResult2 despite identical fields, since EventBus keys by
 * class.
 */
class CodeResult3 (val code: Int, val result: String)
