/* Stand-in for the MAPS display renderer nvtv (a native renderer that can't be had here): it
   hands out a handle for each display and keeps its listener, and draws nothing. */
#include <jni.h>

#define DISPLAYS 64

static jobject listeners[DISPLAYS];

JNIEXPORT jint JNICALL Java_ncase_maps_Dspec_dspecInit(JNIEnv *env, jobject dspec, jobject listener)
{
    for (int i = 0; i < DISPLAYS; i++)
        if (listeners[i] == NULL) {
            listeners[i] = (*env)->NewGlobalRef(env, listener);
            return i + 1;
        }
    return 0;
}

JNIEXPORT void JNICALL Java_ncase_maps_Dspec_dspecStart(JNIEnv *env, jobject dspec, jint ds)
{
}

JNIEXPORT void JNICALL Java_ncase_maps_Dspec_dspecDestroy(JNIEnv *env, jobject dspec, jint ds)
{
    if (ds > 0 && ds <= DISPLAYS && listeners[ds - 1] != NULL) {
        (*env)->DeleteGlobalRef(env, listeners[ds - 1]);
        listeners[ds - 1] = NULL;
    }
}

JNIEXPORT void JNICALL Java_ncase_maps_Dspec_dspecReply(JNIEnv *env, jobject dspec, jint ds, jstring s)
{
}

JNIEXPORT void JNICALL Java_ncase_maps_Dspec_dspecMouseEvent(JNIEnv *env, jobject dspec, jint ds,
        jint button, jint x, jint y)
{
}
