/*
 * Unparsed reply to opcode 135, posted under this class on EventBus.
 */
package vn.garrifen.ktvremote.event

class Command135Event (val body: String)
