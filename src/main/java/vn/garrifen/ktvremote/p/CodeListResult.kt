/*
 * Pairs an integer code with a list of strings as its result.
 */
package vn.garrifen.ktvremote.p

class CodeListResult (val code: Int, val result: List<String>)
