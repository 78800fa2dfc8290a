/*
 * Declares an async stream with a send half and a receive half. The send side can write bytes,
 * close gracefully with finish, or cancel with reset. The receive side can read an exact count,
 * one chunk or everything left, each capped by a size, and stop asks the peer to stop sending.
 * Every suspending call may also throw CancellationException when its coroutine is cancelled.
 */
package app.beltera.iroh

import kotlin.coroutines.cancellation.CancellationException

interface IrohStreamInterface {
    /**
     * Suspends until the bytes are accepted, and reports failure as IrohException.
     */
    @Throws(IrohException::class, CancellationException::class)
    suspend fun sendBytes(data: ByteArray): Unit

    /**
     * Update the scheduling priority for this stream.
     */
    @Throws(IrohException::class)
    fun setPriority(priority: Int): Unit

    /**
     * Abruptly cancel this stream.
     */
    @Throws(IrohException::class)
    fun reset(errorCode: ULong): Unit

    /**
     * Gracefully close this stream.
     */
    @Throws(IrohException::class, CancellationException::class)
    suspend fun finish(): Unit

    /**
     * Read exactly `n` bytes.
     */
    @Throws(IrohException::class, CancellationException::class)
    suspend fun readExact(n: UInt): ByteArray

    /**
     * Read up to `max` bytes in one chunk, or null at the end of the stream.
     */
    @Throws(IrohException::class, CancellationException::class)
    suspend fun recv(max: UInt): ByteArray?

    /**
     * Read the rest of the stream up to `max` bytes.
     */
    @Throws(IrohException::class, CancellationException::class)
    suspend fun readToEnd(max: UInt): ByteArray

    /**
     * The stream's scheduling priority.
     */
    @Throws(IrohException::class)
    fun priority(): Int

    /**
     * Tell the peer to stop sending on this stream.
     */
    @Throws(IrohException::class)
    fun stop(errorCode: ULong): Unit

    /**
     * The two halves carry separate ids, read through sendId and recvId.
     */
    fun sendId(): ULong

    fun recvId(): ULong

    /**
     * Round-trip time in milliseconds, if known.
     */
    fun rttMs(): ULong?

    companion object
}
