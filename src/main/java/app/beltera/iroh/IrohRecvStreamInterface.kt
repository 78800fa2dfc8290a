/*
 * Reading side of a stream. Each read is capped by its argument (exact n or at most max bytes) and
 * may return null, while stop acts without suspending.
 */
package app.beltera.iroh

interface IrohRecvStreamInterface {
    fun id(): ULong

    @Throws(IrohException::class)
    suspend fun readExact(n: UInt): ByteArray?

    @Throws(IrohException::class)
    suspend fun readToEnd(max: UInt): ByteArray?

    @Throws(IrohException::class)
    suspend fun recv(max: UInt): ByteArray?

    @Throws(IrohException::class)
    fun stop(errorCode: ULong)

    companion object
}
