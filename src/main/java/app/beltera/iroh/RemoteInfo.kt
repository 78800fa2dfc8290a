/*
 * Data record pairing a peer id string with its list of addresses.
 */
package app.beltera.iroh

/**
 * Snapshot of a remote peer's addresses.
 */
data class RemoteInfo(
    var id: kotlin.String,
    var addrs: List<RemoteAddrInfo>
) {
    companion object
}
