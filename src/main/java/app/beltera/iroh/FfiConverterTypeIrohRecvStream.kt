/*
 * Moves IrohRecvStream objects across the boundary as raw pointers, either through lower and lift
 * or as one 8-byte long in a buffer.
 */
package app.beltera.iroh

import com.sun.jna.Pointer

public object FfiConverterTypeIrohRecvStream: FfiConverter<IrohRecvStream, Pointer> {
    /**
     * Hands over the pointer from uniffiClonePointer rather than the wrapper object.
     */
    override fun lower(value: IrohRecvStream): Pointer = value.uniffiClonePointer()

    override fun lift(value: Pointer): IrohRecvStream = IrohRecvStream(value)

    override fun read(buf: ByteBuffer): IrohRecvStream {
        // The Long value represents the pointer
        return lift(buf.getLong().toPointer())
    }

    /**
     * Always 8 bytes, the width of the long that read and write use.
     */
    override fun allocationSize(value: IrohRecvStream) = 8UL

    override fun write(value: IrohRecvStream, buf: ByteBuffer) {
        // The Long value represents the pointer
        buf.putLong(lower(value).toLong())
    }
}
