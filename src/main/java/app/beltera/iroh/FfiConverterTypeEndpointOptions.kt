/*
 * Converts EndpointOptions to and from a flat byte buffer by passing each field, in one fixed
 * order, to that field's own converter. read, write and allocationSize all walk the same seven
 * fields in the same sequence, so the byte layout is simply each field's encoding placed end to
 * end. Changing the order or the field set in one method but not the others breaks the layout.
 */
package app.beltera.iroh

public object FfiConverterTypeEndpointOptions: FfiConverterRustBuffer<EndpointOptions> {
    override fun read(buf: ByteBuffer): EndpointOptions {
        // Each read advances the buffer position, so fields must be taken in exactly the order
        // write puts them.
        return EndpointOptions(
            alpns = FfiConverterSequenceString.read(buf),
            secretKey = FfiConverterOptionalByteArray.read(buf),
            relayMode = FfiConverterOptionalTypeRelayModeOption.read(buf),
            addressLookup = FfiConverterBoolean.read(buf),
            bindAddr = FfiConverterOptionalString.read(buf),
            externalAddrs = FfiConverterOptionalSequenceString.read(buf),
            warmUpOnline = FfiConverterBoolean.read(buf),
        )
    }

    /**
     * Summing every field converter's size lets a caller size the buffer before write fills it.
     */
    override fun allocationSize(value: EndpointOptions) = (
            FfiConverterSequenceString.allocationSize(value.`alpns`) +
            FfiConverterOptionalByteArray.allocationSize(value.`secretKey`) +
            FfiConverterOptionalTypeRelayModeOption.allocationSize(value.`relayMode`) +
            FfiConverterBoolean.allocationSize(value.`addressLookup`) +
            FfiConverterOptionalString.allocationSize(value.`bindAddr`) +
            FfiConverterOptionalSequenceString.allocationSize(value.`externalAddrs`) +
            FfiConverterBoolean.allocationSize(value.`warmUpOnline`)
    )

    /**
     * A different order here than in read would shift every later field and misread the whole
     * record.
     */
    override fun write(value: EndpointOptions, buf: ByteBuffer) {
        FfiConverterSequenceString.write(value.`alpns`, buf)
        FfiConverterOptionalByteArray.write(value.`secretKey`, buf)
        FfiConverterOptionalTypeRelayModeOption.write(value.`relayMode`, buf)
        FfiConverterBoolean.write(value.`addressLookup`, buf)
        FfiConverterOptionalString.write(value.`bindAddr`, buf)
        FfiConverterOptionalSequenceString.write(value.`externalAddrs`, buf)
        FfiConverterBoolean.write(value.`warmUpOnline`, buf)
    }
}
