/*
 * Errors raised by the native library; Generic's message formats its text as "msg=<text>".
 */
package app.beltera.iroh

sealed class IrohException : Exception() {
    class Generic(
        val msg: String,
    ) : IrohException() {
        override val message: String
            get() = "msg=$msg"
    }
}
