/*
 * Data record with an endpoint's id, its optional relay URL and its direct addresses.
 */
package app.beltera.iroh

/**
 * How to reach an endpoint: its id in hex, a relay URL if it has one, and "ip:port" addresses.
 */
data class EndpointAddr(
    var id: kotlin.String,
    var relayUrl: kotlin.String?,
    var directAddresses: List<kotlin.String>
) {
    companion object
}
