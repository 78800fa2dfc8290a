/*
 * JNA structure with which a foreign future completes: its buffer result
 * and the call status.
 */
package app.beltera.iroh

import com.sun.jna.Structure

@Structure.FieldOrder("returnValue", "callStatus")
internal open class UniffiForeignFutureStructRustBufferStruct(
    @JvmField internal var `returnValue`: RustBufferStruct.ByValue = RustBufferStruct.ByValue(),
    @JvmField internal var `callStatus`: UniffiRustCallStatusStruct.ByValue = UniffiRustCallStatusStruct.ByValue(),
) : Structure() {
    class UniffiByValue(
        `returnValue`: RustBufferStruct.ByValue = RustBufferStruct.ByValue(),
        `callStatus`: UniffiRustCallStatusStruct.ByValue = UniffiRustCallStatusStruct.ByValue(),
    ) : UniffiForeignFutureStructRustBufferStruct(`returnValue`, `callStatus`), Structure.ByValue
}
