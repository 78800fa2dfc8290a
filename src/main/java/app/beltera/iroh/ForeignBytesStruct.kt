/*
 * JNA structure for a length-and-pointer byte view; FieldOrder fixes the native layout with len
 * first.
 */
package app.beltera.iroh

import com.sun.jna.Pointer
import com.sun.jna.Structure

@Structure.FieldOrder("len", "data")
internal open class ForeignBytesStruct : Structure() {
    @JvmField
    var len: Int = 0

    @JvmField
    var data: Pointer? = null

    class ByValue : ForeignBytesStruct(), Structure.ByValue
}
