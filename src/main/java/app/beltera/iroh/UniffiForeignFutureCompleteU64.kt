/*
 * JNA callback that native code calls with the caller's callbackData and a by-value U64 result
 * struct.
 */
package app.beltera.iroh

import com.sun.jna.Callback

// Callback function to complete a foreign future.
internal interface UniffiForeignFutureCompleteU64 : Callback {
    fun callback(callbackData: kotlin.Long, result: UniffiForeignFutureStructU64Struct.UniffiByValue)
}
