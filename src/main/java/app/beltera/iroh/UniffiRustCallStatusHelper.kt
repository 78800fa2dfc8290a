/*
 * Hands a fresh, successful call status to a block that passes it to a native call.
 */
package app.beltera.iroh

internal object UniffiRustCallStatusHelper {
    fun <U> withReference(block: (UniffiRustCallStatusStruct.ByReference) -> U): U {
        val status = UniffiRustCallStatusStruct.ByReference()
        return block(status)
    }
}
