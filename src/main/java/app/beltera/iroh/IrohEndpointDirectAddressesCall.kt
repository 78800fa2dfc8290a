/*
 * Runs the native direct_addresses method for the endpoint pointer and returns the encoded result
 * buffer, with errors raised through the supplied errorHandler.
 */
package app.beltera.iroh

import com.sun.jna.Pointer

internal class IrohEndpointDirectAddressesCall<E : Exception>(
    private val errorHandler: UniffiRustCallStatusErrorHandler<E>,
    private val pointer: Pointer,
) : (UniffiRustCallStatusStruct.ByReference) -> RustBufferStruct.ByValue {
    override fun invoke(status: UniffiRustCallStatusStruct.ByReference): RustBufferStruct.ByValue {
        val returnValue =
            UniffiLib.uniffi_iroh_kmp_fn_method_irohendpoint_direct_addresses(
                this.pointer,
                status,
            )
        // Must follow the native call, since only then does the status hold its outcome; a failure
        // throws before returnValue is used.
        uniffiCheckCallStatus(errorHandler, status)
        return returnValue
    }
}
