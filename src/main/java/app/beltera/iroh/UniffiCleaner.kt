/*
 * Pairs a resource with the Disposable that releases it. register returns a Cleanable, and clean
 * is the only call made on that handle.
 */
package app.beltera.iroh

/**
 * The cleaner interface for Object finalization code to run.
 * This is the entry point to any implementation that we're using.
 *
 * The cleaner registers objects and returns cleanables, so now we are
 * defining a `UniffiCleaner` with a `UniffiCleaner.Cleanable` to abstract the
 * different implementations.
 */
interface UniffiCleaner {
    interface Cleanable {
        fun clean()
    }

    fun register(resource: Any, disposable: Disposable): Cleanable

    companion object
}
