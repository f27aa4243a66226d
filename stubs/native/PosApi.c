/* Stand-in for the POS device's native PosApi library: the device's serial comes from the
 * environment variable DEVICE_SERIAL. */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

JNIEXPORT jint JNICALL Java_vpos_apipackage_Sys_Lib_1ReadSN(JNIEnv *env, jclass cls, jbyteArray sn)
{
    const char *serial = getenv("DEVICE_SERIAL");
    if (serial == NULL || *serial == '\0' || sn == NULL)
        return -1;
    jsize len = (*env)->GetArrayLength(env, sn);
    jsize n = (jsize) strlen(serial);
    (*env)->SetByteArrayRegion(env, sn, 0, n < len ? n : len, (const jbyte *) serial);
    return 0;
}
