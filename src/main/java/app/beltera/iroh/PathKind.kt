/*
 * Tells whether a peer address is reached directly over IP or through a relay.
 */
package app.beltera.iroh

enum class PathKind {
    IP,
    RELAY;

    companion object
}
