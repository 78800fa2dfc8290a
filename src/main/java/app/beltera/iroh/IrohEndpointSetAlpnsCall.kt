/*
 * Sends a list of ALPN strings to the native set_alpns method for the endpoint pointer, then
 * checks the status so that a failure throws.
 */
package app.beltera.iroh

import com.sun.jna.Pointer

internal class IrohEndpointSetAlpnsCall<E : Exception>(
    private val errorHandler: UniffiRustCallStatusErrorHandler<E>,
    private val pointer: Pointer,
    private val alpns: List<String>,
) : (UniffiRustCallStatusStruct.ByReference) -> Unit {
    override fun invoke(status: UniffiRustCallStatusStruct.ByReference) {
        UniffiLib.uniffi_iroh_kmp_fn_method_irohendpoint_set_alpns(
            this.pointer,
            FfiConverterSequenceString.lower(alpns),
            status,
        )
        uniffiCheckCallStatus(errorHandler, status)
    }
}
