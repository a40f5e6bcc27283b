// Stand-in for the framework runtime's ArrayBuffer and DataView (io.dcloud.uts), which no registry
// serves: a buffer of bytes of its own, and unsigned 8-bit and signed 16- and 32-bit reads from it.
package io.dcloud.uts

import java.nio.ByteBuffer
import java.nio.ByteOrder

class ArrayBuffer internal constructor(internal val bytes: ByteArray) {
    val byteLength: Number get() = bytes.size

    companion object {
        /** Copies the bytes from the buffer's position to its limit, leaving the buffer as it is. */
        fun fromByteBuffer(buffer: ByteBuffer): ArrayBuffer {
            val bytes = ByteArray(buffer.remaining())
            buffer.duplicate().get(bytes)
            return ArrayBuffer(bytes)
        }
    }
}

class DataView(private val buffer: ArrayBuffer) {
    /** Throws IndexOutOfBoundsException when the two bytes do not lie inside the buffer. */
    fun getInt16(byteOffset: Number, littleEndian: Boolean = false): Number =
        bytesAt(byteOffset, 2, littleEndian).short.toInt()

    fun getUint8(byteOffset: Number): Number = buffer.bytes[byteOffset.toInt()].toInt() and 0xFF

    fun getInt32(byteOffset: Number, littleEndian: Boolean = false): Number =
        bytesAt(byteOffset, 4, littleEndian).int

    private fun bytesAt(byteOffset: Number, size: Int, littleEndian: Boolean): ByteBuffer =
        ByteBuffer.wrap(buffer.bytes, byteOffset.toInt(), size)
            .order(if (littleEndian) ByteOrder.LITTLE_ENDIAN else ByteOrder.BIG_ENDIAN)
}
