/*
 * Marker event with no fields; its class name alone identifies it.
 */
package vn.garrifen.ktvremote.event

class DefaultTabEvent
