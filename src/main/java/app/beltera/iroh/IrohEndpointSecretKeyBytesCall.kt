/*
 * Calls the native secret_key_bytes method for the endpoint pointer and returns the key material
 * still encoded in a buffer, after the status check.
 */
package app.beltera.iroh

import com.sun.jna.Pointer

internal class IrohEndpointSecretKeyBytesCall<E : Exception>(
    private val errorHandler: UniffiRustCallStatusErrorHandler<E>,
    private val pointer: Pointer,
) : (UniffiRustCallStatusStruct.ByReference) -> RustBufferStruct.ByValue {
    override fun invoke(status: UniffiRustCallStatusStruct.ByReference): RustBufferStruct.ByValue {
        val returnValue =
            UniffiLib.uniffi_iroh_kmp_fn_method_irohendpoint_secret_key_bytes(
                this.pointer,
                status,
            )
        // A failed status throws here, so a buffer reaches the caller only after success.
        uniffiCheckCallStatus(errorHandler, status)
        return returnValue
    }
}
