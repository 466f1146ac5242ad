package vn.garrifen.ktvremote.event

/**
 * The box's reply to opcode 137; EventBus keys by class, so it has its own channel.
 */
class Command137Event (val body: String)
