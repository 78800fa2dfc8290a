/*
 * JNA structure that a native call fills with its outcome: a code (0 success, 1 error, 2
 * unexpected error) and a buffer carrying the error, if any.
 */
package app.beltera.iroh

import com.sun.jna.Structure

@Structure.FieldOrder("code", "errorBuf")
open class UniffiRustCallStatusStruct(
    @JvmField var code: Byte = 0,
    @JvmField var errorBuf: RustBufferStruct.ByValue = RustBufferStruct.ByValue(),
) : Structure() {
    class ByValue(
        code: Byte = 0,
        errorBuf: RustBufferStruct.ByValue = RustBufferStruct.ByValue(),
    ) : UniffiRustCallStatusStruct(code, errorBuf), Structure.ByValue

    /**
     * Passed as a pointer, so JNA reads back what the native side wrote once the call returns.
     */
    class ByReference(
        code: Byte = 0,
        errorBuf: RustBufferStruct.ByValue = RustBufferStruct.ByValue(),
    ) : UniffiRustCallStatusStruct(code, errorBuf), Structure.ByReference
}
