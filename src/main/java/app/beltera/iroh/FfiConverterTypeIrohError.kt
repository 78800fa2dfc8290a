/*
 * Encodes IrohException as an Int variant tag followed by that variant's fields. Generic is the
 * only variant: it is tagged 1 and carries a single message string.
 */
package app.beltera.iroh

public object FfiConverterTypeIrohError : FfiConverterRustBuffer<IrohException> {
    override fun read(buf: ByteBuffer): IrohException {
        // Any tag other than 1, such as 0 or 2, is not a known variant and raises a
        // RuntimeException.
        return when(buf.getInt()) {
            1 -> IrohException.Generic(
                FfiConverterString.read(buf),
            )
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
    }

    /**
     * Generic needs 4 bytes for the tag plus the encoded message.
     */
    override fun allocationSize(value: IrohException): ULong {
        return when(value) {
                is IrohException.Generic -> (
                    // Add the size for the Int that specifies the variant plus the size needed for all fields
                    4UL
                    + FfiConverterString.allocationSize(value.msg)
                )
        }
    }

    override fun write(value: IrohException, buf: ByteBuffer) {
        when(value) {
            is IrohException.Generic -> {
                // This tag must equal the one read matches, or a written error cannot be read
                // back.
                buf.putInt(1)
                FfiConverterString.write(value.msg, buf)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }
}
