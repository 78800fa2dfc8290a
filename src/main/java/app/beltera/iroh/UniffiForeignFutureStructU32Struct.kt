/*
 * JNA structure with which a foreign future completes: its unsigned 32-bit result
 * and the call status.
 */
package app.beltera.iroh

import com.sun.jna.Structure

@Structure.FieldOrder("returnValue", "callStatus")
internal open class UniffiForeignFutureStructU32Struct(
    @JvmField internal var `returnValue`: Int = 0,
    @JvmField internal var `callStatus`: UniffiRustCallStatusStruct.ByValue = UniffiRustCallStatusStruct.ByValue(),
) : Structure() {
    class UniffiByValue(
        `returnValue`: Int = 0,
        `callStatus`: UniffiRustCallStatusStruct.ByValue = UniffiRustCallStatusStruct.ByValue(),
    ) : UniffiForeignFutureStructU32Struct(`returnValue`, `callStatus`), Structure.ByValue
}
