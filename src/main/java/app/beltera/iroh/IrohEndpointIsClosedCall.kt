/*
 * Returns the raw Byte from the native is_closed method rather than a Boolean; this class passes
 * the byte back unconverted.
 */
package app.beltera.iroh

import com.sun.jna.Pointer

internal class IrohEndpointIsClosedCall<E : Exception>(
    private val errorHandler: UniffiRustCallStatusErrorHandler<E>,
    private val pointer: Pointer,
) : (UniffiRustCallStatusStruct.ByReference) -> Byte {
    override fun invoke(status: UniffiRustCallStatusStruct.ByReference): Byte {
        val returnValue =
            UniffiLib.uniffi_iroh_kmp_fn_method_irohendpoint_is_closed(
                this.pointer,
                status,
            )
        // Checked first, so a byte is returned only after the native call reported success.
        uniffiCheckCallStatus(errorHandler, status)
        return returnValue
    }
}
