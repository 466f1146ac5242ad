/*
 * Body of the box's reply to opcode 126, left for observers to parse.
 */
package vn.garrifen.ktvremote.event

class Command126Event (val body: String)
