/*
 * JNA callback that native code calls with the caller's callbackData and a by-value I8 result
 * struct.
 */
package app.beltera.iroh

import com.sun.jna.Callback

// Callback function to complete a foreign future.
internal interface UniffiForeignFutureCompleteI8 : Callback {
    fun callback(callbackData: Long, result: UniffiForeignFutureStructI8Struct.UniffiByValue)
}
