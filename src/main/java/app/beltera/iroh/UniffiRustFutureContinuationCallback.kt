/*
 * JNA callback that the native side calls when a polled future may have progressed, with the
 * handle it was given and the poll result.
 */
package app.beltera.iroh

import com.sun.jna.Callback

internal interface UniffiRustFutureContinuationCallback : Callback {
    fun callback(data: Long, pollResult: Byte)
}
