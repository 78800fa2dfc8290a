/*
 * Wraps a native endpoint object reached through JNA, so that each operation runs either as a
 * blocking call through uniffiRustCall or as a suspending call through uniffiRustCallAsync, which
 * drives a native future. Every method reaches the native object through callWithPointer. It
 * raises a shared call counter so that a concurrent destroy cannot free the handle in the middle
 * of a call. The counter starts at 1 for the owner's reference, and whichever decrement brings it
 * to 0 runs the cleaner, which frees the native pointer. Arguments are lowered by FfiConverter
 * objects before the native call, results are lifted back afterward, and native errors go through
 * an error handler. The companion's bind and bindWith build new instances from the pointer that a
 * native constructor produces.
 */
package app.beltera.iroh

import com.sun.jna.Pointer

open class IrohEndpoint : Disposable, IrohEndpointInterface {
    /**
     * Takes ownership of the native pointer and registers it with the cleaner. The native object
     * is then freed either by destroy or close, or by the cleaner once this wrapper is no longer
     * reachable.
     */
    constructor(pointer: Pointer) {
        this.pointer = pointer
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiPointerDestroyer(pointer))
    }

    /**
     * This constructor can be used to instantiate a fake object. Any
     * attempt to actually use an object constructed this way will fail as there is no
     * connected Rust object.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(noPointer: NoPointer) {
        // With a null pointer, the registered destroyer does nothing, and any method call fails at
        // pointer!! inside uniffiClonePointer.
        this.pointer = null
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiPointerDestroyer(null))
    }

    /**
     * This is null only for the NoPointer constructor. Native calls never receive this handle
     * directly, only clones made from it.
     */
    protected val pointer: Pointer?
    protected val cleanable: UniffiCleaner.Cleanable

    /**
     * Flips once, so a repeated destroy or close releases the owner's reference a single time.
     */
    private val wasDestroyed: kotlinx.atomicfu.AtomicBoolean =
        kotlinx.atomicfu.atomic(false)
    /**
     * Holds the owner's reference (the initial 1) plus one count per call in flight. A value of 0
     * means the native object has been freed, and callWithPointer refuses new calls from then on.
     */
    private val callCounter: kotlinx.atomicfu.AtomicLong =
        kotlinx.atomicfu.atomic(1L)

    /**
     * Serialises close calls; destroy itself relies only on the atomics.
     */
    private val lock =
        java.util.concurrent.locks.ReentrantLock()

    /**
     * Returns the block's value and releases the lock even when the block throws.
     */
    private fun <T> synchronized_(block: () -> T): T {
        lock.lock()
        try {
            return block()
        } finally {
            lock.unlock()
        }
    }

    /**
     * With no call in flight the counter goes from 1 to 0 and cleanup runs at once. With two calls
     * running it goes from 3 to 2, and the last call to finish brings it to 0 and does the cleanup
     * inside callWithPointer.
     */
    override fun destroy() {
        // Only allow a single call to this method.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                this.cleanable.clean()
            }
        }
    }

    /**
     * Delegates to destroy, so a second close does nothing, and the endpoint can be used with
     * Kotlin's use block.
     */
    override fun close() {
        this.synchronized_({
            this.destroy()
        })
    }

    /**
     * Keeps the native object alive while the block runs. The loop raises the counter only while
     * it is above 0 and retries when another thread changed it between the read and compareAndSet.
     * Example: the counter is 1, a call starts and it becomes 2, destroy runs during the call and
     * it drops to 1, then the call ends and it reaches 0, so the cleaner runs here.
     */
    @Suppress("UNCHECKED_CAST")
    internal inline fun <R> callWithPointer(block: (ptr: Pointer) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            // This is a snapshot; compareAndSet below succeeds only if no other thread changed the
            // value since.
            val c = this.callCounter.value
            // Incrementing from 0 would revive an object whose native side has already been freed.
            if (c == 0L) {
                throw IllegalStateException("${this::class.simpleName} object has already been destroyed")
            }
            // Stops c + 1 from wrapping around to a negative count.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this::class.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the pointer being freed concurrently.
        try {
            // The block gets a clone taken while the counter is held, never the stored pointer.
            return block(this.uniffiClonePointer())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                // Whichever releases last, the owner through destroy or the final call in flight,
                // triggers the free.
                this.cleanable.clean()
            }
        }
    }

    // Use a static inner class instead of a closure so as not to accidentally
    // capture `this` as part of the cleanable's action.
    private class UniffiPointerDestroyer(private val pointer: Pointer?) : Disposable {
        /**
         * Runs when the cleanable is cleaned, either explicitly or by the cleaner after the
         * wrapper becomes unreachable. It frees only a non-null pointer.
         */
        override fun destroy() {
            pointer?.let { ptr ->
                uniffiRustCall { status ->
                    UniffiLib.uniffi_iroh_kmp_fn_free_irohendpoint(ptr, status)
                }
            }
        }
    }

    /**
     * Asks the native side for a clone of the handle. The first !! throws for NoPointer instances,
     * and the second requires the native clone to return a non-null pointer.
     */
    fun uniffiClonePointer(): Pointer {
        return uniffiRustCall { status ->
            UniffiLib.uniffi_iroh_kmp_fn_clone_irohendpoint(pointer!!, status)!!
        }
    }

    /**
     * The native method only creates a future and returns at once, so callWithPointer holds the
     * counter while the future is created, not while it is awaited. The four lambdas then poll,
     * complete, free and cancel that future. They use the rust_buffer variants because the result
     * is a buffer, which is lifted into a nullable IrohConnection.
     */
    @Throws(IrohException::class) override suspend fun acceptConn(): IrohConnection? {
    return uniffiRustCallAsync(
        callWithPointer {
    UniffiLib.uniffi_iroh_kmp_fn_method_irohendpoint_accept_conn(
        it,
        )
},
        { future, callback, continuation -> UniffiLib.ffi_iroh_kmp_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_iroh_kmp_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.ffi_iroh_kmp_rust_future_free_rust_buffer(future) },
        { future -> UniffiLib.ffi_iroh_kmp_rust_future_cancel_rust_buffer(future) },
        // lift function
        { FfiConverterOptionalTypeIrohConnection.lift(it) },
        // Error FFI converter
        IrohExceptionErrorHandler,
    )
    }

    /**
     * Follows the same buffer-future pattern as acceptConn. An empty optional comes back as null
     * rather than as an exception.
     */
    @Throws(IrohException::class) override suspend fun acceptNext(): IncomingConn? {
    return uniffiRustCallAsync(
        callWithPointer {
    UniffiLib.uniffi_iroh_kmp_fn_method_irohendpoint_accept_next(
        it,
        )
},
        { future, callback, continuation -> UniffiLib.ffi_iroh_kmp_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_iroh_kmp_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.ffi_iroh_kmp_rust_future_free_rust_buffer(future) },
        { future -> UniffiLib.ffi_iroh_kmp_rust_future_cancel_rust_buffer(future) },
        // lift function
        { FfiConverterOptionalTypeIncomingConn.lift(it) },
        // Error FFI converter
        IrohExceptionErrorHandler,
    )
    }

    /**
     * Blocking call: uniffiRustCall supplies the status for the native call, and the returned
     * buffer is lifted into an EndpointAddr after callWithPointer has released the counter.
     */
    override fun addr(): EndpointAddr =
        FfiConverterTypeEndpointAddr.lift(callWithPointer {
    uniffiRustCall { status ->
    UniffiLib.uniffi_iroh_kmp_fn_method_irohendpoint_addr(
        it,
         status)
}
    })

    /**
     * Uses UniffiNullRustCallStatusErrorHandler instead of IrohExceptionErrorHandler, matching the
     * absence of a declared IrohException.
     */
    override suspend fun addrUpdated(): EndpointAddr {
    return uniffiRustCallAsync(
        callWithPointer {
    UniffiLib.uniffi_iroh_kmp_fn_method_irohendpoint_addr_updated(
        it,
        )
},
        { future, callback, continuation -> UniffiLib.ffi_iroh_kmp_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_iroh_kmp_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.ffi_iroh_kmp_rust_future_free_rust_buffer(future) },
        { future -> UniffiLib.ffi_iroh_kmp_rust_future_cancel_rust_buffer(future) },
        // lift function
        { FfiConverterTypeEndpointAddr.lift(it) },
        // Error FFI converter
        UniffiNullRustCallStatusErrorHandler,
    )
    }

    /**
     * Lifts the native buffer as a sequence of strings; an empty sequence gives an empty list.
     */
    override fun boundSockets(): List<String> =
        FfiConverterSequenceString.lift(callWithPointer {
    uniffiRustCall { status ->
    UniffiLib.uniffi_iroh_kmp_fn_method_irohendpoint_bound_sockets(
        it,
         status)
}
    })

    /**
     * The future yields a pointer, so the pointer variants of poll, complete, free and cancel are
     * used. The lift requires the completed pointer to be non-null before wrapping it as an
     * IrohStream. Both strings are lowered before the native call.
     */
    @Throws(IrohException::class) override suspend fun connect(ticket: kotlin.String, alpn: kotlin.String): IrohStream {
    return uniffiRustCallAsync(
        callWithPointer {
    UniffiLib.uniffi_iroh_kmp_fn_method_irohendpoint_connect(
        it,
        FfiConverterString.lower(ticket),
        FfiConverterString.lower(alpn),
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
     * Lowers an EndpointAddr record in place of a ticket string. Otherwise it matches connectConn
     * and returns an IrohConnection.
     */
    @Throws(IrohException::class) override suspend fun connectAddr(addr: EndpointAddr, alpn: kotlin.String): IrohConnection {
    return uniffiRustCallAsync(
        callWithPointer {
    UniffiLib.uniffi_iroh_kmp_fn_method_irohendpoint_connect_addr(
        it,
        FfiConverterTypeEndpointAddr.lower(addr),
        FfiConverterString.lower(alpn),
        )
},
        { future, callback, continuation -> UniffiLib.ffi_iroh_kmp_rust_future_poll_pointer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_iroh_kmp_rust_future_complete_pointer(future, continuation) },
        { future -> UniffiLib.ffi_iroh_kmp_rust_future_free_pointer(future) },
        { future -> UniffiLib.ffi_iroh_kmp_rust_future_cancel_pointer(future) },
        // lift function
        { FfiConverterTypeIrohConnection.lift(it!!) },
        // Error FFI converter
        IrohExceptionErrorHandler,
    )
    }

    /**
     * endpointIdHex is passed through as a plain string, so any interpretation of it happens on
     * the native side. Errors reported there surface as IrohException.
     */
    @Throws(IrohException::class) override suspend fun connectById(endpointIdHex: kotlin.String, alpn: kotlin.String): IrohConnection {
    return uniffiRustCallAsync(
        callWithPointer {
    UniffiLib.uniffi_iroh_kmp_fn_method_irohendpoint_connect_by_id(
        it,
        FfiConverterString.lower(endpointIdHex),
        FfiConverterString.lower(alpn),
        )
},
        { future, callback, continuation -> UniffiLib.ffi_iroh_kmp_rust_future_poll_pointer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_iroh_kmp_rust_future_complete_pointer(future, continuation) },
        { future -> UniffiLib.ffi_iroh_kmp_rust_future_free_pointer(future) },
        { future -> UniffiLib.ffi_iroh_kmp_rust_future_cancel_pointer(future) },
        // lift function
        { FfiConverterTypeIrohConnection.lift(it!!) },
        // Error FFI converter
        IrohExceptionErrorHandler,
    )
    }

    /**
     * Takes the same ticket and alpn inputs as connect but lifts the resulting pointer into an
     * IrohConnection rather than an IrohStream.
     */
    @Throws(IrohException::class) override suspend fun connectConn(ticket: kotlin.String, alpn: kotlin.String): IrohConnection {
    return uniffiRustCallAsync(
        callWithPointer {
    UniffiLib.uniffi_iroh_kmp_fn_method_irohendpoint_connect_conn(
        it,
        FfiConverterString.lower(ticket),
        FfiConverterString.lower(alpn),
        )
},
        { future, callback, continuation -> UniffiLib.ffi_iroh_kmp_rust_future_poll_pointer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_iroh_kmp_rust_future_complete_pointer(future, continuation) },
        { future -> UniffiLib.ffi_iroh_kmp_rust_future_free_pointer(future) },
        { future -> UniffiLib.ffi_iroh_kmp_rust_future_cancel_pointer(future) },
        // lift function
        { FfiConverterTypeIrohConnection.lift(it!!) },
        // Error FFI converter
        IrohExceptionErrorHandler,
    )
    }

    /**
     * Blocking call whose buffer is lifted as a list of strings.
     */
    override fun directAddresses(): List<String> =
        FfiConverterSequenceString.lift(callWithPointer {
    uniffiRustCall { status ->
    UniffiLib.uniffi_iroh_kmp_fn_method_irohendpoint_direct_addresses(
        it,
         status)
}
    })

    /**
     * The optional-string lift maps an absent value to null.
     */
    override fun homeRelay(): String? =
        FfiConverterOptionalString.lift(callWithPointer {
    uniffiRustCall { status ->
    UniffiLib.uniffi_iroh_kmp_fn_method_irohendpoint_home_relay(
        it,
         status)
}
    })

    /**
     * Lifts the native result as a string.
     */
    override fun id(): String =
        FfiConverterString.lift(callWithPointer {
    uniffiRustCall { status ->
    UniffiLib.uniffi_iroh_kmp_fn_method_irohendpoint_id(
        it,
         status)
}
    })

    /**
     * Lifts a native boolean. After destroy, callWithPointer throws IllegalStateException before
     * this query can reach the native side.
     */
    override fun isClosed(): Boolean =
        FfiConverterBoolean.lift(callWithPointer {
    uniffiRustCall { status ->
    UniffiLib.uniffi_iroh_kmp_fn_method_irohendpoint_is_closed(
        it,
         status)
}
    })

    /**
     * The returned string arrives as a buffer, so the rust_buffer future variants are used.
     */
    @Throws(IrohException::class) override suspend fun myTicket(): kotlin.String {
    return uniffiRustCallAsync(
        callWithPointer {
    UniffiLib.uniffi_iroh_kmp_fn_method_irohendpoint_my_ticket(
        it,
        )
},
        { future, callback, continuation -> UniffiLib.ffi_iroh_kmp_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_iroh_kmp_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.ffi_iroh_kmp_rust_future_free_rust_buffer(future) },
        { future -> UniffiLib.ffi_iroh_kmp_rust_future_cancel_rust_buffer(future) },
        // lift function
        { FfiConverterString.lift(it) },
        // Error FFI converter
        IrohExceptionErrorHandler,
    )
    }

    /**
     * Uses the void future variants and a lift that yields Unit. The expression body lets the
     * return type come from uniffiRustCallAsync.
     */
    override suspend fun networkChange() =
    uniffiRustCallAsync(
        callWithPointer {
    UniffiLib.uniffi_iroh_kmp_fn_method_irohendpoint_network_change(
        it,
        )
},
        { future, callback, continuation -> UniffiLib.ffi_iroh_kmp_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_iroh_kmp_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.ffi_iroh_kmp_rust_future_free_void(future) },
        { future -> UniffiLib.ffi_iroh_kmp_rust_future_cancel_void(future) },
        // lift function
        { Unit },
        // Error FFI converter
        UniffiNullRustCallStatusErrorHandler,
    )
    

    /**
     * Lowers endpointIdHex and lifts an optional RemoteInfo, so an absent entry returns null.
     */
    @Throws(IrohException::class) override suspend fun remoteInfo(endpointIdHex: kotlin.String): RemoteInfo? {
    return uniffiRustCallAsync(
        callWithPointer {
    UniffiLib.uniffi_iroh_kmp_fn_method_irohendpoint_remote_info(
        it,
        FfiConverterString.lower(endpointIdHex),
        )
},
        { future, callback, continuation -> UniffiLib.ffi_iroh_kmp_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_iroh_kmp_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.ffi_iroh_kmp_rust_future_free_rust_buffer(future) },
        { future -> UniffiLib.ffi_iroh_kmp_rust_future_cancel_rust_buffer(future) },
        // lift function
        { FfiConverterOptionalTypeRemoteInfo.lift(it) },
        // Error FFI converter
        IrohExceptionErrorHandler,
    )
    }

    /**
     * Blocking call whose returned buffer is lifted as a ByteArray.
     */
    override fun secretKeyBytes(): ByteArray =
        FfiConverterByteArray.lift(callWithPointer {
    uniffiRustCall { status ->
    UniffiLib.uniffi_iroh_kmp_fn_method_irohendpoint_secret_key_bytes(
        it,
         status)
}
    })

    /**
     * Has no lift step: the list is lowered to a string sequence and the value of uniffiRustCall
     * is returned as is.
     */
    override fun setAlpns(alpns: List<String>) =
        callWithPointer {
    uniffiRustCall { status ->
    UniffiLib.uniffi_iroh_kmp_fn_method_irohendpoint_set_alpns(
        it,
        FfiConverterSequenceString.lower(alpns),
         status)
}
    }

    /**
     * Awaits a native void future. It does not call destroy, so the wrapper still holds its handle
     * until close or destroy runs.
     */
    override suspend fun shutdown() =
    uniffiRustCallAsync(
        callWithPointer {
    UniffiLib.uniffi_iroh_kmp_fn_method_irohendpoint_shutdown(
        it,
        )
},
        { future, callback, continuation -> UniffiLib.ffi_iroh_kmp_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_iroh_kmp_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.ffi_iroh_kmp_rust_future_free_void(future) },
        { future -> UniffiLib.ffi_iroh_kmp_rust_future_cancel_void(future) },
        // lift function
        { Unit },
        // Error FFI converter
        UniffiNullRustCallStatusErrorHandler,
    )
    

    /**
     * Lowers the input bytes, passes them with the cloned handle, and lifts the native result back
     * into a ByteArray.
     */
    override fun sign(data: ByteArray): ByteArray =
        FfiConverterByteArray.lift(callWithPointer {
    uniffiRustCall { status ->
    UniffiLib.uniffi_iroh_kmp_fn_method_irohendpoint_sign(
        it,
        FfiConverterByteArray.lower(data),
         status)
}
    })

    /**
     * Suspends until the native void future completes, using the same void variants as shutdown.
     */
    override suspend fun waitOnline() =
    uniffiRustCallAsync(
        callWithPointer {
    UniffiLib.uniffi_iroh_kmp_fn_method_irohendpoint_wait_online(
        it,
        )
},
        { future, callback, continuation -> UniffiLib.ffi_iroh_kmp_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_iroh_kmp_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.ffi_iroh_kmp_rust_future_free_void(future) },
        { future -> UniffiLib.ffi_iroh_kmp_rust_future_cancel_void(future) },
        // lift function
        { Unit },
        // Error FFI converter
        UniffiNullRustCallStatusErrorHandler,
    )
    

    /**
     * The factories call native constructors directly, without callWithPointer, because no
     * instance exists until the result is lifted.
     */
    companion object {

        
    // The constructor call itself returns the future. The completed pointer must be non-null and
    // is lifted through FfiConverterTypeIrohEndpoint into a new instance. A null secretKey is
    // lowered as an absent optional value.
    @Throws(IrohException::class) suspend fun bind(alpns: List<String>, secretKey: ByteArray?): IrohEndpoint {
    return uniffiRustCallAsync(
        UniffiLib.uniffi_iroh_kmp_fn_constructor_irohendpoint_bind(
        FfiConverterSequenceString.lower(alpns),FfiConverterOptionalByteArray.lower(secretKey),),
        { future, callback, continuation -> UniffiLib.ffi_iroh_kmp_rust_future_poll_pointer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_iroh_kmp_rust_future_complete_pointer(future, continuation) },
        { future -> UniffiLib.ffi_iroh_kmp_rust_future_free_pointer(future) },
        { future -> UniffiLib.ffi_iroh_kmp_rust_future_cancel_pointer(future) },
        // lift function
        { FfiConverterTypeIrohEndpoint.lift(it!!) },
        // Error FFI converter
        IrohExceptionErrorHandler,
    )
    }
    

    
    // Works like bind but lowers a single EndpointOptions record, and native failures surface as
    // IrohException.
    @Throws(IrohException::class) suspend fun bindWith(options: EndpointOptions): IrohEndpoint {
    return uniffiRustCallAsync(
        UniffiLib.uniffi_iroh_kmp_fn_constructor_irohendpoint_bind_with(
        FfiConverterTypeEndpointOptions.lower(options),),
        { future, callback, continuation -> UniffiLib.ffi_iroh_kmp_rust_future_poll_pointer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_iroh_kmp_rust_future_complete_pointer(future, continuation) },
        { future -> UniffiLib.ffi_iroh_kmp_rust_future_free_pointer(future) },
        { future -> UniffiLib.ffi_iroh_kmp_rust_future_cancel_pointer(future) },
        // lift function
        { FfiConverterTypeIrohEndpoint.lift(it!!) },
        // Error FFI converter
        IrohExceptionErrorHandler,
    )
    }
    

    }
    
}
