/*
 * Allocates and frees native buffers through UniffiLib, each call wrapped in uniffiRustCall, which
 * supplies the status argument to the native function.
 */
package app.beltera.iroh

// Helpers for allocating and freeing RustBufferBy* instances
object RustBufferHelper {
    internal fun allocValue(size: ULong = 0UL): RustBufferStruct.ByValue =
       uniffiRustCall() { status ->
           // Note: need to convert the size to a `Long` value to make this work with JVM.
           UniffiLib.ffi_iroh_kmp_rustbuffer_alloc(size.toLong(), status)
       }.also {
           // Rejecting a null data pointer here means every buffer that allocValue returns has
           // backing memory, whatever size was asked for.
           if(it.data == null) {
               throw RuntimeException("RustBuffer.alloc() returned null data pointer (size=${size})")
           }
       }
    /**
     * Hands the struct back by value for the native side to release.
     */
    internal fun free(buf: RustBufferStruct.ByValue) = uniffiRustCall() { status ->
        UniffiLib.ffi_iroh_kmp_rustbuffer_free(buf, status)
    }
}
