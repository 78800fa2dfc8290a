package app.beltera.iroh

/**
 * Writing side of a stream: sends bytes, finishes or resets the stream, and controls its priority.
 * stopped may yield null instead of an error code.
 */
interface IrohSendStreamInterface {
    @Throws(IrohException::class)
    suspend fun finish()

    fun id(): ULong

    /**
     * Reading priority is declared throwing, unlike id.
     */
    @Throws(IrohException::class)
    fun priority(): Int

    @Throws(IrohException::class)
    fun reset(errorCode: ULong)

    @Throws(IrohException::class)
    suspend fun sendBytes(data: ByteArray)

    @Throws(IrohException::class)
    fun setPriority(priority: Int)

    @Throws(IrohException::class)
    suspend fun stopped(): ULong?

    companion object
}
