/*
 * Declares the JNA direct-mapped entry points of the iroh_kmp native library, and binds them when
 * this object is first touched. Each `external` function maps by name to a native symbol.
 * Arguments and results cross as primitives, as `Pointer` object handles, or as `RustBufferStruct`
 * byte buffers. Synchronous calls take a `UniffiRustCallStatusStruct.ByReference`, which the
 * native side fills with the outcome for the caller to check after the call returns. A call that
 * has no status argument and returns a `Long` starts asynchronous work and returns a future
 * handle. That handle is driven through one of the `ffi_iroh_kmp_rust_future_*` groups: poll it
 * until ready, complete it once, then free it once.
 */
package app.beltera.iroh

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer

import kotlin.jvm.JvmStatic

/// JNA direct-mapped bindings to the `iroh_kmp` native library.
@Suppress("KotlinJniMissingFunction", "FunctionName", "SpellCheckingInspection")
internal object UniffiLib : Library {
    /**
     * Runs once, on the first access to this object, so no `external` function can be reached
     * before registration finishes. If this block throws, the object fails to initialize and every
     * later access to it fails too.
     */
    init {
        // Touching the integrity-checking library runs its checks before registration.
        IntegrityCheckingUniffiLib
        // `Native.register` binds each `external` function of this class to the same-named symbol
        // in the library that `findLibraryName` resolves from "iroh_kmp". These Kotlin signatures
        // are all JNA knows of the native ABI, so changing a parameter type here changes what the
        // native code receives.
        Native.register(UniffiLib::class.java, findLibraryName("iroh_kmp"))
    }

    /**
     * Built on first read rather than in `init`, so loading the library does not create it. `lazy`
     * with its default locking gives every thread the same instance.
     */
    internal val CLEANER: UniffiCleaner by lazy {
        UniffiCleaner.create()
    }

    /**
     * Every future group follows the same protocol for one handle. Call `poll` until the callback
     * reports the future ready, then call `complete` once, then `free` once. The `void` variant
     * returns nothing, so the status struct is the only record of success or failure.
     */
    @JvmStatic
    external fun ffi_iroh_kmp_rust_future_complete_void(`handle`: Long,
    uniffiCallStatus: UniffiRustCallStatusStruct.ByReference
    )
/**
 * Invalidates the handle, so this must come after `complete` or `cancel` and must never be
 * repeated.
 */
@JvmStatic
    external fun ffi_iroh_kmp_rust_future_free_void(`handle`: Long
    )
/**
 * Stops the pending work, but the handle still needs `free` afterwards.
 */
@JvmStatic
    external fun ffi_iroh_kmp_rust_future_cancel_void(`handle`: Long
    )
/**
 * The native side passes `callbackData` back to `callback` unchanged, which lets the caller match
 * the wake-up to its waiting continuation. If the callback reports the future is not ready, the
 * caller must issue a new `poll`.
 */
@JvmStatic
    external fun ffi_iroh_kmp_rust_future_poll_void(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long
    )
/**
 * The returned buffer holds the serialized result, and the caller must free it with
 * `ffi_iroh_kmp_rustbuffer_free` after reading it.
 */
@JvmStatic
    external fun ffi_iroh_kmp_rust_future_complete_rust_buffer(`handle`: Long,
    uniffiCallStatus: UniffiRustCallStatusStruct.ByReference
    ): RustBufferStruct.ByValue
@JvmStatic
    external fun ffi_iroh_kmp_rust_future_free_rust_buffer(`handle`: Long
    )
@JvmStatic
    external fun ffi_iroh_kmp_rust_future_cancel_rust_buffer(`handle`: Long
    )
@JvmStatic
    external fun ffi_iroh_kmp_rust_future_poll_rust_buffer(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long
    )
/**
 * Completes futures whose result is an object, such as the endpoint constructors below. The
 * returned `Pointer` must eventually reach the matching `free_*`.
 */
@JvmStatic
    external fun ffi_iroh_kmp_rust_future_complete_pointer(`handle`: Long,
    uniffiCallStatus: UniffiRustCallStatusStruct.ByReference
    ): Pointer?
@JvmStatic
    external fun ffi_iroh_kmp_rust_future_free_pointer(`handle`: Long
    )
@JvmStatic
    external fun ffi_iroh_kmp_rust_future_cancel_pointer(`handle`: Long
    )
@JvmStatic
    external fun ffi_iroh_kmp_rust_future_poll_pointer(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long
    )
/**
 * Floating-point results cross unchanged; only the unsigned integer groups below need their bits
 * reinterpreted.
 */
@JvmStatic
    external fun ffi_iroh_kmp_rust_future_complete_f64(`handle`: Long,
    uniffiCallStatus: UniffiRustCallStatusStruct.ByReference
    ): Double
@JvmStatic
    external fun ffi_iroh_kmp_rust_future_free_f64(`handle`: Long
    )
@JvmStatic
    external fun ffi_iroh_kmp_rust_future_cancel_f64(`handle`: Long
    )
@JvmStatic
    external fun ffi_iroh_kmp_rust_future_poll_f64(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long
    )
@JvmStatic
    external fun ffi_iroh_kmp_rust_future_complete_f32(`handle`: Long,
    uniffiCallStatus: UniffiRustCallStatusStruct.ByReference
    ): Float
@JvmStatic
    external fun ffi_iroh_kmp_rust_future_free_f32(`handle`: Long
    )
@JvmStatic
    external fun ffi_iroh_kmp_rust_future_cancel_f32(`handle`: Long
    )
@JvmStatic
    external fun ffi_iroh_kmp_rust_future_poll_f32(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long
    )
@JvmStatic
    external fun ffi_iroh_kmp_rust_future_complete_i64(`handle`: Long,
    uniffiCallStatus: UniffiRustCallStatusStruct.ByReference
    ): Long
@JvmStatic
    external fun ffi_iroh_kmp_rust_future_free_i64(`handle`: Long
    )
@JvmStatic
    external fun ffi_iroh_kmp_rust_future_cancel_i64(`handle`: Long
    )
@JvmStatic
    external fun ffi_iroh_kmp_rust_future_poll_i64(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long
    )
/**
 * An unsigned 64-bit result shares the JVM `Long` with the i64 group, so values above
 * Long.MAX_VALUE arrive negative. For example, 2^64 - 1 arrives as -1L and must be reinterpreted,
 * for instance with `toULong()`.
 */
@JvmStatic
    external fun ffi_iroh_kmp_rust_future_complete_u64(`handle`: Long,
    uniffiCallStatus: UniffiRustCallStatusStruct.ByReference
    ): Long
@JvmStatic
    external fun ffi_iroh_kmp_rust_future_free_u64(`handle`: Long
    )
@JvmStatic
    external fun ffi_iroh_kmp_rust_future_cancel_u64(`handle`: Long
    )
@JvmStatic
    external fun ffi_iroh_kmp_rust_future_poll_u64(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long
    )
@JvmStatic
    external fun ffi_iroh_kmp_rust_future_complete_i32(`handle`: Long,
    uniffiCallStatus: UniffiRustCallStatusStruct.ByReference
    ): Int
@JvmStatic
    external fun ffi_iroh_kmp_rust_future_free_i32(`handle`: Long
    )
@JvmStatic
    external fun ffi_iroh_kmp_rust_future_cancel_i32(`handle`: Long
    )
@JvmStatic
    external fun ffi_iroh_kmp_rust_future_poll_i32(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long
    )
/**
 * The same applies at 32 bits: 4294967295 arrives as Int -1.
 */
@JvmStatic
    external fun ffi_iroh_kmp_rust_future_complete_u32(`handle`: Long,
    uniffiCallStatus: UniffiRustCallStatusStruct.ByReference
    ): Int
@JvmStatic
    external fun ffi_iroh_kmp_rust_future_free_u32(`handle`: Long
    )
@JvmStatic
    external fun ffi_iroh_kmp_rust_future_cancel_u32(`handle`: Long
    )
@JvmStatic
    external fun ffi_iroh_kmp_rust_future_poll_u32(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long
    )
@JvmStatic
    external fun ffi_iroh_kmp_rust_future_complete_i16(`handle`: Long,
    uniffiCallStatus: UniffiRustCallStatusStruct.ByReference
    ): Short
@JvmStatic
    external fun ffi_iroh_kmp_rust_future_free_i16(`handle`: Long
    )
@JvmStatic
    external fun ffi_iroh_kmp_rust_future_cancel_i16(`handle`: Long
    )
@JvmStatic
    external fun ffi_iroh_kmp_rust_future_poll_i16(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long
    )
/**
 * At 16 bits, 65535 arrives as Short -1.
 */
@JvmStatic
    external fun ffi_iroh_kmp_rust_future_complete_u16(`handle`: Long,
    uniffiCallStatus: UniffiRustCallStatusStruct.ByReference
    ): Short
@JvmStatic
    external fun ffi_iroh_kmp_rust_future_free_u16(`handle`: Long
    )
@JvmStatic
    external fun ffi_iroh_kmp_rust_future_cancel_u16(`handle`: Long
    )
@JvmStatic
    external fun ffi_iroh_kmp_rust_future_poll_u16(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long
    )
@JvmStatic
    external fun ffi_iroh_kmp_rust_future_complete_i8(`handle`: Long,
    uniffiCallStatus: UniffiRustCallStatusStruct.ByReference
    ): Byte
@JvmStatic
    external fun ffi_iroh_kmp_rust_future_free_i8(`handle`: Long
    )
@JvmStatic
    external fun ffi_iroh_kmp_rust_future_cancel_i8(`handle`: Long
    )
@JvmStatic
    external fun ffi_iroh_kmp_rust_future_poll_i8(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long
    )
/**
 * At 8 bits, 255 arrives as Byte -1 and 128 arrives as -128.
 */
@JvmStatic
    external fun ffi_iroh_kmp_rust_future_complete_u8(`handle`: Long,
    uniffiCallStatus: UniffiRustCallStatusStruct.ByReference
    ): Byte
@JvmStatic
    external fun ffi_iroh_kmp_rust_future_free_u8(`handle`: Long
    )
@JvmStatic
    external fun ffi_iroh_kmp_rust_future_cancel_u8(`handle`: Long
    )
@JvmStatic
    external fun ffi_iroh_kmp_rust_future_poll_u8(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long
    )
/**
 * Grows `buf` so it can take `additional` more bytes. The returned buffer replaces the one passed
 * in, which must not be used or freed afterwards.
 */
@JvmStatic
    external fun ffi_iroh_kmp_rustbuffer_reserve(`buf`: RustBufferStruct.ByValue,
    `additional`: Long,
    uniffiCallStatus: UniffiRustCallStatusStruct.ByReference
    ): RustBufferStruct.ByValue
/**
 * Returns the buffer's memory to the native allocator. Free each buffer only once.
 */
@JvmStatic
    external fun ffi_iroh_kmp_rustbuffer_free(`buf`: RustBufferStruct.ByValue,
    uniffiCallStatus: UniffiRustCallStatusStruct.ByReference
    )
/**
 * Copies the bytes described by the `ForeignBytesStruct` into a new native-owned buffer. The JVM
 * memory only has to stay valid for the duration of this call.
 */
@JvmStatic
    external fun ffi_iroh_kmp_rustbuffer_from_bytes(`bytes`: ForeignBytesStruct.ByValue,
    uniffiCallStatus: UniffiRustCallStatusStruct.ByReference
    ): RustBufferStruct.ByValue
/**
 * Allocates room for `size` bytes. The caller fills the buffer and then passes it on by value.
 */
@JvmStatic
    external fun ffi_iroh_kmp_rustbuffer_alloc(`size`: Long,
    uniffiCallStatus: UniffiRustCallStatusStruct.ByReference
    ): RustBufferStruct.ByValue
/**
 * Returns a `Byte` rather than a `Boolean` because the flag crosses as an integer, and the caller
 * converts it. All three inputs travel as serialized buffers.
 */
@JvmStatic
    external fun uniffi_iroh_kmp_fn_func_verify_signature(`endpointIdHex`: RustBufferStruct.ByValue,
    `data`: RustBufferStruct.ByValue,
    `signature`: RustBufferStruct.ByValue,
    uniffiCallStatus: UniffiRustCallStatusStruct.ByReference
    ): Byte
/**
 * Ticket conversions are synchronous: the result comes back directly, and any failure is reported
 * only through the status struct.
 */
@JvmStatic
    external fun uniffi_iroh_kmp_fn_func_ticket_from_endpoint_addr(`addr`: RustBufferStruct.ByValue,
    uniffiCallStatus: UniffiRustCallStatusStruct.ByReference
    ): RustBufferStruct.ByValue
@JvmStatic
    external fun uniffi_iroh_kmp_fn_func_ticket_from_bytes(`bytes`: RustBufferStruct.ByValue,
    uniffiCallStatus: UniffiRustCallStatusStruct.ByReference
    ): RustBufferStruct.ByValue
@JvmStatic
    external fun uniffi_iroh_kmp_fn_func_ticket_bytes(`ticket`: RustBufferStruct.ByValue,
    uniffiCallStatus: UniffiRustCallStatusStruct.ByReference
    ): RustBufferStruct.ByValue
/**
 * Takes no input besides the status struct; the key pair comes back serialized in the returned
 * buffer.
 */
@JvmStatic
    external fun uniffi_iroh_kmp_fn_func_generate_ed25519_keypair(uniffiCallStatus: UniffiRustCallStatusStruct.ByReference
    ): RustBufferStruct.ByValue
@JvmStatic
    external fun uniffi_iroh_kmp_fn_func_endpoint_id_from_ticket(`ticket`: RustBufferStruct.ByValue,
    uniffiCallStatus: UniffiRustCallStatusStruct.ByReference
    ): RustBufferStruct.ByValue
@JvmStatic
    external fun uniffi_iroh_kmp_fn_func_endpoint_addr_from_ticket(`ticket`: RustBufferStruct.ByValue,
    uniffiCallStatus: UniffiRustCallStatusStruct.ByReference
    ): RustBufferStruct.ByValue
/**
 * Uses the same Byte-for-Boolean result as `uniffi_iroh_kmp_fn_func_verify_signature`, but the key
 * arrives in the `public` buffer rather than as a hex endpoint id.
 */
@JvmStatic
    external fun uniffi_iroh_kmp_fn_func_ed25519_verify(`public`: RustBufferStruct.ByValue,
    `data`: RustBufferStruct.ByValue,
    `signature`: RustBufferStruct.ByValue,
    uniffiCallStatus: UniffiRustCallStatusStruct.ByReference
    ): Byte
/**
 * The signature comes back in a new buffer, which the caller must free after reading.
 */
@JvmStatic
    external fun uniffi_iroh_kmp_fn_func_ed25519_sign(`secret`: RustBufferStruct.ByValue,
    `data`: RustBufferStruct.ByValue,
    uniffiCallStatus: UniffiRustCallStatusStruct.ByReference
    ): RustBufferStruct.ByValue
@JvmStatic
    external fun uniffi_iroh_kmp_fn_func_ed25519_public_from_secret(`secret`: RustBufferStruct.ByValue,
    uniffiCallStatus: UniffiRustCallStatusStruct.ByReference
    ): RustBufferStruct.ByValue
/**
 * Stream methods take the object `Pointer` first. The synchronous methods also take a status
 * struct, while `finish`, `read_to_end`, `read_exact`, `send_bytes` and `recv` return a future
 * handle instead.
 */
@JvmStatic
    external fun uniffi_iroh_kmp_fn_method_irohstream_set_priority(`ptr`: Pointer?,
    `priority`: Int,
    uniffiCallStatus: UniffiRustCallStatusStruct.ByReference
    )
@JvmStatic
    external fun uniffi_iroh_kmp_fn_method_irohstream_stop(`ptr`: Pointer?,
    `errorCode`: Long,
    uniffiCallStatus: UniffiRustCallStatusStruct.ByReference
    )
@JvmStatic
    external fun uniffi_iroh_kmp_fn_method_irohstream_reset(`ptr`: Pointer?,
    `errorCode`: Long,
    uniffiCallStatus: UniffiRustCallStatusStruct.ByReference
    )
@JvmStatic
    external fun uniffi_iroh_kmp_fn_method_irohstream_priority(`ptr`: Pointer?,
    uniffiCallStatus: UniffiRustCallStatusStruct.ByReference
    ): Int
/**
 * The round-trip time arrives serialized in a buffer rather than as a primitive, so the caller
 * deserializes it and then frees the buffer.
 */
@JvmStatic
    external fun uniffi_iroh_kmp_fn_method_irohstream_rtt_ms(`ptr`: Pointer?,
    uniffiCallStatus: UniffiRustCallStatusStruct.ByReference
    ): RustBufferStruct.ByValue
@JvmStatic
    external fun uniffi_iroh_kmp_fn_method_irohstream_send_id(`ptr`: Pointer?,
    uniffiCallStatus: UniffiRustCallStatusStruct.ByReference
    ): Long
@JvmStatic
    external fun uniffi_iroh_kmp_fn_method_irohstream_recv_id(`ptr`: Pointer?,
    uniffiCallStatus: UniffiRustCallStatusStruct.ByReference
    ): Long
/**
 * No status struct here: any failure surfaces only when the returned handle is completed.
 */
@JvmStatic
    external fun uniffi_iroh_kmp_fn_method_irohstream_finish(`ptr`: Pointer?
    ): Long
@JvmStatic
    external fun uniffi_iroh_kmp_fn_method_irohstream_read_to_end(`ptr`: Pointer?,
    `max`: Int
    ): Long
@JvmStatic
    external fun uniffi_iroh_kmp_fn_method_irohstream_read_exact(`ptr`: Pointer?,
    `n`: Int
    ): Long
@JvmStatic
    external fun uniffi_iroh_kmp_fn_method_irohstream_send_bytes(`ptr`: Pointer?,
    `data`: RustBufferStruct.ByValue
    ): Long
@JvmStatic
    external fun uniffi_iroh_kmp_fn_method_irohstream_recv(`ptr`: Pointer?,
    `max`: Int
    ): Long
/**
 * Returns a second pointer to the same native stream. Each pointer from this call needs exactly
 * one matching `uniffi_iroh_kmp_fn_free_irohstream`.
 */
@JvmStatic
    external fun uniffi_iroh_kmp_fn_clone_irohstream(`ptr`: Pointer?,
    uniffiCallStatus: UniffiRustCallStatusStruct.ByReference
    ): Pointer?
@JvmStatic
    external fun uniffi_iroh_kmp_fn_free_irohstream(`ptr`: Pointer?,
    uniffiCallStatus: UniffiRustCallStatusStruct.ByReference
    )
/**
 * The send-only stream mirrors the bidirectional stream's write side, with a single `id` in place
 * of separate send and receive ids.
 */
@JvmStatic
    external fun uniffi_iroh_kmp_fn_method_irohsendstream_set_priority(`ptr`: Pointer?,
    `priority`: Int,
    uniffiCallStatus: UniffiRustCallStatusStruct.ByReference
    )
@JvmStatic
    external fun uniffi_iroh_kmp_fn_method_irohsendstream_reset(`ptr`: Pointer?,
    `errorCode`: Long,
    uniffiCallStatus: UniffiRustCallStatusStruct.ByReference
    )
@JvmStatic
    external fun uniffi_iroh_kmp_fn_method_irohsendstream_priority(`ptr`: Pointer?,
    uniffiCallStatus: UniffiRustCallStatusStruct.ByReference
    ): Int
@JvmStatic
    external fun uniffi_iroh_kmp_fn_method_irohsendstream_id(`ptr`: Pointer?,
    uniffiCallStatus: UniffiRustCallStatusStruct.ByReference
    ): Long
/**
 * `stopped` waits through a future handle instead of returning a value directly.
 */
@JvmStatic
    external fun uniffi_iroh_kmp_fn_method_irohsendstream_stopped(`ptr`: Pointer?
    ): Long
@JvmStatic
    external fun uniffi_iroh_kmp_fn_method_irohsendstream_finish(`ptr`: Pointer?
    ): Long
@JvmStatic
    external fun uniffi_iroh_kmp_fn_method_irohsendstream_send_bytes(`ptr`: Pointer?,
    `data`: RustBufferStruct.ByValue
    ): Long
@JvmStatic
    external fun uniffi_iroh_kmp_fn_clone_irohsendstream(`ptr`: Pointer?,
    uniffiCallStatus: UniffiRustCallStatusStruct.ByReference
    ): Pointer?
@JvmStatic
    external fun uniffi_iroh_kmp_fn_free_irohsendstream(`ptr`: Pointer?,
    uniffiCallStatus: UniffiRustCallStatusStruct.ByReference
    )
/**
 * The receive-only stream has `stop` but no `reset`, and all its reads go through future handles.
 */
@JvmStatic
    external fun uniffi_iroh_kmp_fn_method_irohrecvstream_stop(`ptr`: Pointer?,
    `errorCode`: Long,
    uniffiCallStatus: UniffiRustCallStatusStruct.ByReference
    )
@JvmStatic
    external fun uniffi_iroh_kmp_fn_method_irohrecvstream_id(`ptr`: Pointer?,
    uniffiCallStatus: UniffiRustCallStatusStruct.ByReference
    ): Long
@JvmStatic
    external fun uniffi_iroh_kmp_fn_method_irohrecvstream_read_to_end(`ptr`: Pointer?,
    `max`: Int
    ): Long
@JvmStatic
    external fun uniffi_iroh_kmp_fn_method_irohrecvstream_read_exact(`ptr`: Pointer?,
    `n`: Int
    ): Long
@JvmStatic
    external fun uniffi_iroh_kmp_fn_method_irohrecvstream_recv(`ptr`: Pointer?,
    `max`: Int
    ): Long
/**
 * Clone and free follow the same rule as the other object types: one free per pointer.
 */
@JvmStatic
    external fun uniffi_iroh_kmp_fn_clone_irohrecvstream(`ptr`: Pointer?,
    uniffiCallStatus: UniffiRustCallStatusStruct.ByReference
    ): Pointer?
@JvmStatic
    external fun uniffi_iroh_kmp_fn_free_irohrecvstream(`ptr`: Pointer?,
    uniffiCallStatus: UniffiRustCallStatusStruct.ByReference
    )
/**
 * Endpoint methods split the same way. Queries such as `sign`, `id` and `addr` return
 * synchronously with a status struct, while waiting, connecting, accepting and shutting down
 * return future handles.
 */
@JvmStatic
    external fun uniffi_iroh_kmp_fn_method_irohendpoint_wait_online(`ptr`: Pointer?
    ): Long
/**
 * Signing with the endpoint's own key is synchronous, and the signature returns in a new buffer.
 */
@JvmStatic
    external fun uniffi_iroh_kmp_fn_method_irohendpoint_sign(`ptr`: Pointer?,
    `data`: RustBufferStruct.ByValue,
    uniffiCallStatus: UniffiRustCallStatusStruct.ByReference
    ): RustBufferStruct.ByValue
@JvmStatic
    external fun uniffi_iroh_kmp_fn_method_irohendpoint_shutdown(`ptr`: Pointer?
    ): Long
@JvmStatic
    external fun uniffi_iroh_kmp_fn_method_irohendpoint_set_alpns(`ptr`: Pointer?,
    `alpns`: RustBufferStruct.ByValue,
    uniffiCallStatus: UniffiRustCallStatusStruct.ByReference
    )
@JvmStatic
    external fun uniffi_iroh_kmp_fn_method_irohendpoint_secret_key_bytes(`ptr`: Pointer?,
    uniffiCallStatus: UniffiRustCallStatusStruct.ByReference
    ): RustBufferStruct.ByValue
/**
 * The peer is named by a hex endpoint id in a buffer, the same form that `connect_by_id` takes.
 */
@JvmStatic
    external fun uniffi_iroh_kmp_fn_method_irohendpoint_remote_info(`ptr`: Pointer?,
    `endpointIdHex`: RustBufferStruct.ByValue
    ): Long
@JvmStatic
    external fun uniffi_iroh_kmp_fn_method_irohendpoint_network_change(`ptr`: Pointer?
    ): Long
@JvmStatic
    external fun uniffi_iroh_kmp_fn_method_irohendpoint_my_ticket(`ptr`: Pointer?
    ): Long
/**
 * The closed flag comes back as a Byte, which the caller converts to a Boolean.
 */
@JvmStatic
    external fun uniffi_iroh_kmp_fn_method_irohendpoint_is_closed(`ptr`: Pointer?,
    uniffiCallStatus: UniffiRustCallStatusStruct.ByReference
    ): Byte
@JvmStatic
    external fun uniffi_iroh_kmp_fn_method_irohendpoint_id(`ptr`: Pointer?,
    uniffiCallStatus: UniffiRustCallStatusStruct.ByReference
    ): RustBufferStruct.ByValue
@JvmStatic
    external fun uniffi_iroh_kmp_fn_method_irohendpoint_home_relay(`ptr`: Pointer?,
    uniffiCallStatus: UniffiRustCallStatusStruct.ByReference
    ): RustBufferStruct.ByValue
@JvmStatic
    external fun uniffi_iroh_kmp_fn_method_irohendpoint_direct_addresses(`ptr`: Pointer?,
    uniffiCallStatus: UniffiRustCallStatusStruct.ByReference
    ): RustBufferStruct.ByValue
/**
 * The connect variants differ only in how the peer is given: by ticket in two of them, by
 * serialized address, or by hex id. Each also takes an `alpn` buffer and returns a future handle.
 */
@JvmStatic
    external fun uniffi_iroh_kmp_fn_method_irohendpoint_connect_conn(`ptr`: Pointer?,
    `ticket`: RustBufferStruct.ByValue,
    `alpn`: RustBufferStruct.ByValue
    ): Long
@JvmStatic
    external fun uniffi_iroh_kmp_fn_method_irohendpoint_connect_addr(`ptr`: Pointer?,
    `addr`: RustBufferStruct.ByValue,
    `alpn`: RustBufferStruct.ByValue
    ): Long
@JvmStatic
    external fun uniffi_iroh_kmp_fn_method_irohendpoint_connect_by_id(`ptr`: Pointer?,
    `endpointIdHex`: RustBufferStruct.ByValue,
    `alpn`: RustBufferStruct.ByValue
    ): Long
@JvmStatic
    external fun uniffi_iroh_kmp_fn_method_irohendpoint_connect(`ptr`: Pointer?,
    `ticket`: RustBufferStruct.ByValue,
    `alpn`: RustBufferStruct.ByValue
    ): Long
@JvmStatic
    external fun uniffi_iroh_kmp_fn_method_irohendpoint_bound_sockets(`ptr`: Pointer?,
    uniffiCallStatus: UniffiRustCallStatusStruct.ByReference
    ): RustBufferStruct.ByValue
@JvmStatic
    external fun uniffi_iroh_kmp_fn_method_irohendpoint_addr_updated(`ptr`: Pointer?
    ): Long
@JvmStatic
    external fun uniffi_iroh_kmp_fn_method_irohendpoint_addr(`ptr`: Pointer?,
    uniffiCallStatus: UniffiRustCallStatusStruct.ByReference
    ): RustBufferStruct.ByValue
@JvmStatic
    external fun uniffi_iroh_kmp_fn_method_irohendpoint_accept_next(`ptr`: Pointer?
    ): Long
@JvmStatic
    external fun uniffi_iroh_kmp_fn_method_irohendpoint_accept_conn(`ptr`: Pointer?
    ): Long
/**
 * Both constructors are asynchronous: the returned Long is a future handle whose result is the new
 * endpoint's `Pointer`.
 */
@JvmStatic
    external fun uniffi_iroh_kmp_fn_constructor_irohendpoint_bind_with(`options`: RustBufferStruct.ByValue
    ): Long
/**
 * Takes the ALPN list and the secret key as separate serialized buffers, whereas `bind_with` packs
 * all options into one buffer.
 */
@JvmStatic
    external fun uniffi_iroh_kmp_fn_constructor_irohendpoint_bind(`alpns`: RustBufferStruct.ByValue,
    `secretKey`: RustBufferStruct.ByValue
    ): Long
/**
 * Releases one endpoint pointer. Pointers from a constructor and from
 * `uniffi_iroh_kmp_fn_clone_irohendpoint` each need their own free.
 */
@JvmStatic
    external fun uniffi_iroh_kmp_fn_free_irohendpoint(`ptr`: Pointer?,
    uniffiCallStatus: UniffiRustCallStatusStruct.ByReference
    )
@JvmStatic
    external fun uniffi_iroh_kmp_fn_clone_irohendpoint(`ptr`: Pointer?,
    uniffiCallStatus: UniffiRustCallStatusStruct.ByReference
    ): Pointer?
@JvmStatic
    external fun uniffi_iroh_kmp_fn_method_irohconnection_try_send_datagram(`ptr`: Pointer?,
    `data`: RustBufferStruct.ByValue,
    uniffiCallStatus: UniffiRustCallStatusStruct.ByReference
    )
/**
 * Connection queries return a primitive where one fits, as with this Long id. Everything else,
 * such as the remote id and the paths, comes back in a buffer.
 */
@JvmStatic
    external fun uniffi_iroh_kmp_fn_method_irohconnection_stable_id(`ptr`: Pointer?,
    uniffiCallStatus: UniffiRustCallStatusStruct.ByReference
    ): Long
/**
 * Closes the connection synchronously with `errorCode` and a serialized `reason`, whereas `closed`
 * waits through a future handle.
 */
@JvmStatic
    external fun uniffi_iroh_kmp_fn_method_irohconnection_shutdown(`ptr`: Pointer?,
    `errorCode`: Long,
    `reason`: RustBufferStruct.ByValue,
    uniffiCallStatus: UniffiRustCallStatusStruct.ByReference
    )
/**
 * Waits through a future handle, whereas `try_send_datagram` returns at once and reports its
 * outcome in the status struct.
 */
@JvmStatic
    external fun uniffi_iroh_kmp_fn_method_irohconnection_send_datagram(`ptr`: Pointer?,
    `data`: RustBufferStruct.ByValue
    ): Long
@JvmStatic
    external fun uniffi_iroh_kmp_fn_method_irohconnection_rtt_ms(`ptr`: Pointer?,
    uniffiCallStatus: UniffiRustCallStatusStruct.ByReference
    ): RustBufferStruct.ByValue
@JvmStatic
    external fun uniffi_iroh_kmp_fn_method_irohconnection_remote_id(`ptr`: Pointer?,
    uniffiCallStatus: UniffiRustCallStatusStruct.ByReference
    ): RustBufferStruct.ByValue
@JvmStatic
    external fun uniffi_iroh_kmp_fn_method_irohconnection_read_datagram(`ptr`: Pointer?
    ): Long
@JvmStatic
    external fun uniffi_iroh_kmp_fn_method_irohconnection_paths(`ptr`: Pointer?,
    uniffiCallStatus: UniffiRustCallStatusStruct.ByReference
    ): RustBufferStruct.ByValue
@JvmStatic
    external fun uniffi_iroh_kmp_fn_method_irohconnection_open_uni(`ptr`: Pointer?
    ): Long
@JvmStatic
    external fun uniffi_iroh_kmp_fn_method_irohconnection_open_bi(`ptr`: Pointer?
    ): Long
/**
 * The size arrives as a serialized buffer that the caller must free after reading, not as a plain
 * Int.
 */
@JvmStatic
    external fun uniffi_iroh_kmp_fn_method_irohconnection_max_datagram_size(`ptr`: Pointer?,
    uniffiCallStatus: UniffiRustCallStatusStruct.ByReference
    ): RustBufferStruct.ByValue
@JvmStatic
    external fun uniffi_iroh_kmp_fn_method_irohconnection_conn_type(`ptr`: Pointer?,
    uniffiCallStatus: UniffiRustCallStatusStruct.ByReference
    ): RustBufferStruct.ByValue
@JvmStatic
    external fun uniffi_iroh_kmp_fn_method_irohconnection_close_reason(`ptr`: Pointer?,
    uniffiCallStatus: UniffiRustCallStatusStruct.ByReference
    ): RustBufferStruct.ByValue
@JvmStatic
    external fun uniffi_iroh_kmp_fn_method_irohconnection_closed(`ptr`: Pointer?
    ): Long
@JvmStatic
    external fun uniffi_iroh_kmp_fn_method_irohconnection_alpn(`ptr`: Pointer?,
    uniffiCallStatus: UniffiRustCallStatusStruct.ByReference
    ): RustBufferStruct.ByValue
@JvmStatic
    external fun uniffi_iroh_kmp_fn_method_irohconnection_accept_uni(`ptr`: Pointer?
    ): Long
@JvmStatic
    external fun uniffi_iroh_kmp_fn_method_irohconnection_accept_bi(`ptr`: Pointer?
    ): Long
/**
 * Each connection pointer, whether it came from a completed future or from the clone below, must
 * reach this function exactly once.
 */
@JvmStatic
    external fun uniffi_iroh_kmp_fn_free_irohconnection(`ptr`: Pointer?,
    uniffiCallStatus: UniffiRustCallStatusStruct.ByReference
    )
/**
 * Returns another pointer to the same connection, and that pointer needs its own free.
 */
@JvmStatic
    external fun uniffi_iroh_kmp_fn_clone_irohconnection(`ptr`: Pointer?,
    uniffiCallStatus: UniffiRustCallStatusStruct.ByReference
    ): Pointer?

}
