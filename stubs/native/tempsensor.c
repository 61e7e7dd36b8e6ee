/* Stand-in for the board's libralvetro_tempsensor: opens the sensor device read-only. */
#include <fcntl.h>

#include "jni_fd.h"

JNIEXPORT jobject JNICALL Java_com_melretro_ivt_libmslatesdk_TempSensor_open(JNIEnv *env, jobject thiz, jstring path)
{
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    int fd = open(name, O_RDONLY);
    (*env)->ReleaseStringUTFChars(env, path, name);
    return fd < 0 ? NULL : new_file_descriptor(env, fd);
}

JNIEXPORT void JNICALL Java_com_melretro_ivt_libmslatesdk_TempSensor_close(JNIEnv *env, jobject thiz)
{
    close_descriptor_field(env, thiz, "fileDescriptor");
}
