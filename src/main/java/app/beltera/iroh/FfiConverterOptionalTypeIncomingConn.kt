/*
 * Encodes an optional incoming connection as one byte, 0 for null or 1 for a value, followed by the value
 * as FfiConverterTypeIncomingConn writes it.
 */
package app.beltera.iroh

public object FfiConverterOptionalTypeIncomingConn: FfiConverterRustBuffer<IncomingConn?> {
    override fun read(buf: ByteBuffer): IncomingConn? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeIncomingConn.read(buf)
    }

    override fun allocationSize(value: IncomingConn?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypeIncomingConn.allocationSize(value)
        }
    }

    override fun write(value: IncomingConn?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeIncomingConn.write(value, buf)
        }
    }
}
