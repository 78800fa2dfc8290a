/*
 * Holds a node id, an optional relay URL and direct addresses.
 */
package app.beltera.iroh

data class NodeAddr (
    var `nodeId`: kotlin.String
    , 
    var `relayUrl`: kotlin.String?
    , 
    var `directAddresses`: List<kotlin.String>
    
){
    companion object
}
