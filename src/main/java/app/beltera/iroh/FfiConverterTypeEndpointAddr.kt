/*
 * Serializes EndpointAddr as the id string, an optional relay URL and a list of direct address
 * strings, in that order. read passes the three decoded values to the constructor by position, and
 * allocationSize adds up the three converters' sizes so the buffer fits everything write puts into
 * it.
 */
package app.beltera.iroh

// Lifts/lowers the `EndpointAddr` values
// that flow between Kotlin and the native library.
public object FfiConverterTypeEndpointAddr: FfiConverterRustBuffer<EndpointAddr> {
    override fun read(buf: ByteBuffer): EndpointAddr {
        return EndpointAddr(
            FfiConverterString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterSequenceString.read(buf),
        )
    }

    override fun allocationSize(value: EndpointAddr): ULong {
        return (
            FfiConverterString.allocationSize(value.id) +
            FfiConverterOptionalString.allocationSize(value.relayUrl) +
            FfiConverterSequenceString.allocationSize(value.directAddresses)
        )
    }

    override fun write(value: EndpointAddr, buf: ByteBuffer) {
        FfiConverterString.write(value.id, buf)
        FfiConverterOptionalString.write(value.relayUrl, buf)
        FfiConverterSequenceString.write(value.directAddresses, buf)
    }
}
