/*
 * JNA callback that native code calls with the caller's callbackData and a by-value pointer result
 * struct.
 */
package app.beltera.iroh

import com.sun.jna.Callback

// Callback function to complete a foreign future.
internal interface UniffiForeignFutureCompletePointer : Callback {
    fun callback(callbackData: Long, result: UniffiForeignFutureStructPointerStruct.UniffiByValue)
}
