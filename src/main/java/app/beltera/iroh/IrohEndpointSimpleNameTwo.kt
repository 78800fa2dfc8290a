/*
 * Same bound simpleName reference as its sibling; only a KClass receiver works, because get casts
 * before reading.
 */
package app.beltera.iroh

import kotlin.jvm.internal.PropertyReference0Impl
import kotlin.reflect.KClass

/** Bound reference to the receiver's [KClass.simpleName]. */
internal class IrohEndpointSimpleNameTwo(
    receiver: Any,
) : PropertyReference0Impl(receiver, KClass::class.java, "simpleName", "getSimpleName()Ljava/lang/String;", 0) {
    /**
     * Yields null when the class has no simple name, as with anonymous classes.
     */
    override fun get(): Any? = (receiver as KClass<*>).simpleName
}
