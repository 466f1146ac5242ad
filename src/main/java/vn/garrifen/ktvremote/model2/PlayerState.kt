/*
 * Mutable holder of playback status. Fields start empty, zero or false until they are set.
 */
package vn.garrifen.ktvremote.model2

class PlayerState {
    var status: String = ""
    var progress: Long = 0
    var message: String = ""
    var playing: Boolean = false
    var loading: Boolean = false
    var duration: Int = 0

}
