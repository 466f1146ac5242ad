/*
 * Wraps a single message string in its own class.
 */
package vn.garrifen.ktvremote.p

class MessageHolder (val message: String)
