/*
 * Converts RemoteInfo to and from a byte buffer as its id string followed by the sequence of
 * RemoteAddrInfo entries, each encoded by its own converter.
 */
package app.beltera.iroh

public object FfiConverterTypeRemoteInfo: FfiConverterRustBuffer<RemoteInfo> {
    override fun read(buf: ByteBuffer): RemoteInfo {
        return RemoteInfo(
            id = FfiConverterString.read(buf),
            addrs = FfiConverterSequenceTypeRemoteAddrInfo.read(buf),
        )
    }

    override fun allocationSize(value: RemoteInfo) = (
            FfiConverterString.allocationSize(value.id)
            + FfiConverterSequenceTypeRemoteAddrInfo.allocationSize(value.addrs)
    )

    /**
     * The write order must match read: id first, then addrs.
     */
    override fun write(value: RemoteInfo, buf: ByteBuffer) {
            FfiConverterString.write(value.id, buf)
            FfiConverterSequenceTypeRemoteAddrInfo.write(value.addrs, buf)
    }
}
