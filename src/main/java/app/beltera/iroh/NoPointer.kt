package app.beltera.iroh

/**
 * A type to represent an object without a pointer
 */
object NoPointer
