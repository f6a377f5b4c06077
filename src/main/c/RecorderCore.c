/*
 * libRecorderCore: the natives that uk.org.cysavo.recorder.service.RecordService declares.
 * Plain descriptor I/O on the helper servers' sockets and on the descriptors handed over by
 * the activator.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <string.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <sys/socket.h>

#define FN(name) Java_uk_org_cysavo_recorder_service_RecordService_##name

static void throwIOException(JNIEnv *env, const char *msg)
{
    jclass cls = (*env)->FindClass(env, "java/io/IOException");
    if (cls != NULL)
        (*env)->ThrowNew(env, cls, msg);
}

/* TCP connection to addr:port, -1 on failure. */
JNIEXPORT jint JNICALL FN(openSocket)(JNIEnv *env, jclass cls, jstring addr, jint port)
{
    struct sockaddr_in sa;
    const char *host = (*env)->GetStringUTFChars(env, addr, NULL);
    int fd;

    memset(&sa, 0, sizeof(sa));
    sa.sin_family = AF_INET;
    sa.sin_port = htons((unsigned short) port);
    if (host == NULL || inet_pton(AF_INET, host, &sa.sin_addr) != 1)
    {
        if (host != NULL)
            (*env)->ReleaseStringUTFChars(env, addr, host);
        return -1;
    }
    (*env)->ReleaseStringUTFChars(env, addr, host);

    fd = socket(AF_INET, SOCK_STREAM, 0);
    if (fd < 0)
        return -1;
    if (connect(fd, (struct sockaddr *) &sa, sizeof(sa)) < 0)
    {
        close(fd);
        return -1;
    }
    return fd;
}

/* True when a read would not block: data, end of stream or an error is waiting. */
JNIEXPORT jboolean JNICALL FN(nativeReady)(JNIEnv *env, jclass cls, jint fd)
{
    struct pollfd p;

    p.fd = fd;
    p.events = POLLIN;
    p.revents = 0;
    return poll(&p, 1, 0) > 0 ? JNI_TRUE : JNI_FALSE;
}

/* One line without its end; IOException at end of stream or on an error. */
JNIEXPORT jstring JNICALL FN(nativeRead)(JNIEnv *env, jclass cls, jint fd)
{
    char line[1024];
    size_t len = 0;

    for (;;)
    {
        char c;
        ssize_t n = read(fd, &c, 1);

        if (n < 0 && errno == EINTR)
            continue;
        if (n <= 0)
        {
            if (len > 0)
                break;
            throwIOException(env, n == 0 ? "End of stream" : strerror(errno));
            return NULL;
        }
        if (c == '\n')
            break;
        if (c != '\r' && len < sizeof(line) - 1)
            line[len++] = c;
    }
    line[len] = '\0';
    return (*env)->NewStringUTF(env, line);
}

/* Reads up to length bytes into buffer at offset: the count, 0 when none waits, -1 at end or on error. */
JNIEXPORT jint JNICALL FN(nativeReadBuffer)(JNIEnv *env, jclass cls, jint fd, jobject buffer,
                                            jint offset, jint length)
{
    char tmp[65536];
    jbyte *direct = (jbyte *) (*env)->GetDirectBufferAddress(env, buffer);
    ssize_t n;

    if (length <= 0)
        return 0;
    if (direct == NULL && length > (jint) sizeof(tmp))
        length = sizeof(tmp);

    do
        n = recv(fd, direct != NULL ? (void *) (direct + offset) : (void *) tmp, length, MSG_DONTWAIT);
    while (n < 0 && errno == EINTR);
    if (n < 0 && errno == ENOTSOCK)
        n = read(fd, direct != NULL ? (void *) (direct + offset) : (void *) tmp, length);

    if (n < 0)
        return (errno == EAGAIN || errno == EWOULDBLOCK) ? 0 : -1;
    if (n == 0)
        return -1;

    if (direct == NULL)
    {
        /* A heap buffer: copy into its backing array. */
        jclass bc = (*env)->GetObjectClass(env, buffer);
        jmethodID arrayId = (*env)->GetMethodID(env, bc, "array", "()[B");
        jmethodID arrayOffsetId = (*env)->GetMethodID(env, bc, "arrayOffset", "()I");
        jbyteArray array = (jbyteArray) (*env)->CallObjectMethod(env, buffer, arrayId);
        jint base;

        if ((*env)->ExceptionCheck(env))
            return -1;
        base = (*env)->CallIntMethod(env, buffer, arrayOffsetId);
        (*env)->SetByteArrayRegion(env, array, base + offset, (jsize) n, (jbyte *) tmp);
    }
    return (jint) n;
}

/* Writes the whole string: the bytes written, or -1. */
JNIEXPORT jint JNICALL FN(nativeWrite)(JNIEnv *env, jclass cls, jint fd, jstring buffer)
{
    const char *s = (*env)->GetStringUTFChars(env, buffer, NULL);
    size_t len, done = 0;

    if (s == NULL)
        return -1;
    len = strlen(s);
    while (done < len)
    {
        ssize_t n = send(fd, s + done, len - done, MSG_NOSIGNAL);

        if (n < 0 && errno == ENOTSOCK)
            n = write(fd, s + done, len - done);
        if (n < 0 && errno == EINTR)
            continue;
        if (n <= 0)
        {
            (*env)->ReleaseStringUTFChars(env, buffer, s);
            return -1;
        }
        done += n;
    }
    (*env)->ReleaseStringUTFChars(env, buffer, s);
    return (jint) done;
}

JNIEXPORT jint JNICALL FN(closeSocket)(JNIEnv *env, jclass cls, jint fd)
{
    return close(fd);
}

/* The descriptor number behind a java.io.FileDescriptor. */
JNIEXPORT jint JNICALL FN(getFd)(JNIEnv *env, jclass cls, jobject fileDescriptor)
{
    jclass fc = (*env)->GetObjectClass(env, fileDescriptor);
    jfieldID id = (*env)->GetFieldID(env, fc, "fd", "I");

    if (id == NULL)
    {
        /* Android names the field "descriptor". */
        (*env)->ExceptionClear(env);
        id = (*env)->GetFieldID(env, fc, "descriptor", "I");
        if (id == NULL)
            return -1;
    }
    return (*env)->GetIntField(env, fileDescriptor, id);
}
