/*
 * Encodes an optional remote info as one byte, 0 for null or 1 for a value, followed by the value
 * as FfiConverterTypeRemoteInfo writes it.
 */
package app.beltera.iroh

public object FfiConverterOptionalTypeRemoteInfo: FfiConverterRustBuffer<RemoteInfo?> {
    override fun read(buf: ByteBuffer): RemoteInfo? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeRemoteInfo.read(buf)
    }

    override fun allocationSize(value: RemoteInfo?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypeRemoteInfo.allocationSize(value)
        }
    }

    override fun write(value: RemoteInfo?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeRemoteInfo.write(value, buf)
        }
    }
}
