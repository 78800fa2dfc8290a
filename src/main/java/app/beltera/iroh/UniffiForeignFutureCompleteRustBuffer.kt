/*
 * JNA callback that native code calls with the caller's callbackData and a by-value RustBuffer
 * result struct.
 */
package app.beltera.iroh

import com.sun.jna.Callback

// Callback function to complete a foreign future.
internal interface UniffiForeignFutureCompleteRustBuffer : Callback {
    fun callback(callbackData: Long, result: UniffiForeignFutureStructRustBufferStruct.UniffiByValue)
}
