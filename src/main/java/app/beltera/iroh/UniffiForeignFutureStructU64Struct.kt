/*
 * JNA structure with which a foreign future completes: its unsigned 64-bit result
 * and the call status.
 */
package app.beltera.iroh

import com.sun.jna.Structure

@Structure.FieldOrder("returnValue", "callStatus")
internal open class UniffiForeignFutureStructU64Struct(
    @JvmField internal var `returnValue`: Long = 0.toLong(),
    @JvmField internal var `callStatus`: UniffiRustCallStatusStruct.ByValue = UniffiRustCallStatusStruct.ByValue(),
) : Structure() {
    class UniffiByValue(
        `returnValue`: Long = 0.toLong(),
        `callStatus`: UniffiRustCallStatusStruct.ByValue = UniffiRustCallStatusStruct.ByValue(),
    ) : UniffiForeignFutureStructU64Struct(`returnValue`, `callStatus`), Structure.ByValue
}
