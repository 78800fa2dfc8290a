/*
 * Native stand-in for iroh_kmp (not the real library): the JNI entry that IrohAndroid declares.
 * It keeps a global reference to the Android context, and the JavaVM, for the library; a second
 * call replaces the first.
 */
#include <jni.h>

#include "iroh_kmp.h"

static JavaVM *g_vm;
static jobject g_context;

EXPORT JNIEXPORT void JNICALL Java_app_beltera_iroh_IrohAndroid_installAndroidContext(JNIEnv *env, jclass cls,
                                                                                    jobject context) {
    (void)cls;
    jobject ref = (*env)->NewGlobalRef(env, context);
    pthread_mutex_lock(&g_mu);
    jobject old = g_context;
    g_context = ref;
    (*env)->GetJavaVM(env, &g_vm);
    pthread_mutex_unlock(&g_mu);
    if (old) (*env)->DeleteGlobalRef(env, old);
}
