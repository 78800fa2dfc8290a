/*
 * Wraps a native receive-stream handle so Kotlin code can read from it, stop it and read its id.
 * Each native call runs inside callWithPointer, which bumps a shared call counter, hands the block
 * a cloned pointer and releases the count afterwards. The counter starts at one for the owner, so
 * destroy or close removes that share, and the native free runs once the last in-flight call
 * returns. Reads build a native future and pass uniffiRustCallAsync the matching poll, complete,
 * free and cancel functions.
 */
package app.beltera.iroh

import com.sun.jna.Pointer
import java.util.concurrent.CancellationException

class IrohRecvStream : Disposable, IrohRecvStreamInterface {
    constructor(pointer: Pointer) {
        this.pointer = pointer
        cleanable = UniffiLib.CLEANER.register(this, UniffiPointerDestroyer(pointer))
    }

    /**
     * This constructor can be used to instantiate a fake object. Any
     * attempt to actually use an object constructed this way will fail as there is no
     * connected Rust object.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(noPointer: NoPointer) {
        this.pointer = null
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiPointerDestroyer(null))
    }

    protected val pointer: Pointer?
    protected val cleanable: UniffiCleaner.Cleanable

    private val wasDestroyed = kotlinx.atomicfu.atomic(false)
    private val callCounter = kotlinx.atomicfu.atomic(1L)

    private val lock = java.util.concurrent.locks.ReentrantLock()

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
            pointer?.let { ptr ->
                uniffiRustCall { status ->
                    UniffiLib.uniffi_iroh_kmp_fn_free_irohrecvstream(ptr, status)
                }
            }
        }
    }

    fun uniffiClonePointer(): Pointer {
        return uniffiRustCall { status ->
            UniffiLib.uniffi_iroh_kmp_fn_clone_irohrecvstream(pointer!!, status)
        }!!
    }

    override fun `id`(): ULong {
        return FfiConverterULong.lift(
            callWithPointer {
                uniffiRustCall { _status ->
                    UniffiLib.uniffi_iroh_kmp_fn_method_irohrecvstream_id(
                        it,
                        _status)
                }
            }
        )
    }

    /**
     * The three reads share one flow: the native method returns a buffer future, and the optional
     * converter lifts its result.
     */
    @Throws(IrohException::class, CancellationException::class)
    override suspend fun `readExact`(`n`: UInt): ByteArray? {
        return uniffiRustCallAsync(
            callWithPointer { thisPtr ->
                UniffiLib.uniffi_iroh_kmp_fn_method_irohrecvstream_read_exact(
                    thisPtr,
                    FfiConverterUInt.lower(`n`),
                )
            },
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

    @Throws(IrohException::class, CancellationException::class)
    override suspend fun `readToEnd`(`max`: UInt): ByteArray? {
        return uniffiRustCallAsync(
            callWithPointer { thisPtr ->
                UniffiLib.uniffi_iroh_kmp_fn_method_irohrecvstream_read_to_end(
                    thisPtr,
                    FfiConverterUInt.lower(`max`),
                )
            },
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

    @Throws(IrohException::class, CancellationException::class)
    override suspend fun `recv`(`max`: UInt): ByteArray? {
        return uniffiRustCallAsync(
            callWithPointer { thisPtr ->
                UniffiLib.uniffi_iroh_kmp_fn_method_irohrecvstream_recv(
                    thisPtr,
                    FfiConverterUInt.lower(`max`),
                )
            },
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

    @Throws(IrohException::class)
    override fun `stop`(`errorCode`: ULong) {
        callWithPointer {
            uniffiRustCallWithError(IrohExceptionErrorHandler) { _status ->
                UniffiLib.uniffi_iroh_kmp_fn_method_irohrecvstream_stop(
                    it,
                    FfiConverterULong.lower(`errorCode`),
                    _status)
            }
        }
    }

    /**
     * The empty companion object gives the type a named static scope.
     */
    companion object
}
