/*
 * Exception that carries only a message, with no cause or extra fields.
 */
package app.beltera.iroh

public class InternalException(message: String): Exception(message)
