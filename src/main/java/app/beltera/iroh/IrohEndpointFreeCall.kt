/*
 * Releases the native endpoint behind the stored pointer, then passes the status to
 * uniffiCheckCallStatus so that a failure comes back as errorHandler's exception.
 */
package app.beltera.iroh

import com.sun.jna.Pointer

internal class IrohEndpointFreeCall<E : Exception>(
    private val errorHandler: UniffiRustCallStatusErrorHandler<E>,
    private val pointer: Pointer,
) : (UniffiRustCallStatusStruct.ByReference) -> Unit {
    override fun invoke(status: UniffiRustCallStatusStruct.ByReference) {
        UniffiLib.uniffi_iroh_kmp_fn_free_irohendpoint(this.pointer, status)
        uniffiCheckCallStatus(errorHandler, status)
    }
}
