/*
 * Error handler for calls that declare no error type: an error reported by such a call is
 * unexpected, so its buffer is freed and an InternalException is thrown instead.
 */
package app.beltera.iroh

object UniffiNullRustCallStatusErrorHandler : UniffiRustCallStatusErrorHandler<InternalException> {
    override fun lift(errorBuf: RustBufferStruct.ByValue): InternalException {
        RustBufferHelper.free(errorBuf)
        return InternalException("Unexpected CALL_ERROR")
    }
}
