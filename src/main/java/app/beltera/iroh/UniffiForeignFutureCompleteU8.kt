/*
 * JNA callback that native code calls with the caller's callbackData and a by-value U8 result
 * struct.
 */
package app.beltera.iroh

import com.sun.jna.Callback

// Callback function to complete a foreign future.
internal interface UniffiForeignFutureCompleteU8 : Callback {
    fun callback(callbackData: Long, result: UniffiForeignFutureStructU8Struct.UniffiByValue)
}
