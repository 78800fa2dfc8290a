/*
 * Cleaner backed by Android's SystemCleaner (API 33 and above). Building it throws
 * IllegalAccessError where that cleaner is not accessible, and UniffiCleaner.create then falls
 * back to UniffiJnaCleaner.
 */
package app.beltera.iroh

internal class AndroidSystemCleaner : UniffiCleaner {
    private val cleaner = android.system.SystemCleaner.cleaner()

    override fun register(resource: Any, disposable: Disposable): UniffiCleaner.Cleanable =
        AndroidSystemCleanable(cleaner.register(resource, UniffiCleanerAction(disposable)))

    private class AndroidSystemCleanable(
        private val cleanable: java.lang.ref.Cleaner.Cleanable,
    ) : UniffiCleaner.Cleanable {
        override fun clean() = cleanable.clean()
    }
}
