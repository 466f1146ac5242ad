package util.time.text.format

object DurationFormatter {
    /** Milliseconds as minutes and whole seconds, rounded up: 299500 gives "05:00". */
    fun formatMillis(millis: Long): String {
        val seconds = (millis + 999) / 1000
        return String.format("%02d:%02d", seconds / 60, seconds % 60)
    }
}
