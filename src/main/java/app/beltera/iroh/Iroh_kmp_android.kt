/*
 * Bridges Kotlin on Android to the native iroh_kmp library through JNA. It holds the shared status
 * codes and the pointer and buffer conversions, wraps every synchronous native call so its
 * call-status struct is checked and turned into an exception, and turns Rust futures into
 * suspending calls. Each public function lowers its arguments with an FfiConverter, passes them to
 * the matching UniffiLib function with a status struct, lets uniffiCheckCallStatus throw on
 * failure, then lifts the returned value. Calls from Rust into Kotlin go through the
 * trait-interface helpers, which record exceptions in the status struct instead of throwing. Async
 * calls keep their pending continuations in uniffiContinuationHandleMap so a native callback can
 * resume them by handle.
 */
package app.beltera.iroh

import android.os.Build
import com.sun.jna.Pointer
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Typed as a nullable Pointer because JNA's Pointer.NULL is itself null, so this lets Kotlin code
 * pass an explicit null address.
 */
public val NullPointer: Pointer? = Pointer.NULL

/**
 * Values of the code field in the call-status struct; uniffiCheckCallStatus treats any value other
 * than these three as an unknown status and throws.
 */
public const val UNIFFI_CALL_SUCCESS: Byte = 0
public const val UNIFFI_CALL_ERROR: Byte = 1
public const val UNIFFI_CALL_UNEXPECTED_ERROR: Byte = 2

/**
 * A poll result of READY ends the polling loop in uniffiRustCallAsync, and MAYBE_READY makes it
 * poll again; any other byte is also treated as not ready.
 */
public const val UNIFFI_RUST_FUTURE_POLL_READY: Byte = 0
public const val UNIFFI_RUST_FUTURE_POLL_MAYBE_READY: Byte = 1

/**
 * Reads the raw native address, so a Pointer and its Long form round-trip through toPointer
 * without loss.
 */
public fun Pointer.toLong(): Long {
  return Pointer.nativeValue(this)
}

public fun Long.toPointer(): Pointer {
  return Pointer(this)
}

/**
 * Copies all three fields so this struct then describes the same native allocation as the by-value
 * copy; nothing is freed or duplicated, and only one of the two should be released afterwards.
 */
public fun RustBufferStruct.setValue(array: RustBufferStruct.ByValue) {
  this.data = array.data
  this.len = array.len
  this.capacity = array.capacity
}

/**
 * JNA's getByteBuffer returns a buffer that views the native memory directly, so the result stays
 * valid only while the Rust buffer has not been freed.
 */
internal fun RustBufferStruct.asByteBuffer(): ByteBuffer? {
  // The length is checked before any memory is read, so an oversized buffer fails with
  // IllegalArgumentException instead of a truncated view.
  require(this.len <= Int.MAX_VALUE) {
    "cannot handle RustBuffer longer than Int.MAX_VALUE bytes: length is ${this.len}"
  }
  // A null data pointer yields null rather than an empty buffer, so callers must handle both
  // cases.
  return this.data?.getByteBuffer(0L, this.len)?.let { ByteBuffer(it) }
}

/**
 * Same as the overload above, for the by-value form of the struct that native functions return.
 */
internal fun RustBufferStruct.ByValue.asByteBuffer(): ByteBuffer? {
  require(this.len <= Int.MAX_VALUE) {
    "cannot handle RustBuffer longer than Int.MAX_VALUE bytes: length is ${this.len}"
  }
  return this.data?.getByteBuffer(0L, this.len)?.let { ByteBuffer(it) }
}

/**
 * These three predicates compare only the code field; a status can match none of them, and
 * uniffiCheckCallStatus covers that case.
 */
internal fun UniffiRustCallStatusStruct.ByReference.isSuccess(): Boolean = code == UNIFFI_CALL_SUCCESS

internal fun UniffiRustCallStatusStruct.ByReference.isError(): Boolean = code == UNIFFI_CALL_ERROR

internal fun UniffiRustCallStatusStruct.ByReference.isPanic(): Boolean = code == UNIFFI_CALL_UNEXPECTED_ERROR

internal fun UniffiRustCallStatusStruct.ByValue.isSuccess(): Boolean = code == UNIFFI_CALL_SUCCESS

internal fun UniffiRustCallStatusStruct.ByValue.isError(): Boolean = code == UNIFFI_CALL_ERROR

internal fun UniffiRustCallStatusStruct.ByValue.isPanic(): Boolean = code == UNIFFI_CALL_UNEXPECTED_ERROR

// Helpers for calling Rust
// This helper doesn't synchronize itself

// Call a rust function that returns a Result<>.  Pass in the Error class companion that corresponds to the Err
internal inline fun <U, E: Exception> uniffiRustCallWithError (errorHandler: UniffiRustCallStatusErrorHandler<E>, crossinline callback: (UniffiRustCallStatusStruct.ByReference) -> U): U {
    // The callback runs first and its value is held back until the status is checked, so on
    // failure the native return value is discarded and only the exception escapes.
    return UniffiRustCallStatusHelper.withReference { status ->
        val returnValue = callback(status)
        uniffiCheckCallStatus(errorHandler, status)
        returnValue
    }
}

// Check RustCallStatus and throw an error if the call wasn't successful
internal fun<E: Exception> uniffiCheckCallStatus(errorHandler: UniffiRustCallStatusErrorHandler<E>, status: UniffiRustCallStatusStruct.ByReference) {
    // Example trace: code 1 lifts errorBuf through the error handler and throws the result; code 2
    // with a non-empty buffer throws InternalException carrying the lifted string; code 2 with len
    // 0 throws InternalException with the fixed text.
    if (status.isSuccess()) {
        return
    } else if (status.isError()) {
        throw errorHandler.lift(status.errorBuf)
    } else if (status.isPanic()) {
        // A panic may carry its message in the error buffer; an empty buffer means no message
        if (status.errorBuf.len > 0) {
            throw InternalException(FfiConverterString.lift(status.errorBuf))
        } else {
            throw InternalException("Rust panic")
        }
    } else {
        throw InternalException("Unknown rust call status: ${status.code}")
    }
}

// Call a rust function that returns a plain value
internal inline fun <U> uniffiRustCall(crossinline callback: (UniffiRustCallStatusStruct.ByReference) -> U): U {
    // Used for functions declared without a Kotlin exception type; they still get the status
    // check, so an unexpected error still throws InternalException.
    return uniffiRustCallWithError(UniffiNullRustCallStatusErrorHandler, callback)
}

/**
 * Used when Rust calls into Kotlin: an exception cannot cross the native boundary, so it is caught
 * and written into callStatus as an unexpected error with its toString text.
 */
internal inline fun<T> uniffiTraitInterfaceCall(
    callStatus: UniffiRustCallStatusStruct.ByReference,
    makeCall: () -> T,
    writeReturn: (T) -> Unit,
) {
    try {
        // writeReturn runs only if makeCall completes, so on failure no return value is written
        // and Rust reads the status code instead.
        writeReturn(makeCall())
    } catch(e: Exception) {
        callStatus.code = UNIFFI_CALL_UNEXPECTED_ERROR
        callStatus.errorBuf = FfiConverterString.lower(e.toString())
    }
}

/**
 * Exceptions of the reified type E are reported as declared errors lowered by lowerError; every
 * other Exception is reported as an unexpected error carrying its text, and Throwables that are
 * not Exceptions are not caught.
 */
internal inline fun<T, reified E: Throwable> uniffiTraitInterfaceCallWithError(
    callStatus: UniffiRustCallStatusStruct.ByReference,
    makeCall: () -> T,
    writeReturn: (T) -> Unit,
    lowerError: (E) -> RustBufferStruct.ByValue
) {
    try {
        writeReturn(makeCall())
    } catch(e: Exception) {
        // The reified type check is what lets one inline helper tell declared errors apart from
        // unexpected ones without a class argument.
        if (e is E) {
            callStatus.code = UNIFFI_CALL_ERROR
            callStatus.errorBuf = lowerError(e)
        } else {
            callStatus.code = UNIFFI_CALL_UNEXPECTED_ERROR
            callStatus.errorBuf = FfiConverterString.lower(e.toString())
        }
    }
}
/**
 * These uniffiSetValue overloads copy a foreign-future struct field by field from either its
 * reference or its by-value form, so a result built in Kotlin can be written into a struct that
 * native code allocated.
 */
internal fun UniffiForeignFutureStruct.uniffiSetValue(other: UniffiForeignFutureStruct) {
    this.`handle` = other.`handle`
    this.`free` = other.`free`
}


internal fun UniffiForeignFutureStruct.uniffiSetValue(other: UniffiForeignFutureStruct.UniffiByValue) {
    this.`handle` = other.`handle`
    this.`free` = other.`free`
}


/**
 * Each typed variant copies both the return value and the call status; Rust reads the status to
 * decide whether the return value is meaningful.
 */
internal fun UniffiForeignFutureStructU8Struct.uniffiSetValue(other: UniffiForeignFutureStructU8Struct) {
    this.`returnValue` = other.`returnValue`
    this.`callStatus` = other.`callStatus`
}


internal fun UniffiForeignFutureStructU8Struct.uniffiSetValue(other: UniffiForeignFutureStructU8Struct.UniffiByValue) {
    this.`returnValue` = other.`returnValue`
    this.`callStatus` = other.`callStatus`
}


internal fun UniffiForeignFutureStructI8Struct.uniffiSetValue(other: UniffiForeignFutureStructI8Struct) {
    this.`returnValue` = other.`returnValue`
    this.`callStatus` = other.`callStatus`
}


internal fun UniffiForeignFutureStructI8Struct.uniffiSetValue(other: UniffiForeignFutureStructI8Struct.UniffiByValue) {
    this.`returnValue` = other.`returnValue`
    this.`callStatus` = other.`callStatus`
}


internal fun UniffiForeignFutureStructU16Struct.uniffiSetValue(other: UniffiForeignFutureStructU16Struct) {
    this.`returnValue` = other.`returnValue`
    this.`callStatus` = other.`callStatus`
}


internal fun UniffiForeignFutureStructU16Struct.uniffiSetValue(other: UniffiForeignFutureStructU16Struct.UniffiByValue) {
    this.`returnValue` = other.`returnValue`
    this.`callStatus` = other.`callStatus`
}


internal fun UniffiForeignFutureStructI16Struct.uniffiSetValue(other: UniffiForeignFutureStructI16Struct) {
    this.`returnValue` = other.`returnValue`
    this.`callStatus` = other.`callStatus`
}


internal fun UniffiForeignFutureStructI16Struct.uniffiSetValue(other: UniffiForeignFutureStructI16Struct.UniffiByValue) {
    this.`returnValue` = other.`returnValue`
    this.`callStatus` = other.`callStatus`
}


internal fun UniffiForeignFutureStructU32Struct.uniffiSetValue(other: UniffiForeignFutureStructU32Struct) {
    this.`returnValue` = other.`returnValue`
    this.`callStatus` = other.`callStatus`
}


internal fun UniffiForeignFutureStructU32Struct.uniffiSetValue(other: UniffiForeignFutureStructU32Struct.UniffiByValue) {
    this.`returnValue` = other.`returnValue`
    this.`callStatus` = other.`callStatus`
}


internal fun UniffiForeignFutureStructI32Struct.uniffiSetValue(other: UniffiForeignFutureStructI32Struct) {
    this.`returnValue` = other.`returnValue`
    this.`callStatus` = other.`callStatus`
}


internal fun UniffiForeignFutureStructI32Struct.uniffiSetValue(other: UniffiForeignFutureStructI32Struct.UniffiByValue) {
    this.`returnValue` = other.`returnValue`
    this.`callStatus` = other.`callStatus`
}


internal fun UniffiForeignFutureStructU64Struct.uniffiSetValue(other: UniffiForeignFutureStructU64Struct) {
    this.`returnValue` = other.`returnValue`
    this.`callStatus` = other.`callStatus`
}


internal fun UniffiForeignFutureStructU64Struct.uniffiSetValue(other: UniffiForeignFutureStructU64Struct.UniffiByValue) {
    this.`returnValue` = other.`returnValue`
    this.`callStatus` = other.`callStatus`
}


internal fun UniffiForeignFutureStructI64Struct.uniffiSetValue(other: UniffiForeignFutureStructI64Struct) {
    this.`returnValue` = other.`returnValue`
    this.`callStatus` = other.`callStatus`
}


internal fun UniffiForeignFutureStructI64Struct.uniffiSetValue(other: UniffiForeignFutureStructI64Struct.UniffiByValue) {
    this.`returnValue` = other.`returnValue`
    this.`callStatus` = other.`callStatus`
}


internal fun UniffiForeignFutureStructF32Struct.uniffiSetValue(other: UniffiForeignFutureStructF32Struct) {
    this.`returnValue` = other.`returnValue`
    this.`callStatus` = other.`callStatus`
}


internal fun UniffiForeignFutureStructF32Struct.uniffiSetValue(other: UniffiForeignFutureStructF32Struct.UniffiByValue) {
    this.`returnValue` = other.`returnValue`
    this.`callStatus` = other.`callStatus`
}


internal fun UniffiForeignFutureStructF64Struct.uniffiSetValue(other: UniffiForeignFutureStructF64Struct) {
    this.`returnValue` = other.`returnValue`
    this.`callStatus` = other.`callStatus`
}


internal fun UniffiForeignFutureStructF64Struct.uniffiSetValue(other: UniffiForeignFutureStructF64Struct.UniffiByValue) {
    this.`returnValue` = other.`returnValue`
    this.`callStatus` = other.`callStatus`
}


internal fun UniffiForeignFutureStructPointerStruct.uniffiSetValue(other: UniffiForeignFutureStructPointerStruct) {
    this.`returnValue` = other.`returnValue`
    this.`callStatus` = other.`callStatus`
}


internal fun UniffiForeignFutureStructPointerStruct.uniffiSetValue(other: UniffiForeignFutureStructPointerStruct.UniffiByValue) {
    this.`returnValue` = other.`returnValue`
    this.`callStatus` = other.`callStatus`
}


internal fun UniffiForeignFutureStructRustBufferStruct.uniffiSetValue(other: UniffiForeignFutureStructRustBufferStruct) {
    this.`returnValue` = other.`returnValue`
    this.`callStatus` = other.`callStatus`
}


internal fun UniffiForeignFutureStructRustBufferStruct.uniffiSetValue(other: UniffiForeignFutureStructRustBufferStruct.UniffiByValue) {
    this.`returnValue` = other.`returnValue`
    this.`callStatus` = other.`callStatus`
}


/**
 * The void variant has no return value, so only the call status is copied.
 */
internal fun UniffiForeignFutureStructVoidStruct.uniffiSetValue(other: UniffiForeignFutureStructVoidStruct) {
    this.`callStatus` = other.`callStatus`
}


internal fun UniffiForeignFutureStructVoidStruct.uniffiSetValue(other: UniffiForeignFutureStructVoidStruct.UniffiByValue) {
    this.`callStatus` = other.`callStatus`
}


/**
 * Synchronized so concurrent first loads read the override consistently; for a component named x
 * it reads the system property uniffi.component.x.libraryOverride.
 */
@Synchronized
internal fun findLibraryName(componentName: String): String {
    val libOverride = System.getProperty("uniffi.component.$componentName.libraryOverride")
    // When the property is unset the fixed library name is returned, so an override only takes
    // effect if set before the library is first loaded.
    if (libOverride != null) {
        return libOverride
    }
    return "iroh_kmp"
}

/**
 * @suppress
 */
public fun uniffiEnsureInitialized() {
    // Referencing the library object forces it to load
    UniffiLib
}

/**
 * On API level 34 and above it first tries the Android system cleaner, falling back to the JNA
 * cleaner if access is refused with IllegalAccessError; older versions always get the JNA cleaner.
 */
internal fun UniffiCleaner.Companion.create(): UniffiCleaner {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        try {
            return AndroidSystemCleaner()
        } catch (e: IllegalAccessError) {
            // The system cleaner isn't accessible, fall back to the JNA cleaner
        }
    }
    return UniffiJnaCleaner()
}

// Public interface members begin here.

@Throws(IrohException::class)
public fun ed25519PublicFromSecret(secret: ByteArray): ByteArray {
    // Arguments are lowered into native buffers before the call; a failure reported by Rust is
    // lifted into IrohException by IrohExceptionErrorHandler.
    return FfiConverterByteArray.lift(
        uniffiRustCallWithError(IrohExceptionErrorHandler) { uniffiRustCallStatus ->
            UniffiLib.uniffi_iroh_kmp_fn_func_ed25519_public_from_secret(
                FfiConverterByteArray.lower(secret),
                uniffiRustCallStatus,
            )
        }
    )
}

/**
 * The secret and the data are lowered in parameter order and sent as two separate buffers.
 */
@Throws(IrohException::class)
public fun ed25519Sign(secret: ByteArray, data: ByteArray): ByteArray {
    return FfiConverterByteArray.lift(
        uniffiRustCallWithError(IrohExceptionErrorHandler) { uniffiRustCallStatus ->
            UniffiLib.uniffi_iroh_kmp_fn_func_ed25519_sign(
                FfiConverterByteArray.lower(secret),
                FfiConverterByteArray.lower(data),
                uniffiRustCallStatus,
            )
        }
    )
}

/**
 * Not declared to throw IrohException, so a bad key or signature reaches Kotlin only through the
 * Boolean result, or as InternalException on an unexpected error.
 */
public fun ed25519Verify(public_: ByteArray, data: ByteArray, signature: ByteArray): Boolean {
    return FfiConverterBoolean.lift(
        uniffiRustCall { uniffiRustCallStatus ->
            UniffiLib.uniffi_iroh_kmp_fn_func_ed25519_verify(
                FfiConverterByteArray.lower(public_),
                FfiConverterByteArray.lower(data),
                FfiConverterByteArray.lower(signature),
                uniffiRustCallStatus,
            )
        }
    )
}

/**
 * The ticket string goes to Rust for parsing; malformed input comes back as IrohException instead
 * of an EndpointAddr.
 */
@Throws(IrohException::class)
public fun endpointAddrFromTicket(ticket: String): EndpointAddr {
    return FfiConverterTypeEndpointAddr.lift(
        uniffiRustCallWithError(IrohExceptionErrorHandler) { uniffiRustCallStatus ->
            UniffiLib.uniffi_iroh_kmp_fn_func_endpoint_addr_from_ticket(
                FfiConverterString.lower(ticket),
                uniffiRustCallStatus,
            )
        }
    )
}

/**
 * Returns the endpoint id as a String lifted from the native result.
 */
@Throws(IrohException::class)
public fun endpointIdFromTicket(ticket: String): String {
    return FfiConverterString.lift(
        uniffiRustCallWithError(IrohExceptionErrorHandler) { uniffiRustCallStatus ->
            UniffiLib.uniffi_iroh_kmp_fn_func_endpoint_id_from_ticket(
                FfiConverterString.lower(ticket),
                uniffiRustCallStatus,
            )
        }
    )
}

/**
 * Takes no arguments, so only the status struct is passed; key generation happens entirely on the
 * native side.
 */
public fun generateEd25519Keypair(): Ed25519Keypair {
    return FfiConverterTypeEd25519Keypair.lift(
        uniffiRustCall { uniffiRustCallStatus ->
            UniffiLib.uniffi_iroh_kmp_fn_func_generate_ed25519_keypair(
                uniffiRustCallStatus,
            )
        }
    )
}

/**
 * ticketBytes and ticketFromBytes convert a ticket between its string and byte forms on the native
 * side; either direction can fail with IrohException.
 */
@Throws(IrohException::class)
public fun ticketBytes(ticket: String): ByteArray {
    return FfiConverterByteArray.lift(
        uniffiRustCallWithError(IrohExceptionErrorHandler) { uniffiRustCallStatus ->
            UniffiLib.uniffi_iroh_kmp_fn_func_ticket_bytes(
                FfiConverterString.lower(ticket),
                uniffiRustCallStatus,
            )
        }
    )
}

@Throws(IrohException::class)
public fun ticketFromBytes(bytes: ByteArray): String {
    return FfiConverterString.lift(
        uniffiRustCallWithError(IrohExceptionErrorHandler) { uniffiRustCallStatus ->
            UniffiLib.uniffi_iroh_kmp_fn_func_ticket_from_bytes(
                FfiConverterByteArray.lower(bytes),
                uniffiRustCallStatus,
            )
        }
    )
}

/**
 * The EndpointAddr record is lowered into a native buffer and the ticket string is built on the
 * Rust side.
 */
@Throws(IrohException::class)
public fun ticketFromEndpointAddr(addr: EndpointAddr): String {
    return FfiConverterString.lift(
        uniffiRustCallWithError(IrohExceptionErrorHandler) { uniffiRustCallStatus ->
            UniffiLib.uniffi_iroh_kmp_fn_func_ticket_from_endpoint_addr(
                FfiConverterTypeEndpointAddr.lower(addr),
                uniffiRustCallStatus,
            )
        }
    )
}

/**
 * Like ed25519Verify, but the public key is given as a hex string; a mismatch is reported through
 * the Boolean result, not as IrohException.
 */
public fun verifySignature(endpointIdHex: String, data: ByteArray, signature: ByteArray): Boolean {
    return FfiConverterBoolean.lift(
        uniffiRustCall { uniffiRustCallStatus ->
            UniffiLib.uniffi_iroh_kmp_fn_func_verify_signature(
                FfiConverterString.lower(endpointIdHex),
                FfiConverterByteArray.lower(data),
                FfiConverterByteArray.lower(signature),
                uniffiRustCallStatus,
            )
        }
    )
}

// Continuations waiting on a Rust future poll, keyed by the handle passed to Rust
internal val uniffiContinuationHandleMap = UniffiHandleMap<CancellableContinuation<Byte>>()

// Polls a Rust future until it is ready, then completes it and lifts the result.
// The future is always freed afterwards.
internal suspend fun <T, F, E: Exception> uniffiRustCallAsync(
    rustFuture: Long,
    pollFunc: (Long, UniffiRustFutureContinuationCallback, Long) -> Unit,
    completeFunc: (Long, UniffiRustCallStatusStruct.ByReference) -> F,
    freeFunc: (Long) -> Unit,
    cancelFunc: (Long) -> Unit,
    liftFunc: (F) -> T,
    errorHandler: UniffiRustCallStatusErrorHandler<E>
): T {
    // Runs on the IO dispatcher so polling, completion and freeing happen off the caller's thread;
    // the caller only suspends.
    return withContext(Dispatchers.IO) {
        // The finally block frees the future on every exit path, including errors thrown by the
        // completion step and coroutine cancellation.
        try {
            do {
                // Each loop pass suspends once: the continuation is stored under a fresh handle
                // that pollFunc hands to Rust, and the native callback resumes it with a poll
                // byte.
                val pollResult = suspendCancellableCoroutine<Byte> { continuation ->
                    val handle = uniffiContinuationHandleMap.insert(continuation)
                    // Registered before pollFunc runs, so a cancellation that arrives while the
                    // poll is pending still reaches cancelFunc for the Rust future.
                    continuation.invokeOnCancellation {
                        cancelFunc(rustFuture)
                    }
                    pollFunc(
                        rustFuture,
                        uniffiRustFutureContinuationCallbackCallback,
                        handle
                    )
                }
            } while (pollResult != UNIFFI_RUST_FUTURE_POLL_READY)

            // completeFunc is called only after a READY poll, and its status is checked like a
            // synchronous call, so a Rust error surfaces here as an exception from errorHandler.
            return@withContext liftFunc(
                uniffiRustCallWithError(errorHandler) { status -> completeFunc(rustFuture, status) }
            )
        } finally {
            // Runs after completeFunc and also after a cancellation, so the future handle must not
            // be used once this call returns.
            freeFunc(rustFuture)
        }
    }
}
