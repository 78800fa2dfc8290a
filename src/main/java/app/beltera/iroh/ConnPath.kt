/*
 * Data record describing one network path of a connection.
 */
package app.beltera.iroh

/**
 * A path to the peer: its address, whether it is IP or relay, whether the connection currently
 * uses it, and its round-trip time if known.
 */
data class ConnPath(
    var addr: kotlin.String,
    var kind: PathKind,
    var isSelected: kotlin.Boolean,
    var rttMs: kotlin.ULong?
) {
    companion object
}
