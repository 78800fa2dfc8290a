/*
 * Declares the operations on one connection: accepting and opening bidirectional or unidirectional
 * streams, sending and reading datagrams, shutting down, and reading its identity, paths and
 * round-trip time. The stream and datagram calls suspend and may throw IrohException or
 * CancellationException; the simple getters return directly.
 */
package app.beltera.iroh

public interface IrohConnectionInterface {
    
    fun `alpn`(): kotlin.String
    
    @Throws(IrohException::class, kotlin.coroutines.cancellation.CancellationException::class)
    suspend fun `acceptBi`(): IrohStream
    
    @Throws(IrohException::class, kotlin.coroutines.cancellation.CancellationException::class)
    suspend fun `acceptUni`(): IrohRecvStream
    
    @Throws(IrohException::class, kotlin.coroutines.cancellation.CancellationException::class)
    suspend fun `openBi`(): IrohStream
    
    @Throws(IrohException::class, kotlin.coroutines.cancellation.CancellationException::class)
    suspend fun `openUni`(): IrohSendStream
    
    /**
     * Unlike the other calls that throw IrohException, shutdown and trySendDatagram are plain
     * calls, not suspending ones.
     */
    @Throws(IrohException::class)
    fun `shutdown`(`errorCode`: kotlin.ULong, `reason`: kotlin.ByteArray)
    
    fun `maxDatagramSize`(): kotlin.ULong?
    
    @Throws(IrohException::class)
    fun `trySendDatagram`(`data`: kotlin.ByteArray)
    
    @Throws(IrohException::class, kotlin.coroutines.cancellation.CancellationException::class)
    suspend fun `sendDatagram`(`data`: kotlin.ByteArray): kotlin.Unit
    
    @Throws(IrohException::class, kotlin.coroutines.cancellation.CancellationException::class)
    suspend fun `readDatagram`(): kotlin.ByteArray
    
    /**
     * closeReason returns a nullable value directly, while closed suspends and returns a String;
     * neither declares any exceptions.
     */
    fun `closeReason`(): kotlin.String?
    
    suspend fun `closed`(): kotlin.String
    
    fun `stableId`(): kotlin.ULong
    
    fun `remoteId`(): kotlin.String
    
    fun `connType`(): kotlin.String
    
    fun `paths`(): List<ConnPath>
    
    fun `rttMs`(): kotlin.ULong?
    
    
    companion object
}
