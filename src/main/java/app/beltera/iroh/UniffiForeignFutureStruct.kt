/*
 * JNA structure for a future that Kotlin hands to the native side: its handle, and the callback
 * that frees that handle once the native side is done with it.
 */
package app.beltera.iroh

import com.sun.jna.Structure

@Structure.FieldOrder("handle", "free")
internal open class UniffiForeignFutureStruct(
    @JvmField internal var `handle`: Long = 0.toLong(),
    @JvmField internal var `free`: UniffiCallbackInterfaceFree? = null,
) : Structure() {
    class UniffiByValue(
        `handle`: Long = 0.toLong(),
        `free`: UniffiCallbackInterfaceFree? = null,
    ) : UniffiForeignFutureStruct(`handle`, `free`), Structure.ByValue
}
