/*
 * Wraps the native addr method as a function of a call status, so the caller supplies the status
 * struct and receives the raw returned buffer.
 */
package app.beltera.iroh

import com.sun.jna.Pointer

internal class IrohEndpointAddrCall<E : Exception>(
    private val errorHandler: UniffiRustCallStatusErrorHandler<E>,
    private val pointer: Pointer,
) : (UniffiRustCallStatusStruct.ByReference) -> RustBufferStruct.ByValue {
    override fun invoke(status: UniffiRustCallStatusStruct.ByReference): RustBufferStruct.ByValue {
        val returnValue =
            UniffiLib.uniffi_iroh_kmp_fn_method_irohendpoint_addr(
                this.pointer,
                status,
            )
        // The status is checked before returning, so a failed call throws rather than handing back
        // the buffer.
        uniffiCheckCallStatus(errorHandler, status)
        return returnValue
    }
}
