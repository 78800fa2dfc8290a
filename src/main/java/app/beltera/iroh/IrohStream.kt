/*
 * Wraps a native stream handle so Kotlin code can read, write, reset and stop it, and frees the
 * handle exactly once. Every method goes through callWithPointer, which raises a shared call
 * counter, hands the native call a cloned pointer, and lowers the counter afterwards. The owner's
 * reference is one count that destroy or close releases, so freeing waits for calls still in
 * progress. Suspend methods get back a native future and pass it to uniffiRustCallAsync along with
 * matching poll, complete, free and cancel functions and a lift function. Plain methods run
 * through uniffiRustCall, or uniffiRustCallWithError when failures become IrohException.
 */
package app.beltera.iroh

import com.sun.jna.Pointer
import java.util.concurrent.locks.ReentrantLock
import kotlinx.atomicfu.atomic

public open class IrohStream : Disposable, IrohStreamInterface {
    /**
     * Null only for objects built with the NoPointer constructor, which have no native handle
     * behind them.
     */
    protected val pointer: Pointer?
    protected val cleanable: UniffiCleaner.Cleanable

    /**
     * Makes destroy act once, so the owner's single count cannot be released twice.
     */
    private val wasDestroyed = atomic(false)
    /**
     * Starts at 1 for the owner's reference, and each running call adds one; for example, an idle
     * object holds 1, a call in progress raises it to 2, destroy during that call drops it to 1,
     * and the call's finally block then reaches 0 and frees the handle.
     */
    private val callCounter = atomic(1L)

    public constructor(pointer: Pointer) {
        this.pointer = pointer
        // The destroyer holds only the pointer, so the cleaner can still free the native handle if
        // the object becomes unreachable without close being called.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiPointerDestroyer(pointer))
    }

    /**
     * This constructor can be used to instantiate a fake object.
     *
     * @param noPointer Placeholder value so we can have a constructor separate from the
     * default primary constructor.
     */
    public constructor(noPointer: NoPointer) {
        this.pointer = null
        // The destroyer gets null here, so cleaning this object never calls the native free
        // function.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiPointerDestroyer(null))
    }

    /**
     * Used only by close, so calls to close from several threads run one at a time.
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

    /**
     * Releases only the owner's count, so a call still running keeps the handle alive, and that
     * call's own decrement does the freeing.
     */
    override fun destroy() {
        // Only allow a single call to this method.
        // TODO: maybe we should log a warning if called more than once?
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable.clean()
            }
        }
    }

    /**
     * A second close does nothing, because destroy has already switched wasDestroyed.
     */
    override fun close() {
        synchronized_ {
            this.destroy()
        }
    }

    /**
     * A count of 0 means the handle has already been cleaned, so the loop refuses to raise it
     * again; the Long.MAX_VALUE check stops c + 1 from wrapping around.
     */
    internal inline fun <R> callWithPointer(block: (ptr: Pointer) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            val c = this.callCounter.value
            if (c == 0L) {
                throw IllegalStateException("${this::class.simpleName} object has already been destroyed")
            }
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this::class.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the pointer being freed concurrently.
        try {
            // The native method receives a fresh clone made by uniffiClonePointer, not the stored
            // pointer itself.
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
    private class UniffiPointerDestroyer(private val pointer: Pointer?) : Disposable {
        override fun destroy() {
            // A null pointer, as held by objects built from NoPointer, skips the native free call.
            pointer?.let { ptr ->
                uniffiRustCall { status ->
                    UniffiLib.uniffi_iroh_kmp_fn_free_irohstream(ptr, status)
                }
            }
        }
    }

    /**
     * Asks the native side to clone the handle, and asserts that both the stored pointer and the
     * result are non-null.
     */
    public fun uniffiClonePointer(): Pointer {
        return uniffiRustCall() { status ->
            UniffiLib.uniffi_iroh_kmp_fn_clone_irohstream(pointer!!, status)
        }!!
    }




    @Throws(IrohException::class)
    
    override suspend fun finish()
        
        {
        // callWithPointer only creates the native future, so the counter drops back as soon as the
        // future exists, before it is awaited; Unit is the lifted result, and failures come back
        // as IrohException.
        return uniffiRustCallAsync(
        callWithPointer {
    
        UniffiLib.uniffi_iroh_kmp_fn_method_irohstream_finish(
            it,
            )
            }
    ,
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
    override fun `priority`(): Int {
            // Runs synchronously, and the Int comes from FfiConverterInt.lift applied to the
            // native return value.
            return FfiConverterInt.lift(
    callWithPointer {
    uniffiRustCallWithError(IrohExceptionErrorHandler) { _status ->
    UniffiLib.uniffi_iroh_kmp_fn_method_irohstream_priority(
        it,  _status)
}
    }
    )
    }
    

    @Throws(IrohException::class)
    
    override suspend fun `readExact`(`n`: kotlin.UInt): ByteArray
        
        {
        // n is lowered to a native unsigned int, and the returned buffer is lifted into a
        // ByteArray.
        return uniffiRustCallAsync(
        callWithPointer {
    
        UniffiLib.uniffi_iroh_kmp_fn_method_irohstream_read_exact(
            it,
        FfiConverterUInt.lower(`n`),
        )
            }
    ,
    { future, callback, continuation -> UniffiLib.ffi_iroh_kmp_rust_future_poll_rust_buffer(future, callback, continuation) },
    { future, continuation -> UniffiLib.ffi_iroh_kmp_rust_future_complete_rust_buffer(future, continuation) },
    { future -> UniffiLib.ffi_iroh_kmp_rust_future_free_rust_buffer(future) },
    { future -> UniffiLib.ffi_iroh_kmp_rust_future_cancel_rust_buffer(future) },
    // lift function
    { FfiConverterByteArray.lift(it) },
    
    // Error handler
    IrohExceptionErrorHandler,
    )
    }

    
    @Throws(IrohException::class)
    
    override suspend fun `readToEnd`(`max`: kotlin.UInt): ByteArray
        
        {
        // Same future handling as readExact; here max is passed as the size limit argument to the
        // native read.
        return uniffiRustCallAsync(
        callWithPointer {
    
        UniffiLib.uniffi_iroh_kmp_fn_method_irohstream_read_to_end(
            it,
        FfiConverterUInt.lower(`max`),
        )
            }
    ,
    { future, callback, continuation -> UniffiLib.ffi_iroh_kmp_rust_future_poll_rust_buffer(future, callback, continuation) },
    { future, continuation -> UniffiLib.ffi_iroh_kmp_rust_future_complete_rust_buffer(future, continuation) },
    { future -> UniffiLib.ffi_iroh_kmp_rust_future_free_rust_buffer(future) },
    { future -> UniffiLib.ffi_iroh_kmp_rust_future_cancel_rust_buffer(future) },
    // lift function
    { FfiConverterByteArray.lift(it) },
    
    // Error handler
    IrohExceptionErrorHandler,
    )
    }

    
    @Throws(IrohException::class)
    
    override suspend fun `recv`(`max`: kotlin.UInt): ByteArray?
        
        {
        // The buffer is lifted with the optional converter, so the result can be null where
        // readExact and readToEnd always return an array.
        return uniffiRustCallAsync(
        callWithPointer {
    
        UniffiLib.uniffi_iroh_kmp_fn_method_irohstream_recv(
            it,
        FfiConverterUInt.lower(`max`),
        )
            }
    ,
    { future, callback, continuation -> UniffiLib.ffi_iroh_kmp_rust_future_poll_rust_buffer(future, callback, continuation) },
    { future, continuation -> UniffiLib.ffi_iroh_kmp_rust_future_complete_rust_buffer(future, continuation) },
    { future -> UniffiLib.ffi_iroh_kmp_rust_future_free_rust_buffer(future) },
    { future -> UniffiLib.ffi_iroh_kmp_rust_future_cancel_rust_buffer(future) },
    // lift function
    { FfiConverterOptionalByteArray.lift(it) },
    
    // Error handler
    IrohExceptionErrorHandler,
    )
    }

    
    /**
     * Uses uniffiRustCall without an error handler, so this method declares no IrohException.
     */
    override fun `recvId`(): kotlin.ULong {
            return FfiConverterULong.lift(
    callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_iroh_kmp_fn_method_irohstream_recv_id(
        it,  _status)
}
    }
    )
    }
    

    
    @Throws(IrohException::class)
    override fun `reset`(`errorCode`: kotlin.ULong)
        {
        // Returns nothing, and a failure is turned into IrohException by the handler.
        callWithPointer {
    uniffiRustCallWithError(IrohExceptionErrorHandler) { _status ->
    UniffiLib.uniffi_iroh_kmp_fn_method_irohstream_reset(
        it,
        FfiConverterULong.lower(`errorCode`),
        
        _status)
}
    }
}
    

    
    /**
     * The optional converter makes the result null when the native side reports no value.
     */
    override fun `rttMs`(): kotlin.ULong? {
            return FfiConverterOptionalULong.lift(
    callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_iroh_kmp_fn_method_irohstream_rtt_ms(
        it,  _status)
}
    }
    )
    }
    

    @Throws(IrohException::class)
    
    override suspend fun `sendBytes`(`data`: ByteArray)
        
        {
        // data is lowered into a native buffer before the future is created, and the call resolves
        // to Unit.
        return uniffiRustCallAsync(
        callWithPointer {
    
        UniffiLib.uniffi_iroh_kmp_fn_method_irohstream_send_bytes(
            it,
        FfiConverterByteArray.lower(`data`),
        )
            }
    ,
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
     * Like recvId, this is a synchronous call with no error handler, lifted to ULong.
     */
    override fun `sendId`(): kotlin.ULong {
            return FfiConverterULong.lift(
    callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_iroh_kmp_fn_method_irohstream_send_id(
        it,  _status)
}
    }
    )
    }
    

    
    @Throws(IrohException::class)
    override fun `setPriority`(`priority`: kotlin.Int)
        {
        // The priority is lowered as a native int, the same type that priority() lifts back.
        callWithPointer {
    uniffiRustCallWithError(IrohExceptionErrorHandler) { _status ->
    UniffiLib.uniffi_iroh_kmp_fn_method_irohstream_set_priority(
        it,
        FfiConverterInt.lower(`priority`),
        
        _status)
}
    }
}
    

    
    @Throws(IrohException::class)
    override fun `stop`(`errorCode`: kotlin.ULong)
        {
        // Mirrors reset: it passes a ULong error code and returns nothing, and failures are mapped
        // through IrohExceptionErrorHandler.
        callWithPointer {
    uniffiRustCallWithError(IrohExceptionErrorHandler) { _status ->
    UniffiLib.uniffi_iroh_kmp_fn_method_irohstream_stop(
        it,
        FfiConverterULong.lower(`errorCode`),
        
        _status)
}
    }
}
    

    
    
    public companion object
    
}
