/*
 * Reads and writes the big-endian values the converters exchange with the native library, over a
 * java.nio.ByteBuffer that asByteBuffer builds on a RustBuffer's memory.
 */
package app.beltera.iroh

class ByteBuffer(private val buffer: java.nio.ByteBuffer) {
    init {
        // JNA hands out its views in the platform's byte order.
        buffer.order(java.nio.ByteOrder.BIG_ENDIAN)
    }

    fun get(): Byte = buffer.get()

    /**
     * Copies the next n bytes out of the buffer.
     */
    fun get(n: Int): ByteArray = ByteArray(n).also { buffer.get(it) }

    fun put(value: Byte) {
        buffer.put(value)
    }

    fun put(src: ByteArray) {
        buffer.put(src)
    }

    fun getInt(): Int = buffer.getInt()

    fun putInt(value: Int) {
        buffer.putInt(value)
    }

    fun getLong(): Long = buffer.getLong()

    fun putLong(value: Long) {
        buffer.putLong(value)
    }

    /**
     * How many bytes have been read or written so far.
     */
    fun position(): Int = buffer.position()
}
