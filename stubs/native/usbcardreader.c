/* Stand-in for the board's libralvetro_usbcardreader: the card reader is the file named by the
 * environment variable RALVETRO_CCR_DEVICE; a monitor thread hands each read of new card data to
 * sigCcrDataAvailableCallback(byte[]) of the registering instance. */
#include <fcntl.h>
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <unistd.h>

static JavaVM *vm;
static jobject reader;
static pthread_t monitor;
static volatile int running;

static const char *device_path(void)
{
    return getenv("RALVETRO_CCR_DEVICE");
}

JNIEXPORT jboolean JNICALL Java_com_melretro_ivt_libmslatesdk_USBCardReader_isDwiCcrDriverPresent(JNIEnv *env, jclass cls)
{
    const char *path = device_path();
    return path != NULL && access(path, F_OK) == 0;
}

static void *monitor_loop(void *unused)
{
    JNIEnv *env;
    (*vm)->AttachCurrentThread(vm, (void **) &env, NULL);
    jmethodID callback = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, reader),
            "sigCcrDataAvailableCallback", "([B)V");
    int fd = open(device_path(), O_RDONLY);
    char buffer[256];
    while (running && fd >= 0) {
        ssize_t count = read(fd, buffer, sizeof buffer);
        if (count > 0) {
            jbyteArray data = (*env)->NewByteArray(env, (jsize) count);
            (*env)->SetByteArrayRegion(env, data, 0, (jsize) count, (const jbyte *) buffer);
            (*env)->CallVoidMethod(env, reader, callback, data);
            (*env)->DeleteLocalRef(env, data);
        } else {
            usleep(50000);
        }
    }
    if (fd >= 0)
        close(fd);
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

JNIEXPORT void JNICALL Java_com_melretro_ivt_libmslatesdk_USBCardReader_registerCcrMonitor(JNIEnv *env, jobject thiz)
{
    if (running || device_path() == NULL)
        return;
    (*env)->GetJavaVM(env, &vm);
    reader = (*env)->NewGlobalRef(env, thiz);
    running = 1;
    pthread_create(&monitor, NULL, monitor_loop, NULL);
}

JNIEXPORT void JNICALL Java_com_melretro_ivt_libmslatesdk_USBCardReader_unregisterCcrMonitor(JNIEnv *env, jclass cls)
{
    if (!running)
        return;
    running = 0;
    pthread_join(monitor, NULL);
    (*env)->DeleteGlobalRef(env, reader);
}
