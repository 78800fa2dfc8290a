/*
 * JNA callback that native code calls with the caller's callbackData and a by-value I32 result
 * struct.
 */
package app.beltera.iroh

import com.sun.jna.Callback

// Callback function to complete a foreign future.
internal interface UniffiForeignFutureCompleteI32 : Callback {
    fun callback(callbackData: Long, result: UniffiForeignFutureStructI32Struct.UniffiByValue)
}
