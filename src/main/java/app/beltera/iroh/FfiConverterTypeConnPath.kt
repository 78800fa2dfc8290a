/*
 * Serializes ConnPath as its four fields in a fixed order: the addr string, the path kind, the
 * selected flag and the optional round-trip time, each written by its own converter. read must
 * consume the fields in the same order write emits them, and allocationSize adds up the same four
 * parts so the buffer can hold write's output.
 */
package app.beltera.iroh

// Lifts/lowers the `ConnPath` values
// that flow between Kotlin and the native library.
public object FfiConverterTypeConnPath: FfiConverterRustBuffer<ConnPath> {
    override fun read(buf: ByteBuffer): ConnPath {
        return ConnPath(
            FfiConverterString.read(buf),
            FfiConverterTypePathKind.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterOptionalULong.read(buf),
        )
    }

    override fun allocationSize(value: ConnPath): ULong {
        return (
            FfiConverterString.allocationSize(value.addr) +
            FfiConverterTypePathKind.allocationSize(value.kind) +
            FfiConverterBoolean.allocationSize(value.isSelected) +
            FfiConverterOptionalULong.allocationSize(value.rttMs)
        )
    }

    override fun write(value: ConnPath, buf: ByteBuffer) {
        FfiConverterString.write(value.addr, buf)
        FfiConverterTypePathKind.write(value.kind, buf)
        FfiConverterBoolean.write(value.isSelected, buf)
        FfiConverterOptionalULong.write(value.rttMs, buf)
    }
}
