/*
 * The box's reply to opcode 140, kept as its raw body.
 */
package vn.garrifen.ktvremote.event

class Command140Event (val body: String)
