/*
 * Moves IrohStream objects across the boundary as raw pointers, either through lower and lift or
 * as one 8-byte long in a buffer.
 */
package app.beltera.iroh

import com.sun.jna.Pointer

public object FfiConverterTypeIrohStream: FfiConverter<IrohStream, Pointer> {
    /**
     * Hands over the pointer from uniffiClonePointer rather than the wrapper.
     */
    override fun lower(value: IrohStream): Pointer = value.uniffiClonePointer()

    override fun lift(value: Pointer): IrohStream = IrohStream(value)

    override fun read(buf: ByteBuffer): IrohStream {
        // The Long value represents the pointer
        return lift(buf.getLong().toPointer())
    }

    /**
     * Always 8 bytes, the width of the long that read and write use.
     */
    override fun allocationSize(value: IrohStream) = 8UL

    override fun write(value: IrohStream, buf: ByteBuffer) {
        // The Long value represents the pointer
        buf.putLong(lower(value).toLong())
    }
}
