package vn.garrifen.ktvremote

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement

fun getString2(resId: Int): String = App.instance.getString(resId)

/**
 * Serializes the given values into a JSON array and sends it with the given opcode.
 */
fun sendMessage(opcode: Short, vararg input: Any) {
    // Arguments of any other type are skipped without error, so every later value moves one slot
    // to the left.
    val params = JsonArray()
    input.forEach { arg ->
        when (arg) {
            is String -> params.add(arg)
            is Number -> params.add(arg)
            is Boolean -> params.add(arg)
            is Char -> params.add(arg)
            is JsonArray -> params.add(arg)
            is JsonElement -> params.add(arg)
            else -> { }
        }
    }

    App.instance.remoteClient?.enqueue(opcode, 0, Gson().toJson(params))
}
