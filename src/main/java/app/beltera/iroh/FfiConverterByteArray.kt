/*
 * Encodes a ByteArray as a 4-byte length followed by the bytes, also when it is passed on its own
 * in a RustBuffer.
 */
package app.beltera.iroh

public object FfiConverterByteArray: FfiConverterRustBuffer<ByteArray> {
    override fun read(buf: ByteBuffer): ByteArray {
        val len = buf.getInt()
        return buf.get(len)
    }

    override fun allocationSize(value: ByteArray): ULong {
        return 4UL + value.size.toULong()
    }

    override fun write(value: ByteArray, buf: ByteBuffer) {
        buf.putInt(value.size)
        buf.put(value)
    }
}
