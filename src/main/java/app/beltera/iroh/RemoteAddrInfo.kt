/*
 * Data record with mutable fields, so equals and hashCode change when addr, kind or usage are
 * reassigned.
 */
package app.beltera.iroh

/**
 * One of a peer's addresses.
 *
 * `kind` ([PathKind]) tells IP from relay; `usage` describes how the path is used.
 */
data class RemoteAddrInfo(
    var addr: kotlin.String,
    var kind: PathKind,
    var usage: kotlin.String
) {
    companion object
}
