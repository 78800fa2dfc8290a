/*
 * Invokes the native home_relay method on the stored pointer and returns its raw buffer once the
 * status check has passed.
 */
package app.beltera.iroh

import com.sun.jna.Pointer

internal class IrohEndpointHomeRelayCall<E : Exception>(
    private val errorHandler: UniffiRustCallStatusErrorHandler<E>,
    private val pointer: Pointer,
) : (UniffiRustCallStatusStruct.ByReference) -> RustBufferStruct.ByValue {
    override fun invoke(status: UniffiRustCallStatusStruct.ByReference): RustBufferStruct.ByValue {
        val returnValue =
            UniffiLib.uniffi_iroh_kmp_fn_method_irohendpoint_home_relay(
                this.pointer,
                status,
            )
        // An error status throws here, so a returned buffer always comes from a call that reported
        // success.
        uniffiCheckCallStatus(errorHandler, status)
        return returnValue
    }
}
