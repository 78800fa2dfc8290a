/*
 * Moves IrohConnection objects across the boundary as raw pointers, either directly through lower
 * and lift or as one 8-byte long inside a buffer.
 */
package app.beltera.iroh

import com.sun.jna.Pointer

public object FfiConverterTypeIrohConnection: FfiConverter<IrohConnection, Pointer> {
    /**
     * Hands over the pointer from uniffiClonePointer rather than the wrapper object.
     */
    override fun lower(value: IrohConnection): Pointer = value.uniffiClonePointer()

    override fun lift(value: Pointer): IrohConnection = IrohConnection(value)

    override fun read(buf: ByteBuffer): IrohConnection {
        // The Long value represents the pointer
        return lift(buf.getLong().toPointer())
    }

    /**
     * Fixed at 8 bytes, the width of the long that read and write use.
     */
    override fun allocationSize(value: IrohConnection) = 8UL

    override fun write(value: IrohConnection, buf: ByteBuffer) {
        // The Long value represents the pointer
        buf.putLong(lower(value).toLong())
    }
}
