/*
 * Encodes and decodes one framed socket message: a 12-byte little-endian header followed by an
 * optional UTF-8 body. The header holds, in order, the two-byte marker 0x22C3, the two-byte
 * command, the four-byte command id and the four-byte body length. toBytes writes that layout. The
 * companion read() parses the same layout back from a blocking InputStream, using readShort and
 * readInt for each field. read() returns null when the header is short or its marker does not
 * match.
 */
package vn.garrifen.ktvremote.socket

import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.Charset

class SocketCommand @JvmOverloads constructor(
    val command: Short = 0,
    val commandId: Int = 0,
    val body: String = ""
) {
    private val TAG = "SocketCommand"

    /**
     * Builds a frame of 12 + N bytes, where N is the UTF-8 byte count of body. For example, body
     * "ab" gives 14 bytes, with bytes 8..11 set to 2,0,0,0. Any exception is logged and turned
     * into a zero-length array, which callers must treat as nothing to send.
     */
    fun toBytes(): ByteArray {
        return try {
            var bodyBytes: ByteArray? = null //bytes charsequence
            // The length is taken from the encoded bytes, not from the characters, so each
            // character that encodes to two UTF-8 bytes adds 2.
            val bodyLen = if (body.isNotEmpty()) {
                bodyBytes = body.toByteArray(charset("UTF-8")) // byte字节数组
                bodyBytes.size
            } else {
                0
            }
            val totalLen = 12 + bodyLen
            // 保存最终要返回的字节数组
            val outByteArr = ByteArray(totalLen)
            //两位 插入包头 (0x22C3, 小端)
            outByteArr[0] = 195.toByte()
            // 195 and 34 are the low and high bytes of 0x22C3; read() checks this pair as the
            // short 8899.
            outByteArr[1] = 34.toByte()
            //两位 插入命令类型
            outByteArr[2] = (command.toInt() and 255).toByte()
            outByteArr[3] = ((command.toInt() shr 8) and 255).toByte()
            //四位 插入命令 ID
            outByteArr[4] = (commandId and 255).toByte()
            outByteArr[5] = ((commandId shr 8) and 255).toByte()
            outByteArr[6] = ((commandId shr 16) and 255).toByte()
            outByteArr[7] = ((commandId shr 24) and 255).toByte()
            //四位 插入命令消息内容长度
            if (body.isNotEmpty()) {
                outByteArr[8] = (bodyLen and 255).toByte()
                outByteArr[9] = ((bodyLen shr 8) and 255).toByte()
                outByteArr[10] = ((bodyLen shr 16) and 255).toByte()
                outByteArr[11] = ((bodyLen shr 24) and 255).toByte()
                //插入命令消息内容（注意这里可能为空）
                bodyBytes?.let {
                    System.arraycopy(it, 0, outByteArr, 12, bodyLen)
                }
            }


            //返回字节数组
            outByteArr
        } catch (e1: java.lang.Exception) {
            Log.e(TAG, "----- error writeNewSocketCommand " + e1.message)
            e1.printStackTrace()
            ByteArray(0)
        }
    }

    override fun toString(): String {
        return "SocketCommand[$command][id: $commandId][body: $body]"
    }

    companion object {
        /**
         *
         * @param arr byte[]
         * @return Short
         */
        private fun readShort(arr: ByteArray): Short {
            // Reads the first two bytes low-first; for example [195, 34] gives 0x22C3 = 8899.
            val bb = ByteBuffer.wrap(arr).order(ByteOrder.LITTLE_ENDIAN)
            return bb.short
        }

        /**
         *
         * @param arr byte[]
         * @return Int
         */
        private fun readInt(arr: ByteArray): Int {
            val bb = ByteBuffer.wrap(arr).order(ByteOrder.LITTLE_ENDIAN)
            return bb.int
        }

        /**
         *
         * @param inputStream InputStream
         * @return SocketCommand?
         */
        @Suppress("DuplicatedCode")
        @Throws(IOException::class)
        fun read(inputStream: InputStream): SocketCommand? {
            // Returns null without a body read when the header cannot be completed or the marker
            // differs. The header bytes already taken from the stream are consumed either way.
            val allHeads = ByteArray(12)
            // A stream may hand the header over in several reads
            var len = inputStream.read(allHeads)
            // A partial header is topped up until all 12 bytes arrive or the stream ends.
            while (len in 1..11) {
                val more = inputStream.read(allHeads, len, 12 - len)
                if (more == -1) break
                len += more
            }
            // 包头必须是 0x22C3 (8899)
            if ((len != -1) && (len == 12) && (readShort(byteArrayOf(allHeads[0], allHeads[1])) == 8899.toShort())) {
                val command = readShort(byteArrayOf(allHeads[2], allHeads[3]))
                val commandId = readInt(byteArrayOf(allHeads[4], allHeads[5], allHeads[6], allHeads[7]))
                val bodyLen = readInt(byteArrayOf(allHeads[8], allHeads[9], allHeads[10], allHeads[11]))
                // bodyLen is a signed Int, so zero or a negative value gives an empty body and
                // nothing more is read.
                val body = if (bodyLen > 0) {
                    // body
                    var hasData = true
                    val contents = ByteArrayOutputStream()
                    var currLen = 0
                    // Each read asks for at most 1024 bytes.
                    val bufLen = if (bodyLen < 1024) bodyLen else 1024
                    var data = ByteArray(bufLen)
                    while (hasData) {
                        val lenData = inputStream.read(data)
                        if (lenData == -1) {
                            // A stream that ends mid-body raises an IOException rather than
                            // returning a truncated message.
                            throw IOException("Stream ended before message body was complete")
                        }
                        contents.write(data, 0, lenData)
                        currLen += lenData
                        if (currLen == bodyLen) {
                            hasData = false
                            // has finished
                        }
                        // The next buffer shrinks to what is still missing, so a read never pulls
                        // bytes from the following frame. For bodyLen 2500 with full reads, the
                        // reads ask for 1024, 1024, then 452.
                        val remainding = bodyLen - currLen
                        data = if (remainding < 1024) {
                            ByteArray(remainding)
                        } else {
                            ByteArray(bufLen)
                        }
                    }
                    contents.flush()
                    // Decoding waits for the whole body, so a multi-byte character split across
                    // chunks is still decoded whole.
                    String(contents.toByteArray(), Charset.forName("UTF-8"))
                } else {
                    ""
                }

                return SocketCommand(
                    command,
                    commandId,
                    body
                )
            }
            return null
        }
    }
}
