/*
 * Wraps a Disposable as a Runnable so that cleaners which accept Runnables can call destroy.
 */
package app.beltera.iroh

// The SystemCleaner needs to clean up the reference.
internal class UniffiCleanerAction(private val disposable: Disposable) : Runnable {
    override fun run() {
        disposable.destroy()
    }
}
