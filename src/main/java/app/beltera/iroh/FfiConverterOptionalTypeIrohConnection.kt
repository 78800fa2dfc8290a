/*
 * Encodes an optional connection as one byte, 0 for null or 1 for a value, followed by the value
 * as FfiConverterTypeIrohConnection writes it.
 */
package app.beltera.iroh

public object FfiConverterOptionalTypeIrohConnection: FfiConverterRustBuffer<IrohConnection?> {
    override fun read(buf: ByteBuffer): IrohConnection? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeIrohConnection.read(buf)
    }

    override fun allocationSize(value: IrohConnection?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypeIrohConnection.allocationSize(value)
        }
    }

    override fun write(value: IrohConnection?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeIrohConnection.write(value, buf)
        }
    }
}
