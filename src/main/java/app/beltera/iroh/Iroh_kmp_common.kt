/*
 * Runs a block on a Disposable and always destroys it afterwards, even when the block throws.
 */
package app.beltera.iroh

public inline fun <T: Disposable?, R> T.use(block: (T) -> R): R {
    try {
        return block(this)
    } finally {
        try {
            // the receiver may be null; failures while destroying are ignored
            this?.destroy()
        } catch (e: Throwable) {
        }
    }
}
