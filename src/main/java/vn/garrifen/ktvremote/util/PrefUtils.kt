/*
 * Reads and writes string settings in the private shared preferences file named config.
 */
package vn.garrifen.ktvremote.util

import android.content.Context

fun Context.getPref(
    key: String,
    defaultValue: String
): String {

    var value = defaultValue
    try {
        // Any exception, or a missing value, yields defaultValue.
        value = this.getSharedPreferences("config", Context.MODE_PRIVATE).getString(key, defaultValue) ?: defaultValue
    } catch (e: Exception) { }
    return value
}

fun Context.savePref(key: String, value: String) {
    // commit writes synchronously and blocks until the value is saved.
    this.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putString(key, value).commit()
}
