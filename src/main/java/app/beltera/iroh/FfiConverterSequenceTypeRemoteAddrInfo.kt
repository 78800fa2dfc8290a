/*
 * Serializes List<RemoteAddrInfo> as a 4-byte count followed by the elements back to back, each
 * handled by FfiConverterTypeRemoteAddrInfo, so that reading consumes exactly what write produced.
 */
package app.beltera.iroh

// Lifts/lowers the `List<RemoteAddrInfo>` values
// that flow between Kotlin and the native library.
public object FfiConverterSequenceTypeRemoteAddrInfo: FfiConverterRustBuffer<List<RemoteAddrInfo>> {
    override fun read(buf: ByteBuffer): List<RemoteAddrInfo> {
        val len = buf.getInt()
        return List<RemoteAddrInfo>(len) {
            FfiConverterTypeRemoteAddrInfo.read(buf)
        }
    }

    override fun allocationSize(value: List<RemoteAddrInfo>): ULong {
        val sizeForLength = 4UL
        // The size is the 4-byte count plus each element's own size, so an empty list needs only 4
        // bytes.
        val sizeForItems = value.sumOf { FfiConverterTypeRemoteAddrInfo.allocationSize(it) }
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<RemoteAddrInfo>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeRemoteAddrInfo.write(it, buf)
        }
    }
}
