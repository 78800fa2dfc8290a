/*
 * Moves IrohSendStream objects across the boundary as raw pointers, either through lower and lift
 * or as one 8-byte long in a buffer.
 */
package app.beltera.iroh

import com.sun.jna.Pointer

public object FfiConverterTypeIrohSendStream: FfiConverter<IrohSendStream, Pointer> {
    /**
     * Hands over the pointer from uniffiClonePointer rather than the wrapper object.
     */
    override fun lower(value: IrohSendStream): Pointer = value.uniffiClonePointer()

    override fun lift(value: Pointer): IrohSendStream = IrohSendStream(value)

    override fun read(buf: ByteBuffer): IrohSendStream {
        // The Long value represents the pointer
        return lift(buf.getLong().toPointer())
    }

    /**
     * Always 8 bytes, the width of the long that read and write use.
     */
    override fun allocationSize(value: IrohSendStream) = 8UL

    override fun write(value: IrohSendStream, buf: ByteBuffer) {
        // The Long value represents the pointer
        buf.putLong(lower(value).toLong())
    }
}
