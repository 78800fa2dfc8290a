/*
 * Jobs 1 to 4: keys, signatures, tickets and the Android context, through the public API as an
 * Android program calls it, with the native stand-in from stubs/ loaded by UniffiLib.
 */
package app.beltera.iroh


import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class KeysAndTicketsTest {
    /**
     * 64 hex characters, the length of an endpoint id written as hex.
     */
    private val id = "ab".repeat(32)

    @Test
    fun generatedKeypairDerivesItsPublicKey() {
        val pair = generateEd25519Keypair()
        // A secret key is 32 bytes, its public key can be derived again from it, and two
        // generations differ.
        assertEquals(32, pair.secret.size)
        assertArrayEquals(pair.public_, ed25519PublicFromSecret(pair.secret))
        assertFalse(generateEd25519Keypair().secret.contentEquals(pair.secret))
    }

    @Test
    fun signaturesVerifyOnlyForTheirKeyAndMessage() {
        val pair = generateEd25519Keypair()
        val data = "hello".toByteArray()
        val sig = ed25519Sign(pair.secret, data)
        assertTrue(ed25519Verify(pair.public_, data, sig))
        assertFalse(ed25519Verify(pair.public_, "hellO".toByteArray(), sig))
        // Changing one byte of the signature must make verification fail.
        assertFalse(ed25519Verify(pair.public_, data, sig.copyOf().also { it[0] = (it[0] + 1).toByte() }))
        assertFalse(ed25519Verify(generateEd25519Keypair().public_, data, sig))
        val hex = pair.public_.joinToString("") { "%02x".format(it) }
        // verifySignature takes the public key as lowercase hex; a string that is not hex gives
        // false instead of an exception.
        assertTrue(verifySignature(hex, data, sig))
        assertFalse(verifySignature("not hex", data, sig))
    }

    @Test
    fun ticketsRoundTripAddresses() {
        // Both a full address and one with no relay and no direct addresses must round-trip
        // through a ticket and through its byte form.
        for (addr in listOf(
            EndpointAddr(id, "https://relay.example/", listOf("127.0.0.1:4433", "[::1]:4433")),
            EndpointAddr(id, null, emptyList()),
        )) {
            val ticket = ticketFromEndpointAddr(addr)
            assertEquals(addr, endpointAddrFromTicket(ticket))
            assertEquals(id, endpointIdFromTicket(ticket))
            assertEquals(ticket, ticketFromBytes(ticketBytes(ticket)))
        }
    }

    @Test
    fun malformedInputRaisesGeneric() {
        val ticket = ticketFromEndpointAddr(EndpointAddr(id, null, listOf("127.0.0.1:1")))
        // Each bad call is wrapped in a lambda so it runs inside runCatching, and each must throw
        // IrohException.Generic with a non-empty message.
        val bad = listOf(
            { endpointAddrFromTicket("garbage") },
            { endpointIdFromTicket(ticket.dropLast(2)) },
            { ticketBytes(ticket + "00") },
            { ticketFromBytes(byteArrayOf(1, 2, 3)) },
            { ticketFromEndpointAddr(EndpointAddr("short", null, emptyList())) },
            { ed25519PublicFromSecret(ByteArray(31)) },
            { ed25519Sign(ByteArray(31), byteArrayOf()) },
        )
        for (call in bad) {
            val e = runCatching { call() }.exceptionOrNull()
            assertTrue("$e", e is IrohException.Generic && e.msg.isNotEmpty())
        }
    }

    @Test
    fun installsTheAndroidContext() {
        // Called twice; the test passes only if installing the context a second time does not
        // throw.
        IrohAndroid.installAndroidContext(RuntimeEnvironment.getApplication())
        IrohAndroid.installAndroidContext(RuntimeEnvironment.getApplication())
    }
}
