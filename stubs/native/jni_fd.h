/* Stand-in helpers for the board's native libraries: java.io.FileDescriptor <-> a Unix descriptor. */
#ifndef JNI_FD_H
#define JNI_FD_H

#include <jni.h>
#include <unistd.h>

static jobject new_file_descriptor(JNIEnv *env, int fd)
{
    jclass cls = (*env)->FindClass(env, "java/io/FileDescriptor");
    jobject descriptor = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    (*env)->SetIntField(env, descriptor, (*env)->GetFieldID(env, cls, "fd", "I"), fd);
    return descriptor;
}

/* Closes the descriptor held in the FileDescriptor field `name` of `thiz`. */
static void close_descriptor_field(JNIEnv *env, jobject thiz, const char *name)
{
    jobject descriptor = (*env)->GetObjectField(env, thiz,
            (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), name, "Ljava/io/FileDescriptor;"));
    if (descriptor == NULL)
        return;
    jclass cls = (*env)->FindClass(env, "java/io/FileDescriptor");
    close((*env)->GetIntField(env, descriptor, (*env)->GetFieldID(env, cls, "fd", "I")));
}

#endif
