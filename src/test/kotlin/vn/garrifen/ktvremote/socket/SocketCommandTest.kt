/*
 * Tests SocketCommand's framing: toBytes writes a 12-byte header and then the UTF-8 body, and read
 * parses frames one after another from one stream. ChunkedStream caps each read to mimic a socket,
 * so read must gather a header or body split across reads. A header that lacks the leading magic
 * bytes makes read return null.
 */
package vn.garrifen.ktvremote.socket

import java.io.ByteArrayInputStream
import java.io.InputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SocketCommandTest {

    /** Hands out at most [chunk] bytes per read, as a socket does. */
    private class ChunkedStream(bytes: ByteArray, private val chunk: Int) : InputStream() {
        private val source = ByteArrayInputStream(bytes)
        override fun read(): Int = source.read()
        /**
         * Only the bulk read is capped, so any reader using it sees at most chunk bytes per call.
         */
        override fun read(b: ByteArray, off: Int, len: Int): Int = source.read(b, off, minOf(len, chunk))
    }

    @Test
    fun frameIsWrittenAndReadBackWithALongBody() {
        // The body has 2703 characters but 2705 UTF-8 bytes, because "à" and "á" take two bytes
        // each.
        val body = "[\"Bài hát\"," + (1..700).joinToString(",") + "]"
        val bytes = SocketCommand(116, 42, body).toBytes()

        // The frame is 12 + 2705 = 2717 bytes, so the count checks the byte length, not the
        // character length.
        assertEquals(12 + body.toByteArray(Charsets.UTF_8).size, bytes.size)
        // The masks undo the sign of Kotlin bytes, since 0xC3 would otherwise read as -61. Command
        // 116 sits in bytes 2 and 3 as 116 then 0.
        assertEquals(listOf(0xC3, 0x22, 116, 0), bytes.take(4).map { it.toInt() and 0xFF })

        // At 700 bytes per read, the first frame needs at least four reads. A body-less frame
        // follows to check that read stops exactly at the frame's end.
        val stream = ChunkedStream(bytes + SocketCommand(16).toBytes(), 700)
        val first = SocketCommand.read(stream)!!
        assertEquals(116.toShort(), first.command)
        assertEquals(42, first.commandId)
        assertEquals(body, first.body)
        val second = SocketCommand.read(stream)!!
        assertEquals(16.toShort(), second.command)
        assertEquals("", second.body)
    }

    @Test
    fun headerSplitAcrossReadsIsReadWhole() {
        // With reads of 5 bytes, the 12-byte header arrives in pieces of 5, 5 and 2.
        val stream = ChunkedStream(SocketCommand(13, 7, "[1]").toBytes() + SocketCommand(16).toBytes(), 5)
        assertEquals("[1]", SocketCommand.read(stream)!!.body)
        assertEquals(16.toShort(), SocketCommand.read(stream)!!.command)
    }

    @Test
    fun headerWithoutTheMagicIsNoCommand() {
        val bytes = SocketCommand(13, 0, "[]").toBytes()
        // Zeroing the first byte breaks the magic.
        bytes[0] = 0
        assertNull(SocketCommand.read(ByteArrayInputStream(bytes)))
    }
}
