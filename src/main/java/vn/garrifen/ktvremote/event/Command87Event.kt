/*
 * Reply to 87: rows of [domain, "NN ms"], which change on every request.
 */
package vn.garrifen.ktvremote.event

class Command87Event (val body: String)
