/* Stand-in for the MAPS MUGA analysis library nvmuga (native, can't be had here): a MUGA
   analysis that ends at once. */
#include <jni.h>

JNIEXPORT jint JNICALL Java_ncase_maps_ProtocolPeer_dspMuga(JNIEnv *env, jobject peer, jint dsp, jstring id)
{
    return 0;
}
