/*
 * Moves IrohEndpoint objects across the boundary as raw pointers, either through lower and lift or
 * as one 8-byte long in a buffer.
 */
package app.beltera.iroh

import com.sun.jna.Pointer

public object FfiConverterTypeIrohEndpoint: FfiConverter<IrohEndpoint, Pointer> {
    /**
     * Hands over the pointer from uniffiClonePointer rather than the wrapper.
     */
    override fun lower(value: IrohEndpoint): Pointer = value.uniffiClonePointer()

    override fun lift(value: Pointer): IrohEndpoint = IrohEndpoint(value)

    override fun read(buf: ByteBuffer): IrohEndpoint {
        // The Long value represents the pointer
        return lift(buf.getLong().toPointer())
    }

    /**
     * Always 8 bytes, matching the single long that read and write use.
     */
    override fun allocationSize(value: IrohEndpoint) = 8UL

    override fun write(value: IrohEndpoint, buf: ByteBuffer) {
        // The Long value represents the pointer
        buf.putLong(lower(value).toLong())
    }
}
