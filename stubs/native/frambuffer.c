/* Stand-in for the board's libralvetro_frambuffer: FRAM windows of rows held in memory. An empty
 * int row reads -1 and an empty string row reads null. */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define WINDOWS 2

struct row {
    int has_int;
    int int_value;
    char *string_value;
};

static struct window {
    int rows;
    struct row *data;
} windows[WINDOWS];

static int initialized;

static struct row *row_at(jint windowPtr, jint row)
{
    if (windowPtr < 1 || windowPtr > WINDOWS)
        return NULL;
    struct window *window = &windows[windowPtr - 1];
    return row >= 0 && row < window->rows ? &window->data[row] : NULL;
}

static void clear_row(struct row *r)
{
    free(r->string_value);
    memset(r, 0, sizeof *r);
}

JNIEXPORT jint JNICALL Java_com_melretro_ivt_libmslatesdk_FRamBuffer_nativeInitialize(JNIEnv *env, jclass cls)
{
    initialized = 1;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_melretro_ivt_libmslatesdk_FRamBuffer_nativeGetWindowPtr(JNIEnv *env, jclass cls,
        jstring table, jint windowNum)
{
    return initialized && windowNum >= 0 && windowNum < WINDOWS ? windowNum + 1 : 0;
}

JNIEXPORT jint JNICALL Java_com_melretro_ivt_libmslatesdk_FRamBuffer_nativeGetInt(JNIEnv *env, jclass cls,
        jint windowPtr, jint row, jint col)
{
    struct row *r = row_at(windowPtr, row);
    return r != NULL && r->has_int ? r->int_value : -1;
}

JNIEXPORT jstring JNICALL Java_com_melretro_ivt_libmslatesdk_FRamBuffer_nativeGetString(JNIEnv *env, jclass cls,
        jint windowPtr, jint row, jint col)
{
    struct row *r = row_at(windowPtr, row);
    return r != NULL && r->string_value != NULL ? (*env)->NewStringUTF(env, r->string_value) : NULL;
}

JNIEXPORT jboolean JNICALL Java_com_melretro_ivt_libmslatesdk_FRamBuffer_nativePutInt(JNIEnv *env, jclass cls,
        jint windowPtr, jint value, jint row, jint col)
{
    struct row *r = row_at(windowPtr, row);
    if (r == NULL)
        return JNI_FALSE;
    r->has_int = 1;
    r->int_value = value;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_melretro_ivt_libmslatesdk_FRamBuffer_nativePutString(JNIEnv *env, jclass cls,
        jint windowPtr, jstring str, jint row, jint col)
{
    struct row *r = row_at(windowPtr, row);
    if (r == NULL || str == NULL)
        return JNI_FALSE;
    const char *chars = (*env)->GetStringUTFChars(env, str, NULL);
    free(r->string_value);
    r->string_value = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, str, chars);
    return JNI_TRUE;
}

/* Clears row ii, or every row when ii is -1. */
JNIEXPORT void JNICALL Java_com_melretro_ivt_libmslatesdk_FRamBuffer_nativeClear(JNIEnv *env, jclass cls,
        jint windowPtr, jint ii)
{
    if (windowPtr < 1 || windowPtr > WINDOWS)
        return;
    struct window *window = &windows[windowPtr - 1];
    for (int i = 0; i < window->rows; i++) {
        if (ii == -1 || ii == i)
            clear_row(&window->data[i]);
    }
}

JNIEXPORT jint JNICALL Java_com_melretro_ivt_libmslatesdk_FRamBuffer_nativeGetNumRows(JNIEnv *env, jclass cls,
        jint windowPtr)
{
    return windowPtr >= 1 && windowPtr <= WINDOWS ? windows[windowPtr - 1].rows : 0;
}

/* Gives the window `rows` empty rows; earlier data is dropped. */
JNIEXPORT jboolean JNICALL Java_com_melretro_ivt_libmslatesdk_FRamBuffer_nativeInitalizeWindow(JNIEnv *env, jclass cls,
        jint windowPtr, jint rows)
{
    if (windowPtr < 1 || windowPtr > WINDOWS || rows < 0)
        return JNI_FALSE;
    struct window *window = &windows[windowPtr - 1];
    Java_com_melretro_ivt_libmslatesdk_FRamBuffer_nativeClear(env, cls, windowPtr, -1);
    free(window->data);
    window->data = calloc((size_t) rows, sizeof *window->data);
    window->rows = rows;
    return JNI_TRUE;
}
