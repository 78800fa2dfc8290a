/*
 * A converter whose values cross the boundary inside a RustBuffer: lower writes the value into a
 * new native buffer, lift reads it back and frees the buffer.
 */
package app.beltera.iroh

public interface FfiConverterRustBuffer<KotlinType> : FfiConverter<KotlinType, RustBufferStruct.ByValue> {
    override fun lift(value: RustBufferStruct.ByValue): KotlinType {
        try {
            return read(value.asByteBuffer()!!)
        } finally {
            RustBufferHelper.free(value)
        }
    }

    /**
     * The buffer is allocated at the upper bound allocationSize gives; len is then cut to what
     * write actually used.
     */
    override fun lower(value: KotlinType): RustBufferStruct.ByValue {
        val rbuf = RustBufferHelper.allocValue(allocationSize(value))
        val buf = rbuf.asByteBuffer()!!
        write(value, buf)
        rbuf.len = buf.position().toLong()
        return rbuf
    }
}
