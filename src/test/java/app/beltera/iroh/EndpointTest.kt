/*
 * Jobs 5 to 13: endpoints, connections, streams, datagrams and closing, with two endpoints in one
 * Robolectric test talking through the native stand-in over loopback; error paths grouped after.
 */
package app.beltera.iroh

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Every endpoint, connection and stream a test registers through kept is destroyed by release
 * after that test, so tests share no open resources.
 */
@RunWith(RobolectricTestRunner::class)
class EndpointTest {
    /**
     * Every endpoint from endpoint() lists this ALPN and pair dials with it; a dial succeeds only
     * for an ALPN the acceptor lists, as setAlpns in bindsWithItsIdentity and the "unknown/1" case
     * in connectErrorsAreGeneric show.
     */
    private val alpn = "test/1"
    /**
     * Filled in the order things are opened; release walks it backwards.
     */
    private val opened = mutableListOf<Disposable>()

    /**
     * Adds the receiver to opened and returns it unchanged, so it can end any call chain that
     * yields a Disposable.
     */
    private fun <T : Disposable> T.kept(): T = also { opened += it }

    /**
     * Runs a test body on a blocking coroutine with a 20 000 ms limit, so a hung accept or read
     * fails the test with a timeout instead of blocking the run.
     */
    private fun io(block: suspend CoroutineScope.() -> Unit) = runBlocking { withTimeout(20_000) { block() } }

    /**
     * A null secret key is passed; each call binds a new endpoint, tracked for release.
     */
    private suspend fun endpoint(): IrohEndpoint = IrohEndpoint.bind(listOf(alpn), null).kept()

    /** Dials b from a by ticket; returns the dialer's and the acceptor's connections. */
    private suspend fun pair(a: IrohEndpoint, b: IrohEndpoint): Pair<IrohConnection, IrohConnection> {
        // The dial comes before acceptConn, which waits for the next incoming connection; the !!
        // fails the test if it returns null, as it does once the endpoint is shut down.
        val dialed = a.connectConn(b.myTicket(), alpn).kept()
        return dialed to b.acceptConn()!!.kept()
    }

    /**
     * Asserts that block threw IrohException.Generic and returns its msg so callers can check the
     * text; if block returns normally, e is null and the assertion fails.
     */
    private suspend fun failure(block: suspend () -> Unit): String {
        val e = runCatching { block() }.exceptionOrNull()
        assertTrue("expected IrohException.Generic, got $e", e is IrohException.Generic)
        return (e as IrohException.Generic).msg
    }

    /**
     * Newest first, so streams and connections are destroyed before the connections and endpoints
     * they came from.
     */
    @After
    fun release() = opened.reversed().forEach { it.destroy() }

    @Test
    fun bindsWithItsIdentity() = io {
        val secret = generateEd25519Keypair().secret
        val ep = IrohEndpoint.bind(listOf(alpn), secret).kept()
        assertArrayEquals(secret, ep.secretKeyBytes())
        // The id is the public key derived from the secret, written as lowercase hex with two
        // digits per byte, so a 32-byte key gives 64 characters.
        assertEquals(ed25519PublicFromSecret(secret).joinToString("") { "%02x".format(it) }, ep.id())
        val data = "signed by the endpoint".toByteArray()
        assertTrue(verifySignature(ep.id(), data, ep.sign(data)))

        // This endpoint does not list alpn at bind, so setAlpns must run before the dial below,
        // and the accepted connection then reports that ALPN.
        val other = IrohEndpoint.bindWith(
            EndpointOptions(listOf("other"), null, RelayModeOption.Disabled, false, "127.0.0.1:0", null, true),
        ).kept()
        assertNotEquals(ep.id(), other.id())
        other.setAlpns(listOf(alpn))
        endpoint().connectConn(other.myTicket(), alpn).kept()
        assertEquals(alpn, other.acceptConn()!!.kept().alpn())
    }

    @Test
    fun reportsItsAddresses() = io {
        val ep = IrohEndpoint.bindWith(
            EndpointOptions(
                listOf(alpn), null, RelayModeOption.Custom(listOf("https://relay.one/", "https://relay.two/")),
                true, null, listOf("192.0.2.1:7000"), false,
            ),
        ).kept()
        // waitOnline comes first so the home relay is set; the test expects the first URL of the
        // custom list, and directAddresses to hold the bound socket followed by the extra address
        // given in the options.
        ep.waitOnline()
        assertEquals("https://relay.one/", ep.homeRelay())
        assertEquals(listOf(ep.boundSockets().single(), "192.0.2.1:7000"), ep.directAddresses())
        assertTrue(ep.boundSockets().single().startsWith("127.0.0.1:"))
        assertEquals(EndpointAddr(ep.id(), "https://relay.one/", ep.directAddresses()), ep.addr())
        assertEquals(ep.addr(), endpointAddrFromTicket(ep.myTicket()))
        // An endpoint bound by endpoint() has no home relay.
        assertNull(endpoint().homeRelay())

        // addrUpdated suspends until the address changes: after 200 ms it must still be pending,
        // and networkChange then makes it resolve with the current addr.
        val updated = async { ep.addrUpdated() }
        delay(200)
        assertFalse(updated.isCompleted)
        ep.networkChange()
        assertEquals(ep.addr(), updated.await())
    }

    @Test
    fun connectsAndAccepts() = io {
        val a = endpoint()
        val b = endpoint()
        // Three ways to dial the same peer; the loop accepts one connection per dial, and each
        // accepted one reports a as its remote.
        val byTicket = a.connectConn(b.myTicket(), alpn).kept()
        val byAddr = a.connectAddr(b.addr(), alpn).kept()
        val byId = a.connectById(b.id(), alpn).kept()
        for (conn in listOf(byTicket, byAddr, byId)) {
            assertEquals(b.id(), conn.remoteId())
            assertEquals(a.id(), b.acceptConn()!!.kept().remoteId())
        }
    }

    @Test
    fun connectsWithAStreamInOneStep() = io {
        val a = endpoint()
        val b = endpoint()
        // connect dials and opens a stream in one call; on the other side acceptNext yields the
        // remote id, the ALPN and that stream, and readExact(4u) takes exactly the 4 bytes of
        // "ping".
        val stream = a.connect(b.myTicket(), alpn).kept()
        stream.sendBytes("ping".toByteArray())
        val incoming = b.acceptNext()!!.kept()
        assertEquals(a.id(), incoming.remoteId)
        assertEquals(alpn, incoming.alpn)
        assertEquals("ping", incoming.stream.readExact(4u).decodeToString())
        incoming.stream.sendBytes("pong".toByteArray())
        assertEquals("pong", stream.readExact(4u).decodeToString())
    }

    @Test
    fun carriesBidirectionalStreams() = io {
        val (dialer, acceptor) = pair(endpoint(), endpoint())
        val mine = dialer.openBi().kept()
        mine.setPriority(7)
        assertEquals(7, mine.priority())
        mine.sendBytes("hello ".toByteArray())
        mine.sendBytes("world".toByteArray())
        mine.finish()
        val theirs = acceptor.acceptBi().kept()
        // Both sides see the same stream id, and on a bidirectional stream its send and recv ids
        // are equal.
        assertEquals(mine.sendId(), theirs.recvId())
        assertEquals(theirs.sendId(), theirs.recvId())
        assertNotNull(theirs.rttMs())
        // The two sends make 11 bytes: readExact(5u) takes "hello", recv(3u) takes up to 3 ("
        // wo"), readToEnd(100u) takes the last 3, and after finish recv returns null.
        assertEquals("hello", theirs.readExact(5u).decodeToString())
        assertEquals(" wo", theirs.recv(3u)!!.decodeToString())
        assertEquals("rld", theirs.readToEnd(100u).decodeToString())
        assertNull(theirs.recv(10u))

        val second = dialer.openBi().kept()
        assertNotEquals(mine.sendId(), second.sendId())
        second.sendBytes("x".toByteArray())
        val secondTheirs = acceptor.acceptBi().kept()
        // reset(42uL) makes the peer's pending read fail with a message naming 42; stop(9uL) on
        // the local receive side makes a later recv fail with "stopped".
        second.reset(42uL)
        assertTrue(failure { secondTheirs.readToEnd(10u) }.contains("42"))
        theirs.stop(9uL)
        assertTrue(failure { theirs.recv(1u) }.contains("stopped"))
    }

    @Test
    fun carriesUnidirectionalStreams() = io {
        val (dialer, acceptor) = pair(endpoint(), endpoint())
        val send = dialer.openUni().kept()
        send.setPriority(3)
        assertEquals(3, send.priority())
        send.sendBytes("one way".toByteArray())
        send.finish()
        // stopped() stays null until the receiver stops the stream; after stop(5uL) it returns 5
        // and any further send fails naming that code.
        assertNull(send.stopped())
        val recv = acceptor.acceptUni().kept()
        assertEquals(send.id(), recv.id())
        assertEquals("one", recv.readExact(3u)!!.decodeToString())
        assertEquals(" way", recv.readToEnd(100u)!!.decodeToString())
        assertNull(recv.recv(10u))

        val stoppedSend = dialer.openUni().kept()
        stoppedSend.sendBytes("a".toByteArray())
        val stoppedRecv = acceptor.acceptUni().kept()
        assertEquals("a", stoppedRecv.recv(10u)!!.decodeToString())
        stoppedRecv.stop(5uL)
        assertEquals(5uL, stoppedSend.stopped())
        assertTrue(failure { stoppedSend.sendBytes("b".toByteArray()) }.contains("5"))
    }

    @Test
    fun carriesDatagrams() = io {
        val (dialer, acceptor) = pair(endpoint(), endpoint())
        // A datagram of exactly max bytes is accepted and arrives whole; max + 1 bytes fails, with
        // a message naming the limit, on both sendDatagram and trySendDatagram.
        val max = dialer.maxDatagramSize()!!
        dialer.sendDatagram("first".toByteArray())
        dialer.trySendDatagram(ByteArray(max.toInt()) { 1 })
        assertEquals("first", acceptor.readDatagram().decodeToString())
        assertEquals(max.toInt(), acceptor.readDatagram().size)
        assertTrue(failure { dialer.sendDatagram(ByteArray(max.toInt() + 1)) }.contains("$max"))
        assertTrue(failure { dialer.trySendDatagram(ByteArray(max.toInt() + 1)) }.contains("$max"))
    }

    @Test
    fun describesConnectionsAndPeers() = io {
        val a = endpoint()
        val b = endpoint()
        val (first, accepted) = pair(a, b)
        // A second connection between the same two endpoints, so stable ids can be compared.
        val (second, _) = pair(a, b)
        assertEquals(alpn, first.alpn())
        assertEquals(b.id(), first.remoteId())
        assertEquals("direct", first.connType())
        assertNotEquals(first.stableId(), second.stableId())
        assertNotEquals(first.stableId(), accepted.stableId())
        val path = first.paths().single()
        // The single path leads to b's bound socket, is IP, and carries the same rtt as the
        // connection.
        assertEquals(ConnPath(b.boundSockets().single(), PathKind.IP, true, first.rttMs()), path)
        assertNotNull(first.rttMs())

        val info = a.remoteInfo(b.id())!!
        assertEquals(b.id(), info.id)
        assertEquals(RemoteAddrInfo(b.boundSockets().single(), PathKind.IP, "active"), info.addrs.single())
        val seen = b.remoteInfo(a.id())!!.addrs
        // The test expects b to know two addresses for a, both IP and active.
        assertEquals(2, seen.size)
        assertTrue(seen.all { it.kind == PathKind.IP && it.usage == "active" })
        assertNull(a.remoteInfo("00".repeat(32)))
    }

    @Test
    fun closesAndReleases() = io {
        val a = endpoint()
        val b = endpoint()
        val (dialer, acceptor) = pair(a, b)
        // closeReason is null while open; after shutdown with code 7 and "bye", closed() on both
        // sides returns text naming both, and later calls fail with that reason.
        assertNull(dialer.closeReason())
        dialer.shutdown(7uL, "bye".toByteArray())
        val local = dialer.closed()
        val remote = acceptor.closed()
        for (text in listOf(local, remote)) assertTrue(text, text.contains("7") && text.contains("bye"))
        assertEquals(local, dialer.closeReason())
        assertTrue(failure { acceptor.readDatagram() }.contains("bye"))
        assertTrue(failure { dialer.openBi() }.contains("bye"))

        // Shutting down b closes only b: its accept calls return null, and a connection it had
        // accepted closes with "shut down".
        val (_, toShutDown) = pair(a, b)
        b.shutdown()
        assertTrue(b.isClosed())
        assertFalse(a.isClosed())
        assertNull(b.acceptConn())
        assertNull(b.acceptNext())
        assertTrue(toShutDown.closed().contains("shut down"))

        // Not kept, since it is closed by hand: use closes it, a second close does not throw, and
        // any call after that throws IllegalStateException.
        val c = IrohEndpoint.bind(listOf(alpn), null)
        val ticket = c.myTicket()
        c.use { assertFalse(it.isClosed()) }
        c.close()
        assertTrue(runCatching { c.id() }.exceptionOrNull() is IllegalStateException)
        // Dialing the ticket of a closed endpoint must fail.
        failure { a.connectConn(ticket, alpn) }
    }

    @Test
    fun connectErrorsAreGeneric() = io {
        val a = endpoint()
        val b = endpoint()
        // A freshly generated public key in hex gives an id that no endpoint in this test holds,
        // and the error messages must name it.
        val stranger = generateEd25519Keypair().public_.joinToString("") { "%02x".format(it) }
        assertTrue(failure { a.connectAddr(EndpointAddr(stranger, null, b.directAddresses()), alpn) }.contains(stranger))
        assertTrue(failure { a.connectConn(b.myTicket(), "unknown/1") }.contains("unknown/1"))
        assertTrue(failure { a.connectById(stranger, alpn) }.contains(stranger))
        assertTrue(failure { a.connect("eptkt00", alpn) }.contains("ticket"))
        // A 31-byte secret key is rejected at bind, and so is an unparsable socket address.
        failure { IrohEndpoint.bind(listOf(alpn), ByteArray(31)) }
        failure {
            IrohEndpoint.bindWith(EndpointOptions(listOf(alpn), null, null, false, "not an address", null, false))
        }
    }

    @Test
    fun streamReadErrorsAreGeneric() = io {
        val (dialer, acceptor) = pair(endpoint(), endpoint())
        val short = dialer.openBi().kept()
        short.sendBytes("abc".toByteArray())
        short.finish()
        // finish twice fails; readExact(4u) on a 3-byte stream fails naming 3; readToEnd(10u) on a
        // 20-byte stream fails naming the 10-byte limit.
        assertTrue(failure { short.finish() }.contains("finished"))
        assertTrue(failure { acceptor.acceptBi().kept().readExact(4u) }.contains("3"))
        val long = dialer.openUni().kept()
        long.sendBytes(ByteArray(20))
        long.finish()
        assertTrue(failure { acceptor.acceptUni().kept().readToEnd(10u) }.contains("10"))
    }
}
