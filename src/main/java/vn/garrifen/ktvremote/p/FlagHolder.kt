/*
 * Wraps a single Boolean flag in its own class.
 */
package vn.garrifen.ktvremote.p

class FlagHolder (val flag: Boolean)
