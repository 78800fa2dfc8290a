/*
 * JNA turns this single-method interface into a native function pointer that takes one long.
 */
package app.beltera.iroh

import com.sun.jna.Callback

// Native callback that frees a foreign handle.
internal interface UniffiCallbackInterfaceFree : Callback {
    fun callback(handle: kotlin.Long)
}
