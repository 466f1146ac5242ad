/*
 * Reply to 42: the box's language text, such as "vi".
 */
package vn.garrifen.ktvremote.event

class Command42Event (val body: String)
