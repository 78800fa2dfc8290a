/*
 * JNA structure mirroring a native buffer made of its capacity, its used length and a data
 * pointer. FieldOrder fixes the memory layout, so the annotation and the native definition must
 * list the fields in the same order. The nested subclasses pick how the struct crosses the
 * boundary.
 */
package app.beltera.iroh

import com.sun.jna.Pointer
import com.sun.jna.Structure

// Native layout of a buffer owned by the Rust side.
@Structure.FieldOrder("capacity", "len", "data")
open class RustBufferStruct(
    @JvmField var capacity: kotlin.Long = 0.toLong(),
    @JvmField var len: kotlin.Long = 0.toLong(),
    @JvmField var data: Pointer? = null,
) : Structure() {
    /**
     * Passed or returned as a struct copy, as RustBufferHelper does with alloc and free.
     */
    class ByValue(
        capacity: kotlin.Long = 0.toLong(),
        len: kotlin.Long = 0.toLong(),
        data: Pointer? = null,
    ): RustBufferStruct(capacity, len, data), Structure.ByValue

    /**
     * Passed as a pointer to the struct instead of a copy.
     */
    class ByReference(
        capacity: kotlin.Long = 0.toLong(),
        len: kotlin.Long = 0.toLong(),
        data: Pointer? = null,
    ): RustBufferStruct(capacity, len, data), Structure.ByReference
}
