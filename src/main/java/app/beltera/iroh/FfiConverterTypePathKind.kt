/*
 * Stores a PathKind as a 4-byte Int equal to its ordinal plus one.
 */
package app.beltera.iroh

public object FfiConverterTypePathKind: FfiConverterRustBuffer<PathKind> {
    override fun read(buf: ByteBuffer) = try {
        // Tag 1 maps to entries[0]. Tag 0, or any tag past the last entry, is out of range and is
        // rethrown as a RuntimeException.
        PathKind.entries[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: PathKind) = 4UL

    override fun write(value: PathKind, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
