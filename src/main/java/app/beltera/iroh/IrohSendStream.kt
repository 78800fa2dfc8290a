/*
 * Wraps a native send-stream handle so Kotlin code can write bytes, finish, reset, and read or set
 * the stream's priority and id. Each native call runs inside callWithPointer, which bumps a shared
 * call counter, hands the block a cloned pointer and releases the count afterwards. The counter
 * starts at one for the owner, so destroy or close removes that share, and the native free runs
 * once the last in-flight call returns. Suspending methods build a native future and pass
 * uniffiRustCallAsync the matching poll, complete, free and cancel functions.
 */
package app.beltera.iroh

import com.sun.jna.Pointer
import java.util.concurrent.CancellationException

class IrohSendStream : Disposable, IrohSendStreamInterface {
    constructor(pointer: Pointer) {
        this.pointer = pointer
        // Registering with the cleaner lets the native handle be freed when this object becomes
        // unreachable, even if close is never called.
        cleanable = UniffiLib.CLEANER.register(this, UniffiPointerDestroyer(pointer))
    }

    @Suppress("UNUSED_PARAMETER")
    /**
     * This constructor can be used to instantiate a fake object. Any
     * attempt to actually use an object constructed this way will fail as there is no
     * connected Rust object.
     */
    constructor(noPointer: NoPointer) {
        this.pointer = null
        // The destroyer gets a null pointer, so cleaning this instance frees nothing.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiPointerDestroyer(null))
    }

    protected val pointer: Pointer?
    protected val cleanable: UniffiCleaner.Cleanable

    private val wasDestroyed = kotlinx.atomicfu.atomic(false)
    /**
     * The initial count of one is the owner's reference; each active call adds one more.
     */
    private val callCounter = kotlinx.atomicfu.atomic(1L)

    private val lock = java.util.concurrent.locks.ReentrantLock()

    /**
     * This shadows Kotlin's synchronized, so close holds this instance's ReentrantLock while
     * destroy runs.
     */
    private fun <T> synchronized(block: () -> T): T {
        lock.lock()
        try {
            return block()
        } finally {
            lock.unlock()
        }
    }

    override fun destroy() {
        // Only allow a single call to this method.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of `1` given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable.clean()
            }
        }
    }

    override fun close() {
        synchronized(this::destroy)
    }

    /**
     * For example, if one call is running the count is 2, destroy drops it to 1, and that call's
     * final decrement reaches 0 and triggers the clean.
     */
    internal inline fun <R> callWithPointer(block: (ptr: Pointer) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            val c = this.callCounter.value
            // A zero count means the owner's share and every call's share are gone and the pointer
            // may already be freed.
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
            // The block receives a fresh clone, not the stored pointer itself.
            return block(this.uniffiClonePointer())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable.clean()
            }
        }
    }

    // Use a static inner class instead of a closure so as not to accidentally
    // capture `this` as part of the cleanable's action.
    private class UniffiPointerDestroyer(
        private val pointer: Pointer?
    ) : Disposable {
        override fun destroy() {
            // Handles made with NoPointer carry null, so no free is attempted for them.
            pointer?.let { ptr ->
                uniffiRustCall { status ->
                    UniffiLib.uniffi_iroh_kmp_fn_free_irohsendstream(ptr, status)
                }
            }
        }
    }

    /**
     * On an instance built with NoPointer, pointer!! throws a NullPointerException here.
     */
    fun uniffiClonePointer(): Pointer {
        return uniffiRustCall { status ->
            UniffiLib.uniffi_iroh_kmp_fn_clone_irohsendstream(pointer!!, status)!!
        }
    }

    /**
     * callWithPointer runs first, as an argument. It holds the count only while the future handle
     * is created, not while the future is awaited.
     */
    @Throws(IrohException::class, CancellationException::class)
    override suspend fun `finish`() {
        // Suspending call with callback.
        return uniffiRustCallAsync(
            callWithPointer { thisPtr ->
                UniffiLib.uniffi_iroh_kmp_fn_method_irohsendstream_finish(
                    thisPtr,
                )
            },
            { future, callback, continuation -> UniffiLib.ffi_iroh_kmp_rust_future_poll_void(future, callback, continuation) },
            { future, continuation -> UniffiLib.ffi_iroh_kmp_rust_future_complete_void(future, continuation) },
            { future -> UniffiLib.ffi_iroh_kmp_rust_future_free_void(future) },
            { future -> UniffiLib.ffi_iroh_kmp_rust_future_cancel_void(future) },
            // lift function
            { Unit },
            
            // Error handler
            IrohExceptionErrorHandler,
        )
    }

    
    /**
     * This uses uniffiRustCall without an error handler, which is why no IrohException is declared
     * here.
     */
    override fun `id`(): ULong {
        return FfiConverterULong.lift(
            callWithPointer {
                uniffiRustCall { _status ->
                    UniffiLib.uniffi_iroh_kmp_fn_method_irohsendstream_id(
                        it,
                        
                        _status)
                }
            }
        )
    }
    
    

    @Throws(IrohException::class)
    override fun `priority`(): kotlin.Int {
            // The native Int result is lifted after callWithPointer has already released its
            // count.
            return FfiConverterInt.lift(
        callWithPointer {
        uniffiRustCallWithError(IrohExceptionErrorHandler) { _status ->
            UniffiLib.uniffi_iroh_kmp_fn_method_irohsendstream_priority(
                it,
                
                _status)
        }
    }
    )
    }
    
    

    @Throws(IrohException::class)
    override fun `reset`(`errorCode`: ULong) {
            // errorCode is lowered from ULong to the FFI form before the native reset call.
            callWithPointer {
        uniffiRustCallWithError(IrohExceptionErrorHandler) { _status ->
        UniffiLib.uniffi_iroh_kmp_fn_method_irohsendstream_reset(
            it,
            FfiConverterULong.lower(`errorCode`),
            _status)
    }
    }
    }
    
    

    /**
     * The byte array is lowered while the count is held. Only the send itself completes later
     * through the void future functions.
     */
    @Throws(IrohException::class, CancellationException::class)
    override suspend fun `sendBytes`(`data`: kotlin.ByteArray) {
        // Suspending call with callback.
        return uniffiRustCallAsync(
            callWithPointer { thisPtr ->
                UniffiLib.uniffi_iroh_kmp_fn_method_irohsendstream_send_bytes(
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
            
            // Error handler
            IrohExceptionErrorHandler,
        )
    }

    

    @Throws(IrohException::class)
    override fun `setPriority`(`priority`: kotlin.Int) {
            // The priority is lowered with FfiConverterInt, the same converter that priority()
            // uses to lift its result.
            callWithPointer {
        uniffiRustCallWithError(IrohExceptionErrorHandler) { _status ->
        UniffiLib.uniffi_iroh_kmp_fn_method_irohsendstream_set_priority(
            it,
            FfiConverterInt.lower(`priority`),
            _status)
    }
    }
    }
    
    

    /**
     * The result comes back as a rust buffer rather than void, and FfiConverterOptionalULong lifts
     * it, which lets the method return null.
     */
    @Throws(IrohException::class, CancellationException::class)
    override suspend fun `stopped`(): ULong? {
        // Suspending call with callback.
        return uniffiRustCallAsync(
            callWithPointer { thisPtr ->
                UniffiLib.uniffi_iroh_kmp_fn_method_irohsendstream_stopped(
                    thisPtr,
                )
            },
            { future, callback, continuation -> UniffiLib.ffi_iroh_kmp_rust_future_poll_rust_buffer(future, callback, continuation) },
            { future, continuation -> UniffiLib.ffi_iroh_kmp_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.ffi_iroh_kmp_rust_future_free_rust_buffer(future) },
            { future -> UniffiLib.ffi_iroh_kmp_rust_future_cancel_rust_buffer(future) },
            // lift function
            { FfiConverterOptionalULong.lift(it) },
            
            // Error handler
            IrohExceptionErrorHandler,
        )
    }

    

    
    /**
     * The empty companion object gives the type a named static scope.
     */
    companion object
    
}
