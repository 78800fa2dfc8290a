/*
 * Converts a Kotlin type to and from the form it takes across the native boundary: lower and lift
 * for a value passed directly, write and read for a value inside a buffer, whose room
 * allocationSize gives.
 */
package app.beltera.iroh

public interface FfiConverter<KotlinType, FfiType> {
    fun lift(value: FfiType): KotlinType

    fun lower(value: KotlinType): FfiType

    fun read(buf: ByteBuffer): KotlinType

    fun allocationSize(value: KotlinType): ULong

    fun write(value: KotlinType, buf: ByteBuffer)
}
