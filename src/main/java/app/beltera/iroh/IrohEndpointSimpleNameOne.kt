/*
 * A property reference bound to one receiver; get casts that receiver to KClass, so a receiver of
 * any other type throws ClassCastException.
 */
package app.beltera.iroh

import kotlin.jvm.internal.PropertyReference0Impl
import kotlin.reflect.KClass

/** Bound reference to the receiver's [KClass.simpleName]. */
internal class IrohEndpointSimpleNameOne(
    receiver: Any,
) : PropertyReference0Impl(receiver, KClass::class.java, "simpleName", "getSimpleName()Ljava/lang/String;", 0) {
    /**
     * simpleName is null for anonymous classes, so callers must handle a null result.
     */
    override fun get(): Any? = (receiver as KClass<*>).simpleName
}
