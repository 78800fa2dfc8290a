/*
 * Cleaner backed by JNA's own cleaner thread, used where Android's SystemCleaner is not available.
 */
package app.beltera.iroh

internal class UniffiJnaCleaner : UniffiCleaner {
    private val cleaner = com.sun.jna.internal.Cleaner.getCleaner()

    override fun register(resource: Any, disposable: Disposable): UniffiCleaner.Cleanable =
        UniffiJnaCleanable(cleaner.register(resource, UniffiCleanerAction(disposable)))

    private class UniffiJnaCleanable(
        private val cleanable: com.sun.jna.internal.Cleaner.Cleanable,
    ) : UniffiCleaner.Cleanable {
        override fun clean() = cleanable.clean()
    }
}
