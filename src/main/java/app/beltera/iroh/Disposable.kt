/*
 * Something that holds a native resource and frees it in destroy. close defaults to destroy so
 * the object classes can override it, and the companion's destroy frees every Disposable among
 * its arguments, as a record with object fields does.
 */
package app.beltera.iroh

interface Disposable {
    fun destroy()

    fun close() = destroy()

    companion object {
        fun destroy(vararg args: Any?) {
            // Plain values such as strings hold nothing native, so only Disposables are freed.
            args.filterIsInstance<Disposable>().forEach { it.destroy() }
        }
    }
}
