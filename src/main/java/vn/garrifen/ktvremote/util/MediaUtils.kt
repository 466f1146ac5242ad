package vn.garrifen.ktvremote.util

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.math.BigInteger
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

class MediaUtils {
    companion object {

        /**
         * Null or empty artists are skipped. ("Song", "A", null, "B") gives "Song - A ftB", since
         * the separator has no trailing space.
         */
        fun buildArtistTitle(
            songName: String,
            artist1: String? = null,
            artist2: String? = null,
            artist3: String? = null
        ): String {
            val artists = mutableListOf<String>()
            listOf(
                artist1,
                artist2,
                artist3
            ).forEach { artist ->
                artist?.let {
                    if (it.isNotEmpty()) {
                        artists.add(it)
                    }
                }
            }
            return if (artists.isEmpty()) {
                songName
            } else {
                "$songName - " + artists.joinToString(" ft")
            }
        }

        /**
         * Groups digits in threes with dots and appends " đ". For example, 1234567 gives
         * "1.234.567 đ", and null gives "0 đ".
         */
        fun formatCurrency(currency: Long?): String {
            try {
                val strValue = currency?.toString() ?: "0"
                var reversed = ""
                var index = strValue.length - 1
                while (index >= 0) {
                    reversed += strValue[index]
                    index--
                }

                var value = ""
                index = 0
                while (index < reversed.length) {
                    value += reversed[index]

                    // A dot follows every third digit counted from the right. For 123456, "654321"
                    // becomes "654.321.", reversed to ".123.456", so a leading dot must be
                    // stripped, and for -123456 the dot after the minus sign.
                    if (index % 3 == 2) {
                        value += "."
                    }
                    index++
                }

                var result = ""
                index = value.length - 1
                while (index >= 0) {
                    result += value[index]
                    index--
                }

                value = result
                if (value[0] == '.') {
                    value = value.substring(1)
                }
                value = value.replace("-.", "-")

                return "$value đ"
            } catch (ex: Exception) {
                return currency.toString()
            }
        }

        @Suppress("SpellCheckingInspection")
        private val characters = ('a'..'z') + ('A'..'Z') + ('0'..'9')
        /**
         * Lowercase 32-character hex MD5 of the file. Null if MD5 is unavailable, the file cannot
         * be opened, or a read fails.
         */
        fun md5Checksum(file: File): String? {
            val md = try {
                MessageDigest.getInstance("MD5")
            } catch (e: NoSuchAlgorithmException) {
                return null
            }

            // Get file input stream for reading the file content
            val fis = try {
                FileInputStream(file)
            } catch (e: FileNotFoundException) {
                return null
            }

            // Create byte array to read data in chunks
            val byteArray = ByteArray(8192)
            var bytesCount: Int

            return try {
                // Read file data and update in message digest
                while (fis.read(byteArray).also {
                        bytesCount = it
                    } > 0) {
                    md.update(byteArray, 0, bytesCount)
                }

                // Get the hash's bytes
                val bytes = md.digest()

                // Convert bytes to hex format, left-padded with zeros to 32 characters
                val output = BigInteger(1, bytes).toString(16)
                // BigInteger drops leading zero bytes, so a digest starting 0x0a prints 31 digits;
                // padding restores the "0a" prefix.
                String.format("%32s", output).replace(' ', '0')
            } catch (e: IOException) {
                null
            } finally {
                // Close the input stream
                try {
                    // A close failure is ignored, so an already computed hash is still returned.
                    fis.close()
                } catch (e: IOException) {
                }
            }
        }
    }
}
