/*
 * Calls the native bound_sockets method on the endpoint pointer and returns the buffer still
 * encoded; this class does no decoding.
 */
package app.beltera.iroh

import com.sun.jna.Pointer

internal class IrohEndpointBoundSocketsCall<E : Exception>(
    private val errorHandler: UniffiRustCallStatusErrorHandler<E>,
    private val pointer: Pointer,
) : (UniffiRustCallStatusStruct.ByReference) -> RustBufferStruct.ByValue {
    override fun invoke(status: UniffiRustCallStatusStruct.ByReference): RustBufferStruct.ByValue {
        val returnValue =
            UniffiLib.uniffi_iroh_kmp_fn_method_irohendpoint_bound_sockets(
                this.pointer,
                status,
            )
        // The check runs after the native call and before the return, so an error status surfaces
        // as an exception of type E.
        uniffiCheckCallStatus(errorHandler, status)
        return returnValue
    }
}
