/*
 * Serializes Ed25519Keypair as two byte arrays through FfiConverterByteArray, secret first and
 * then public_. read passes them back to the constructor in that same order, so changing the order
 * on only one side would swap the two keys.
 */
package app.beltera.iroh

// Lifts/lowers the `Ed25519Keypair` values
// that flow between Kotlin and the native library.
public object FfiConverterTypeEd25519Keypair: FfiConverterRustBuffer<Ed25519Keypair> {
    override fun read(buf: ByteBuffer): Ed25519Keypair {
        return Ed25519Keypair(
            FfiConverterByteArray.read(buf),
            FfiConverterByteArray.read(buf),
        )
    }

    override fun allocationSize(value: Ed25519Keypair): ULong {
        return (
            FfiConverterByteArray.allocationSize(value.secret) +
            FfiConverterByteArray.allocationSize(value.public_)
        )
    }

    override fun write(value: Ed25519Keypair, buf: ByteBuffer) {
        FfiConverterByteArray.write(value.secret, buf)
        FfiConverterByteArray.write(value.public_, buf)
    }
}
