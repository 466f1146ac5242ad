/*
 * Reply to 99: the lines the box reports while downloading its player software.
 */
package vn.garrifen.ktvremote.event

class Command99Event (val body: String)
