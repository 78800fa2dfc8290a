package app.beltera.iroh

import com.sun.jna.Pointer

/**
 * Passes an IrohEndpoint's pointer to the native clone function and returns the pointer it yields,
 * after checking the status.
 */
internal class IrohEndpointCloneCall<E : Exception>(
    private val errorHandler: UniffiRustCallStatusErrorHandler<E>,
    private val endpoint: IrohEndpoint,
) : (UniffiRustCallStatusStruct.ByReference) -> Pointer {
    override fun invoke(status: UniffiRustCallStatusStruct.ByReference): Pointer {
        val returnValue =
            UniffiLib.uniffi_iroh_kmp_fn_clone_irohendpoint(
                endpoint.pointer!!,
                status,
            )
        uniffiCheckCallStatus(errorHandler, status)
        return returnValue
    }
}
