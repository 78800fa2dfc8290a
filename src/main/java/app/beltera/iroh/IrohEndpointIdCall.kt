/*
 * Calls the native id method for the endpoint pointer and returns the encoded buffer once
 * uniffiCheckCallStatus has accepted the status.
 */
package app.beltera.iroh

import com.sun.jna.Pointer

internal class IrohEndpointIdCall<E : Exception>(
    private val errorHandler: UniffiRustCallStatusErrorHandler<E>,
    private val pointer: Pointer,
) : (UniffiRustCallStatusStruct.ByReference) -> RustBufferStruct.ByValue {
    override fun invoke(status: UniffiRustCallStatusStruct.ByReference): RustBufferStruct.ByValue {
        val returnValue = UniffiLib.uniffi_iroh_kmp_fn_method_irohendpoint_id(this.pointer, status)
        // If the status reports an error, errorHandler's exception is thrown and no buffer is
        // returned.
        uniffiCheckCallStatus(errorHandler, status)
        return returnValue
    }
}
