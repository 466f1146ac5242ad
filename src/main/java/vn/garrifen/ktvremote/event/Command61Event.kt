/*
 * Reply to 61: three '|'-separated fields, the last being the stable or beta update entry.
 */
package vn.garrifen.ktvremote.event

class Command61Event (val body: String)
