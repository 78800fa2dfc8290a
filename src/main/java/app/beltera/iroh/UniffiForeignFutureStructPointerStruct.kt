/*
 * JNA structure with which a foreign future completes: its object pointer result
 * and the call status.
 */
package app.beltera.iroh

import com.sun.jna.Pointer
import com.sun.jna.Structure

@Structure.FieldOrder("returnValue", "callStatus")
internal open class UniffiForeignFutureStructPointerStruct(
    @JvmField internal var `returnValue`: Pointer? = null,
    @JvmField internal var `callStatus`: UniffiRustCallStatusStruct.ByValue = UniffiRustCallStatusStruct.ByValue(),
) : Structure() {
    class UniffiByValue(
        `returnValue`: Pointer? = null,
        `callStatus`: UniffiRustCallStatusStruct.ByValue = UniffiRustCallStatusStruct.ByValue(),
    ) : UniffiForeignFutureStructPointerStruct(`returnValue`, `callStatus`), Structure.ByValue
}
