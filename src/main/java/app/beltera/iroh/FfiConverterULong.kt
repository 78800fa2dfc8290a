/*
 * Passes a ULong as a signed Long with the same 64 bits, and uses 8 bytes in buffers.
 */
package app.beltera.iroh

public object FfiConverterULong: FfiConverter<ULong, Long> {
    override fun lift(value: Long): ULong {
        return value.toULong()
    }

    override fun read(buf: ByteBuffer): ULong {
        return lift(buf.getLong())
    }

    override fun lower(value: ULong): Long {
        // Values above Long.MAX_VALUE wrap to negative numbers, so 2^63 becomes Long.MIN_VALUE,
        // and lift restores them.
        return value.toLong()
    }

    override fun allocationSize(value: ULong) = 8UL

    override fun write(value: ULong, buf: ByteBuffer) {
        buf.putLong(value.toLong())
    }
}
