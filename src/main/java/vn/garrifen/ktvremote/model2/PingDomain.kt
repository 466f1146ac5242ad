/*
 * Plain value pairing a domain with its ping, both kept as strings.
 */
package vn.garrifen.ktvremote.model2

data class PingDomain(val domain: String, val ping: String)
