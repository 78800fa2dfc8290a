/*
 * Lowers data into a native buffer and passes it with the endpoint pointer to the native sign
 * method, returning the encoded result once the status check passes.
 */
package app.beltera.iroh

import com.sun.jna.Pointer

internal class IrohEndpointSignCall<E : Exception>(
    private val errorHandler: UniffiRustCallStatusErrorHandler<E>,
    private val pointer: Pointer,
    private val data: ByteArray,
) : (UniffiRustCallStatusStruct.ByReference) -> RustBufferStruct.ByValue {
    override fun invoke(status: UniffiRustCallStatusStruct.ByReference): RustBufferStruct.ByValue {
        val returnValue =
            UniffiLib.uniffi_iroh_kmp_fn_method_irohendpoint_sign(
                this.pointer,
                FfiConverterByteArray.lower(data),
                status,
            )
        uniffiCheckCallStatus(errorHandler, status)
        return returnValue
    }
}
