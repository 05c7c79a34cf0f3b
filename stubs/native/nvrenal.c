/* Stand-in for the MAPS renal analysis library nvrenal (native, can't be had here): a protocol
   handle on a display, and a renal analysis that ends at once. */
#include <jni.h>

JNIEXPORT jint JNICALL Java_ncase_maps_ProtocolPeer_dspCreate(JNIEnv *env, jobject peer, jint dspecHandle)
{
    return dspecHandle;
}

JNIEXPORT void JNICALL Java_ncase_maps_ProtocolPeer_dspDestroy(JNIEnv *env, jobject peer, jint dsp)
{
}

JNIEXPORT void JNICALL Java_ncase_maps_ProtocolPeer_dspQuit(JNIEnv *env, jobject peer, jint dsp)
{
}

JNIEXPORT jint JNICALL Java_ncase_maps_ProtocolPeer_dspRenal(JNIEnv *env, jobject peer, jint dsp, jstring id)
{
    return 0;
}
