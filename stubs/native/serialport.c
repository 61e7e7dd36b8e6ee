/* Stand-in for the board's libralvetro_serialport: opens a serial device and sets raw mode, baud
 * rate and hardware flow control on a terminal. */
#include <fcntl.h>
#include <termios.h>

#include "jni_fd.h"

static speed_t to_speed(jint baudRate)
{
    switch (baudRate) {
    case 9600: return B9600;
    case 19200: return B19200;
    case 38400: return B38400;
    case 57600: return B57600;
    case 115200: return B115200;
    case 230400: return B230400;
    default: return 0;
    }
}

JNIEXPORT jobject JNICALL Java_com_melretro_ivt_libmslatesdk_SerialPort_open(JNIEnv *env, jobject thiz,
        jstring path, jint baudRate, jint flags, jboolean flowcontrol)
{
    speed_t speed = to_speed(baudRate);
    if (speed == 0)
        return NULL;
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    int fd = open(name, O_RDWR | flags);
    (*env)->ReleaseStringUTFChars(env, path, name);
    if (fd < 0)
        return NULL;
    if (isatty(fd)) {
        struct termios cfg;
        if (tcgetattr(fd, &cfg) != 0) {
            close(fd);
            return NULL;
        }
        cfmakeraw(&cfg);
        cfsetispeed(&cfg, speed);
        cfsetospeed(&cfg, speed);
        if (flowcontrol)
            cfg.c_cflag |= CRTSCTS;
        else
            cfg.c_cflag &= ~CRTSCTS;
        if (tcsetattr(fd, TCSANOW, &cfg) != 0) {
            close(fd);
            return NULL;
        }
    }
    return new_file_descriptor(env, fd);
}

JNIEXPORT void JNICALL Java_com_melretro_ivt_libmslatesdk_SerialPort_close(JNIEnv *env, jobject thiz)
{
    close_descriptor_field(env, thiz, "mFd");
}
