/*
 * Lifts the error buffer from a failed call into an IrohException using FfiConverterTypeIrohError.
 */
package app.beltera.iroh

object IrohExceptionErrorHandler : UniffiRustCallStatusErrorHandler<IrohException> {
    override fun lift(errorBuf: RustBufferStruct.ByValue): IrohException = FfiConverterTypeIrohError.lift(errorBuf)
}
