package vn.garrifen.ktvremote

/**
 * Where the karaoke box answers: the phone hotspot's gateway, 192.168.43.1, with TCP 1688 and
 * HTTP 8081, unless the ktv.box.host, ktv.box.port and ktv.box.httpPort system properties point
 * elsewhere (such as the box stand-in on this machine).
 */
object BoxAddress {
    val host: String get() = System.getProperty("ktv.box.host", "192.168.43.1")
    val port: Int get() = Integer.getInteger("ktv.box.port", 1688)
    val httpPort: Int get() = Integer.getInteger("ktv.box.httpPort", 8081)
}
