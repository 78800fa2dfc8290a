/*
 * Turns the error buffer of a call that reported an error into the exception to throw.
 */
package app.beltera.iroh

public interface UniffiRustCallStatusErrorHandler<E> {
    fun lift(errorBuf: RustBufferStruct.ByValue): E
}
