/*
 * Data record holding an Ed25519 secret key and its public key, 32 bytes each. ByteArray fields
 * compare by reference in equals.
 */
package app.beltera.iroh

data class Ed25519Keypair(
    var secret: kotlin.ByteArray,
    var public_: kotlin.ByteArray
) {
    companion object
}
