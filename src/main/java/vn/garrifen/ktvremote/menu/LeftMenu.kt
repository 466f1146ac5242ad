package vn.garrifen.ktvremote.menu

/**
 * One row of the phone's left drawer: its label, the type MainMobileActivity matches on and its
 * icon.
 */
class LeftMenu(val title: String, val type: Int, val icon: Int)
