/*
 * The operations an endpoint offers: accepting and opening connections, reading its identity and
 * addresses, signing, and lifecycle control. Suspend methods wait on network activity. Plain
 * methods return at once, and those without @Throws declare no IrohException.
 */
package app.beltera.iroh

interface IrohEndpointInterface {
    @Throws(IrohException::class)
    suspend fun acceptConn(): IrohConnection?

    @Throws(IrohException::class)
    suspend fun acceptNext(): IncomingConn?

    fun addr(): EndpointAddr

    /**
     * Nullable, so a null return has to be handled instead of being taken as an address.
     */
    suspend fun addrUpdated(): EndpointAddr?

    fun boundSockets(): List<String>

    /**
     * Unlike connectConn, this returns a stream, and it may be null.
     */
    @Throws(IrohException::class)
    suspend fun connect(
        ticket: String,
        alpn: String,
    ): IrohStream?

    @Throws(IrohException::class)
    suspend fun connectAddr(
        addr: EndpointAddr,
        alpn: String,
    ): IrohConnection

    /**
     * Takes the remote endpoint's id as a hex string, the same form as remoteInfo's argument.
     */
    @Throws(IrohException::class)
    suspend fun connectById(
        endpointIdHex: String,
        alpn: String,
    ): IrohConnection

    @Throws(IrohException::class)
    suspend fun connectConn(
        ticket: String,
        alpn: String,
    ): IrohConnection

    fun directAddresses(): List<String>

    fun homeRelay(): String?

    fun id(): String

    fun isClosed(): Boolean

    @Throws(IrohException::class)
    suspend fun myTicket(): String

    suspend fun networkChange()

    @Throws(IrohException::class)
    suspend fun remoteInfo(endpointIdHex: String): RemoteInfo?

    fun secretKeyBytes(): ByteArray

    fun setAlpns(alpns: List<String>)

    suspend fun shutdown()

    fun sign(data: ByteArray): ByteArray

    suspend fun waitOnline()

    companion object
}
