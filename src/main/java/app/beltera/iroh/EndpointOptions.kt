/*
 * Data record with the settings IrohEndpoint.bindWith binds an endpoint with.
 */
package app.beltera.iroh

/**
 * Options for binding an endpoint.
 *
 * `secretKey` null makes a new key; `relayMode` null is the default mode; `bindAddr` null binds
 * any port; `externalAddrs` are added to the direct addresses; `addressLookup` publishes the
 * endpoint's address; `warmUpOnline` makes binding wait until the endpoint is online.
 */
data class EndpointOptions(
    var alpns: List<kotlin.String>,
    var secretKey: kotlin.ByteArray?,
    var relayMode: RelayModeOption?,
    var addressLookup: kotlin.Boolean,
    var bindAddr: kotlin.String?,
    var externalAddrs: List<kotlin.String>?,
    var warmUpOnline: kotlin.Boolean
) {
    companion object
}
