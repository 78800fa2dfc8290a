/*
 * Encodes an optional relay mode as one byte, 0 for null or 1 for a value, followed by the value
 * as FfiConverterTypeRelayModeOption writes it.
 */
package app.beltera.iroh

public object FfiConverterOptionalTypeRelayModeOption: FfiConverterRustBuffer<RelayModeOption?> {
    override fun read(buf: ByteBuffer): RelayModeOption? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeRelayModeOption.read(buf)
    }

    override fun allocationSize(value: RelayModeOption?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypeRelayModeOption.allocationSize(value)
        }
    }

    override fun write(value: RelayModeOption?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeRelayModeOption.write(value, buf)
        }
    }
}
