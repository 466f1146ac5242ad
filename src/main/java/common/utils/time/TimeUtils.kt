/*
 * Formats a Date with a caller's pattern in the default locale, and a count of seconds as clock
 * text.
 */
package common.utils.time

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object TimeUtils {
    fun formatDate(pattern: String, date: Date): String = SimpleDateFormat(pattern, Locale.getDefault()).format(date)

    /** A duration in seconds as text: "215" gives "03:35", an hour or more "1:02:05". */
    fun formatDuration(seconds: String): String {
        // Throws NumberFormatException unless the text is a whole number.
        val total = seconds.toLong()
        val h = total / 3600
        return if (h > 0) String.format("%d:%02d:%02d", h, total / 60 % 60, total % 60)
        else String.format("%02d:%02d", total / 60, total % 60)
    }
}
