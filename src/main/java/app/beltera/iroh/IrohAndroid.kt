/*
 * Loads the iroh_kmp library when the object is initialized, so the external installAndroidContext
 * can resolve.
 */
package app.beltera.iroh

import android.content.Context

object IrohAndroid {
    init {
        System.loadLibrary("iroh_kmp")
    }

    @JvmStatic
    external fun installAndroidContext(context: Context)
}
