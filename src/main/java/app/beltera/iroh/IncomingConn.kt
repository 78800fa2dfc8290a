/*
 * Holds one incoming connection's remote id, ALPN and stream; destroy passes all three to
 * Disposable.Companion.destroy.
 */
package app.beltera.iroh

data class IncomingConn (
    var remoteId: kotlin.String, 
    var alpn: kotlin.String, 
    var stream: IrohStream
) : Disposable {
    override fun destroy() {
        Disposable.Companion.destroy(
            remoteId,
            alpn,
            stream,
        )
    }

    companion object
}
