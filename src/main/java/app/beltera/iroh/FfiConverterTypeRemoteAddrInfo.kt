/*
 * Converts RemoteAddrInfo to and from a byte buffer by handing each field to its own converter in
 * a fixed order: addr, kind, usage.
 */
package app.beltera.iroh

public object FfiConverterTypeRemoteAddrInfo: FfiConverterRustBuffer<RemoteAddrInfo> {
    override fun read(buf: ByteBuffer): RemoteAddrInfo {
        return RemoteAddrInfo(
            addr = FfiConverterString.read(buf),
            kind = FfiConverterTypePathKind.read(buf),
            usage = FfiConverterString.read(buf),
        )
    }

    /**
     * The size is the sum of the field sizes, so it covers everything write puts into the buffer.
     */
    override fun allocationSize(value: RemoteAddrInfo) = (
            FfiConverterString.allocationSize(value.addr)
            + FfiConverterTypePathKind.allocationSize(value.kind)
            + FfiConverterString.allocationSize(value.usage)
    )

    override fun write(value: RemoteAddrInfo, buf: ByteBuffer) {
            FfiConverterString.write(value.addr, buf)
            FfiConverterTypePathKind.write(value.kind, buf)
            FfiConverterString.write(value.usage, buf)
    }
}
