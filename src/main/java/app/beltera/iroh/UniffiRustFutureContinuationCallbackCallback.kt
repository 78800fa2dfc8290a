/*
 * The one continuation callback handed to every poll: it takes the continuation stored under the
 * handle out of uniffiContinuationHandleMap and resumes it with the poll result.
 */
package app.beltera.iroh

import kotlin.coroutines.resume

internal object uniffiRustFutureContinuationCallbackCallback : UniffiRustFutureContinuationCallback {
    override fun callback(data: Long, pollResult: Byte) {
        uniffiContinuationHandleMap.remove(data).resume(pollResult)
    }
}
