/*
 * Example: two endpoints on this machine, as an Android program uses them. It installs the
 * Android context, binds two endpoints, connects one to the other by ticket, sends a message over
 * a bi stream and a datagram and prints what arrives, signs and verifies with the endpoint's key,
 * and shuts both down. Robolectric is the Android host: run it with `mvn -B -q -Pexample test`.
 */
package app.beltera.iroh.example

import app.beltera.iroh.IrohAndroid
import app.beltera.iroh.IrohEndpoint
import app.beltera.iroh.verifySignature
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class IrohExample {
    @Test
    fun run() = runBlocking {
        IrohAndroid.installAndroidContext(RuntimeEnvironment.getApplication())
        val alpn = "example/chat/1"
        val alice = IrohEndpoint.bind(listOf(alpn), null)
        val bob = IrohEndpoint.bind(listOf(alpn), null)
        println("alice is ${alice.id().take(16)}..., bob is ${bob.id().take(16)}... at ${bob.directAddresses()}")

        val toBob = alice.connectConn(bob.myTicket(), alpn)
        val fromAlice = bob.acceptConn()!!
        println("alice connected to bob by ticket (${toBob.connType()}, remote ${toBob.remoteId().take(16)}...)")

        val stream = toBob.openBi()
        stream.sendBytes("hello over a stream".encodeToByteArray())
        stream.finish()
        toBob.sendDatagram("hello as a datagram".encodeToByteArray())
        val incoming = fromAlice.acceptBi()
        println("bob got: ${incoming.readToEnd(1024u).decodeToString()}")
        println("bob got a datagram: ${fromAlice.readDatagram().decodeToString()}")

        val message = "signed by alice".encodeToByteArray()
        val signature = alice.sign(message)
        println("alice's signature verifies: ${verifySignature(alice.id(), message, signature)}")

        toBob.shutdown(0uL, "done".encodeToByteArray())
        println("bob sees: ${fromAlice.closed()}")
        alice.shutdown()
        bob.shutdown()
        println("both endpoints shut down: ${alice.isClosed() && bob.isClosed()}")
        listOf(incoming, stream, fromAlice, toBob, alice, bob).forEach { it.destroy() }
    }
}
