/*
 * Encodes a list of ConnPath values as a 4-byte element count followed by each element back to
 * back, with each element handled by FfiConverterTypeConnPath.
 */
package app.beltera.iroh

// Lifts/lowers the `List<ConnPath>` values
// that flow between Kotlin and the native library.
public object FfiConverterSequenceTypeConnPath: FfiConverterRustBuffer<List<ConnPath>> {
    override fun read(buf: ByteBuffer): List<ConnPath> {
        val len = buf.getInt()
        // The element reader is called len times in order, and each call advances buf to the next
        // element.
        return List<ConnPath>(len) {
            FfiConverterTypeConnPath.read(buf)
        }
    }

    override fun allocationSize(value: List<ConnPath>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.sumOf { FfiConverterTypeConnPath.allocationSize(it) }
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<ConnPath>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeConnPath.write(it, buf)
        }
    }
}
