/*
 * Converts RelayModeOption to and from a byte buffer as a 4-byte variant tag followed by that
 * variant's fields. read, write and allocationSize must agree on the tags 1, 2 and 3 and on the
 * field order.
 */
package app.beltera.iroh

public object FfiConverterTypeRelayModeOption: FfiConverterRustBuffer<RelayModeOption>{
    override fun read(buf: ByteBuffer): RelayModeOption {
        // Any tag other than 1, 2 or 3 throws rather than falling back to a variant.
        return when(buf.getInt()) {
            1 -> RelayModeOption.Default
            2 -> RelayModeOption.Disabled
            3 -> RelayModeOption.Custom(
                FfiConverterSequenceString.read(buf),
                )
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }
    }

    override fun allocationSize(value: RelayModeOption) = when(value) {
        is RelayModeOption.Default -> 4UL
        is RelayModeOption.Disabled -> 4UL
        is RelayModeOption.Custom -> {
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            (
                4UL
                + FfiConverterSequenceString.allocationSize(value.urls)
            )
        }
    }

    override fun write(value: RelayModeOption, buf: ByteBuffer) {
        // The when is used as an expression, so every variant must be handled; the trailing let
        // discards its Unit result.
        when(value) {
            is RelayModeOption.Default -> {
                buf.putInt(1)
                Unit
            }
            is RelayModeOption.Disabled -> {
                buf.putInt(2)
                Unit
            }
            is RelayModeOption.Custom -> {
                buf.putInt(3)
                FfiConverterSequenceString.write(value.urls, buf)
                Unit
            }
        }.let { }
    }

}
