/*
 * Wraps a native connection handle that is reached through UniffiLib, and exposes its operations
 * as Kotlin calls, some blocking and some suspending. Every call goes through callWithPointer,
 * which raises a shared call counter, passes the native method a pointer obtained from the clone
 * function, and lowers the counter afterwards. The counter starts at 1 for the object's own
 * reference. destroy or close drops that reference once, and whichever decrement reaches zero runs
 * the cleanable, which calls the native free function through UniffiPointerDestroyer. Results come
 * back as raw values or as future handles, and FfiConverter objects lift them into Kotlin types;
 * where a handler is given, native errors become IrohException.
 */
package app.beltera.iroh

import com.sun.jna.Pointer
import java.util.concurrent.CancellationException
import java.util.concurrent.locks.ReentrantLock
import kotlinx.atomicfu.atomic

class IrohConnection :
    Disposable,
    IrohConnectionInterface {

    constructor(pointer: Pointer) {
        this.pointer = pointer
        // Registration gives the cleaner the destroyer to run for this object. destroy and
        // callWithPointer trigger it through cleanable.clean() once the counter reaches zero.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiPointerDestroyer(pointer))
    }

    /**
     * This constructor can be used to instantiate a fake object. Any
     * attempt to actually use an object constructed this way will fail as there is no
     * connected Rust object.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(noPointer: NoPointer) {
        this.pointer = null
        // A cleanable is registered even with a null pointer, so destroy and close behave the same
        // way. The destroyer skips the free call because its pointer is null.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiPointerDestroyer(null))
    }

    protected val pointer: Pointer?
    protected val cleanable: UniffiCleaner.Cleanable

    /**
     * Ensures destroy drops the owner's reference only once, so repeated destroy or close calls
     * cannot push the counter below what in-flight calls still hold.
     */
    private val wasDestroyed = atomic(false)
    /**
     * Holds the object's own reference (the initial 1) plus one for each call in progress.
     * Example: it is 1 while idle and 2 during one call. If destroy runs mid-call the count drops
     * to 1, and the call's closing decrement brings it to 0, so the handle is freed then rather
     * than under the running call.
     */
    private val callCounter = atomic(1L)

    /**
     * Serializes close calls. destroy itself relies only on atomics, so calling destroy directly
     * does not take this lock.
     */
    private val lock = ReentrantLock()

    private fun <T> synchronized_(block: () -> T): T {
        lock.lock()
        try {
            return block()
        } finally {
            lock.unlock()
        }
    }

    override fun destroy() {
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // The handle is freed here only when no call holds the counter; otherwise the last
            // call to finish frees it.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable.clean()
            }
        }
    }

    override fun close() {
        synchronized_ {
            this.destroy()
        }
    }

    /**
     * Keeps the handle alive while block runs. The retry loop re-reads the counter whenever
     * another thread changed it between the read and compareAndSet, so the increment never lands
     * on a zero count.
     */
    internal inline fun <R> callWithPointer(block: (ptr: Pointer) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            val c = this.callCounter.value
            // Zero means destroy has run and the last call has finished, so the cleanable may
            // already have freed the handle. Incrementing from zero would revive a freed object.
            if (c == 0L) {
                throw IllegalStateException("${this::class.simpleName} object has already been destroyed")
            }
            // Refusing at Long.MAX_VALUE keeps c + 1 from wrapping to a negative count.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this::class.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the pointer being freed concurrently.
        try {
            // block receives the result of uniffiClonePointer, not the stored pointer, and the
            // clone itself runs while the counter is raised. With the NoPointer constructor,
            // pointer!! throws NullPointerException here, inside the try, so the finally still
            // lowers the counter.
            return block(this.uniffiClonePointer())
        } finally {
            // This decrement matches the increment performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable.clean()
            }
        }
    }

    // Use a static inner class instead of a closure so as not to accidentally
    // capture `this` as part of the cleanable's action.
    private class UniffiPointerDestroyer(private val pointer: Pointer?) : Disposable {
        override fun destroy() {
            // Calls the native free function with status checking through uniffiRustCall; a null
            // pointer makes this a no-op.
            pointer?.let { ptr ->
                uniffiRustCall() { status ->
                    UniffiLib.uniffi_iroh_kmp_fn_free_irohconnection(ptr, status)
                }
            }
        }
    }

    /**
     * Passes the stored pointer to the native clone function and returns what that function gives
     * back; callWithPointer hands this result to each method.
     */
    fun uniffiClonePointer(): Pointer {
        return uniffiRustCall() { status ->
            UniffiLib.uniffi_iroh_kmp_fn_clone_irohconnection(pointer!!, status)!!
        }
    }

    

    /**
     * Suspending methods share one flow. callWithPointer starts the native method and gets back a
     * future handle, and the counter is lowered as soon as that handle exists, before any waiting.
     * uniffiRustCallAsync then drives the future with the poll, complete, free and cancel
     * functions, lifts the result, and maps errors to IrohException through
     * IrohExceptionErrorHandler.
     */
    @Throws(IrohException::class, CancellationException::class)
    override suspend fun acceptBi(): IrohStream {
        // The pointer variants of the future functions match a result that is an object handle,
        // which is lifted here into IrohStream.
        return uniffiRustCallAsync(
            callWithPointer { thisPtr ->
                UniffiLib.uniffi_iroh_kmp_fn_method_irohconnection_accept_bi(
                    thisPtr,
                    
                )
            },
            { future, callback, continuation -> UniffiLib.ffi_iroh_kmp_rust_future_poll_pointer(future, callback, continuation) },
            { future, continuation -> UniffiLib.ffi_iroh_kmp_rust_future_complete_pointer(future, continuation) },
            { future -> UniffiLib.ffi_iroh_kmp_rust_future_free_pointer(future) },
            { future -> UniffiLib.ffi_iroh_kmp_rust_future_cancel_pointer(future) },
            // lift function
            { FfiConverterTypeIrohStream.lift(it!!) },
            // Error FFI converter
            IrohExceptionErrorHandler,
        )
    }

    /**
     * Same flow as acceptBi, but the result is lifted into IrohRecvStream.
     */
    @Throws(IrohException::class, CancellationException::class)
    override suspend fun acceptUni(): IrohRecvStream {
        return uniffiRustCallAsync(
            callWithPointer { thisPtr ->
                UniffiLib.uniffi_iroh_kmp_fn_method_irohconnection_accept_uni(
                    thisPtr,
                    
                )
            },
            { future, callback, continuation -> UniffiLib.ffi_iroh_kmp_rust_future_poll_pointer(future, callback, continuation) },
            { future, continuation -> UniffiLib.ffi_iroh_kmp_rust_future_complete_pointer(future, continuation) },
            { future -> UniffiLib.ffi_iroh_kmp_rust_future_free_pointer(future) },
            { future -> UniffiLib.ffi_iroh_kmp_rust_future_cancel_pointer(future) },
            // lift function
            { FfiConverterTypeIrohRecvStream.lift(it!!) },
            // Error FFI converter
            IrohExceptionErrorHandler,
        )
    }

    /**
     * Blocking getters follow one pattern. uniffiRustCall runs the native method with a status
     * argument while callWithPointer holds the counter, and the lift runs only after the counter
     * has been lowered.
     */
    override fun `alpn`(): String =
        FfiConverterString.lift(
            callWithPointer {
    uniffiRustCall { _status ->
    UniffiLib.uniffi_iroh_kmp_fn_method_irohconnection_alpn(
        it, _status)
}
    }
            )

    /**
     * The optional converter yields null when no reason value comes back.
     */
    override fun `closeReason`(): String? =
        FfiConverterOptionalString.lift(
            callWithPointer {
    uniffiRustCall { _status ->
    UniffiLib.uniffi_iroh_kmp_fn_method_irohconnection_close_reason(
        it, _status)
}
    }
            )

    /**
     * Uses the rust_buffer future functions because the result is a string buffer. It uses
     * UniffiNullRustCallStatusErrorHandler because this method declares no error type, unlike the
     * methods that throw IrohException.
     */
    override suspend fun `closed`(): String {
        return uniffiRustCallAsync(
            callWithPointer { thisPtr ->
                UniffiLib.uniffi_iroh_kmp_fn_method_irohconnection_closed(
                    thisPtr,
                    
                )
            },
            { future, callback, continuation -> UniffiLib.ffi_iroh_kmp_rust_future_poll_rust_buffer(future, callback, continuation) },
            { future, continuation -> UniffiLib.ffi_iroh_kmp_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.ffi_iroh_kmp_rust_future_free_rust_buffer(future) },
            { future -> UniffiLib.ffi_iroh_kmp_rust_future_cancel_rust_buffer(future) },
            // lift function
            { FfiConverterString.lift(it) },
            // Error FFI converter
            UniffiNullRustCallStatusErrorHandler,
        )
    }

    override fun `connType`(): String =
        FfiConverterString.lift(
            callWithPointer {
    uniffiRustCall { _status ->
    UniffiLib.uniffi_iroh_kmp_fn_method_irohconnection_conn_type(
        it, _status)
}
    }
            )

    /**
     * A null result from the optional converter means no size was returned.
     */
    override fun `maxDatagramSize`(): ULong? =
        FfiConverterOptionalULong.lift(
            callWithPointer {
    uniffiRustCall { _status ->
    UniffiLib.uniffi_iroh_kmp_fn_method_irohconnection_max_datagram_size(
        it, _status)
}
    }
            )

    /**
     * Same flow as acceptBi, lifting a pointer result into IrohStream.
     */
    @Throws(IrohException::class, CancellationException::class)
    override suspend fun `openBi`(): IrohStream {
        return uniffiRustCallAsync(
            callWithPointer { thisPtr ->
                UniffiLib.uniffi_iroh_kmp_fn_method_irohconnection_open_bi(
                    thisPtr,
                    
                )
            },
            { future, callback, continuation -> UniffiLib.ffi_iroh_kmp_rust_future_poll_pointer(future, callback, continuation) },
            { future, continuation -> UniffiLib.ffi_iroh_kmp_rust_future_complete_pointer(future, continuation) },
            { future -> UniffiLib.ffi_iroh_kmp_rust_future_free_pointer(future) },
            { future -> UniffiLib.ffi_iroh_kmp_rust_future_cancel_pointer(future) },
            // lift function
            { FfiConverterTypeIrohStream.lift(it!!) },
            // Error FFI converter
            IrohExceptionErrorHandler,
        )
    }

    /**
     * Same flow as acceptBi, but the result is lifted into IrohSendStream.
     */
    @Throws(IrohException::class, CancellationException::class)
    override suspend fun `openUni`(): IrohSendStream {
        return uniffiRustCallAsync(
            callWithPointer { thisPtr ->
                UniffiLib.uniffi_iroh_kmp_fn_method_irohconnection_open_uni(
                    thisPtr,
                    
                )
            },
            { future, callback, continuation -> UniffiLib.ffi_iroh_kmp_rust_future_poll_pointer(future, callback, continuation) },
            { future, continuation -> UniffiLib.ffi_iroh_kmp_rust_future_complete_pointer(future, continuation) },
            { future -> UniffiLib.ffi_iroh_kmp_rust_future_free_pointer(future) },
            { future -> UniffiLib.ffi_iroh_kmp_rust_future_cancel_pointer(future) },
            // lift function
            { FfiConverterTypeIrohSendStream.lift(it!!) },
            // Error FFI converter
            IrohExceptionErrorHandler,
        )
    }

    /**
     * The sequence converter lifts the returned buffer into a List of ConnPath.
     */
    override fun `paths`(): List<ConnPath> =
        FfiConverterSequenceTypeConnPath.lift(
            callWithPointer {
    uniffiRustCall { _status ->
    UniffiLib.uniffi_iroh_kmp_fn_method_irohconnection_paths(
        it, _status)
}
    }
            )

    /**
     * The bytes come back as a buffer, so the rust_buffer future functions are used and
     * FfiConverterByteArray lifts the result.
     */
    @Throws(IrohException::class, CancellationException::class)
    override suspend fun `readDatagram`(): ByteArray {
        return uniffiRustCallAsync(
            callWithPointer { thisPtr ->
                UniffiLib.uniffi_iroh_kmp_fn_method_irohconnection_read_datagram(
                    thisPtr,
                    
                )
            },
            { future, callback, continuation -> UniffiLib.ffi_iroh_kmp_rust_future_poll_rust_buffer(future, callback, continuation) },
            { future, continuation -> UniffiLib.ffi_iroh_kmp_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.ffi_iroh_kmp_rust_future_free_rust_buffer(future) },
            { future -> UniffiLib.ffi_iroh_kmp_rust_future_cancel_rust_buffer(future) },
            // lift function
            { FfiConverterByteArray.lift(it) },
            // Error FFI converter
            IrohExceptionErrorHandler,
        )
    }

    override fun `remoteId`(): String =
        FfiConverterString.lift(
            callWithPointer {
    uniffiRustCall { _status ->
    UniffiLib.uniffi_iroh_kmp_fn_method_irohconnection_remote_id(
        it, _status)
}
    }
            )

    /**
     * A null result means no round-trip value was returned.
     */
    override fun `rttMs`(): ULong? =
        FfiConverterOptionalULong.lift(
            callWithPointer {
    uniffiRustCall { _status ->
    UniffiLib.uniffi_iroh_kmp_fn_method_irohconnection_rtt_ms(
        it, _status)
}
    }
            )

    /**
     * data is lowered inside callWithPointer before the future starts. The void future functions
     * are used, and the lift ignores the native result and returns Unit.
     */
    @Throws(IrohException::class, CancellationException::class)
    override suspend fun `sendDatagram`(`data`: ByteArray) {
        return uniffiRustCallAsync(
            callWithPointer { thisPtr ->
                UniffiLib.uniffi_iroh_kmp_fn_method_irohconnection_send_datagram(
                    thisPtr,
                    FfiConverterByteArray.lower(`data`),
                )
            },
            { future, callback, continuation -> UniffiLib.ffi_iroh_kmp_rust_future_poll_void(future, callback, continuation) },
            { future, continuation -> UniffiLib.ffi_iroh_kmp_rust_future_complete_void(future, continuation) },
            { future -> UniffiLib.ffi_iroh_kmp_rust_future_free_void(future) },
            { future -> UniffiLib.ffi_iroh_kmp_rust_future_cancel_void(future) },
            // lift function
            { Unit },
            // Error FFI converter
            IrohExceptionErrorHandler,
        )
    }

    /**
     * Blocking but error-aware: uniffiRustCallWithError passes failures to
     * IrohExceptionErrorHandler, so they surface as IrohException. Both arguments are lowered
     * while the counter is held, and the return type is inferred from the native call.
     */
    @Throws(IrohException::class)
    override fun `shutdown`(`errorCode`: ULong, `reason`: ByteArray) =
        callWithPointer {
    uniffiRustCallWithError(IrohExceptionErrorHandler) { _status ->
    UniffiLib.uniffi_iroh_kmp_fn_method_irohconnection_shutdown(
        it,
        FfiConverterULong.lower(`errorCode`),FfiConverterByteArray.lower(`reason`),
        _status)
}
    }
    

    /**
     * Unlike the optional getters, this one always lifts a plain ULong.
     */
    override fun `stableId`(): ULong =
        FfiConverterULong.lift(
            callWithPointer {
    uniffiRustCall { _status ->
    UniffiLib.uniffi_iroh_kmp_fn_method_irohconnection_stable_id(
        it, _status)
}
    }
            )

    /**
     * Non-suspending counterpart of sendDatagram, with the same error path as shutdown.
     */
    @Throws(IrohException::class)
    override fun `trySendDatagram`(`data`: ByteArray) =
        callWithPointer {
    uniffiRustCallWithError(IrohExceptionErrorHandler) { _status ->
    UniffiLib.uniffi_iroh_kmp_fn_method_irohconnection_try_send_datagram(
        it,
        FfiConverterByteArray.lower(`data`),_status)
}
    }
    

    

    

    /**
     * An empty companion object, so IrohConnection.Companion exists as a target for extension
     * members.
     */
    companion object

}
