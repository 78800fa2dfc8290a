/*
 * Converts Kotlin strings to and from UTF-8 bytes for the native side, using two encodings. lift
 * and lower move a whole RustBuffer whose len field holds the byte count. read and write put a
 * 4-byte length prefix before the bytes inside a larger buffer. lift always frees the incoming
 * buffer, even when decoding throws.
 */
package app.beltera.iroh

// Lifts/lowers the `String` values
// that flow between Kotlin and the native library.
public object FfiConverterString: FfiConverter<String, RustBufferStruct.ByValue> {
    // Note: we don't inherit from FfiConverterRustBuffer, because we use a
    // special encoding when lowering/lifting.  We can use `RustBuffer.len` to
    // store our length and avoid writing it out to the buffer.
    override fun lift(value: RustBufferStruct.ByValue): String {
        try {
            // Lengths above Int.MAX_VALUE are rejected because the byte count is converted to Int
            // for the copy.
            require(value.len <= Int.MAX_VALUE) {
                "cannot handle RustBuffer longer than Int.MAX_VALUE bytes: length is ${value.len}"
            }
            val byteArr = value.asByteBuffer()!!.get(value.len.toInt())
            return byteArr.decodeToString()
        } finally {
            RustBufferHelper.free(value)
        }
    }

    override fun read(buf: ByteBuffer): String {
        val len = buf.getInt()
        val byteArr = buf.get(len)
        return byteArr.decodeToString()
    }

    override fun lower(value: String): RustBufferStruct.ByValue {
        val encoded = value.encodeToByteArray(throwOnInvalidSequence = true)
        val rbuf = RustBufferHelper.allocValue(encoded.size.toULong())
        rbuf.asByteBuffer()!!.put(encoded)
        return rbuf
    }

    // We aren't sure exactly how many bytes our string will be once it's UTF-8
    // encoded.  Allocate 3 bytes per UTF-16 code unit which will always be
    // enough.
    override fun allocationSize(value: String): ULong {
        val sizeForLength = 4UL
        // For example, "héllo" has 5 code units, so 4 + 15 = 19 bytes are reserved, although it
        // encodes to only 6 bytes plus the prefix.
        val sizeForString = value.length.toULong() * 3UL
        return sizeForLength + sizeForString
    }

    override fun write(value: String, buf: ByteBuffer) {
        val encoded = value.encodeToByteArray(throwOnInvalidSequence = true)
        buf.putInt(encoded.size)
        buf.put(encoded)
    }
}
