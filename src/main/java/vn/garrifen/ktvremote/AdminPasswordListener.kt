/*
 * Forwards an entered admin password to the remote client as command 20 with argument 0.
 */
package vn.garrifen.ktvremote

import vn.garrifen.ktvremote.view.AdminPasswordDialog.PasswordListener

class AdminPasswordListener: PasswordListener {
    override fun onPasswordEntered(password: String) {
        App.getApp().remoteClient?.enqueue(
            20,
            0,
            password
        )
    }
}
