/*
 * Carries an IncomingConn across the buffer as two strings followed by the handle of its
 * IrohStream. read, write and allocationSize agree on that order.
 */
package app.beltera.iroh

public object FfiConverterTypeIncomingConn: FfiConverterRustBuffer<IncomingConn> {
    override fun read(buf: ByteBuffer): IncomingConn {
        // The stream is read last, as an 8-byte handle that its converter wraps in a new
        // IrohStream.
        return IncomingConn(
            remoteId = FfiConverterString.read(buf),
            alpn = FfiConverterString.read(buf),
            stream = FfiConverterTypeIrohStream.read(buf),
        )
    }

    override fun allocationSize(value: IncomingConn) = (
            FfiConverterString.allocationSize(value.`remoteId`) +
            FfiConverterString.allocationSize(value.`alpn`) +
            FfiConverterTypeIrohStream.allocationSize(value.`stream`)
    )

    /**
     * Must mirror read: remoteId, then alpn, then stream.
     */
    override fun write(value: IncomingConn, buf: ByteBuffer) {
        FfiConverterString.write(value.`remoteId`, buf)
        FfiConverterString.write(value.`alpn`, buf)
        FfiConverterTypeIrohStream.write(value.`stream`, buf)
    }
}
