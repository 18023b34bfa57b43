/* Stand-in for the PCI device driver behind BelraTo.CryptoServerDCI (library jcsapi, with db.c): every "PCI:..." or
   "/dev/..." device is the stand-in device of stubs/standin/hsm, reached over TCP at "port@host" taken from the system
   property standin.pci or the environment variable STANDIN_PCI. The framed commands and answers pass through unchanged;
   reset, restart and wait-ready have nothing to do. On failure errorCode keeps the Java side's preset. */
#include "standin.h"
#include <netdb.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

JNIEXPORT jint JNICALL Java_BelraTo_CryptoServerDCI_open(JNIEnv *env, jobject self, jbyteArray device)
{
    char *address = setting(env, "standin.pci", "STANDIN_PCI"), *at = address ? strchr(address, '@') : NULL;
    struct addrinfo hints = { .ai_socktype = SOCK_STREAM }, *ai;
    int fd = -1;
    if (at != NULL && (*at = 0, getaddrinfo(at + 1, address, &hints, &ai) == 0)) {
        fd = socket(ai->ai_family, SOCK_STREAM, 0);
        if (fd >= 0 && connect(fd, ai->ai_addr, ai->ai_addrlen) != 0) close(fd), fd = -1;
        freeaddrinfo(ai);
    }
    free(address);
    if (fd >= 0) set_error(env, self, 0);
    return fd;
}

JNIEXPORT void JNICALL Java_BelraTo_CryptoServerDCI_nclose(JNIEnv *env, jobject self, jint fd)
{
    close(fd);
}

static int transfer(int fd, unsigned char *b, int n, int writing)
{
    for (ssize_t r; n > 0; b += r, n -= r)
        if ((r = writing ? write(fd, b, n) : read(fd, b, n)) <= 0) return -1;
    return 0;
}

/* Sends the command frame, returns the answer frame (filler frames tagged E0 are skipped), or null. */
JNIEXPORT jbyteArray JNICALL Java_BelraTo_CryptoServerDCI_nexec(JNIEnv *env, jobject self, jint fd, jbyteArray command)
{
    int n = (*env)->GetArrayLength(env, command), ok;
    unsigned char *b = malloc(n > 4 ? n : 4);
    (*env)->GetByteArrayRegion(env, command, 0, n, (jbyte *)b);
    ok = transfer(fd, b, n, 1) == 0;
    do {
        ok = ok && transfer(fd, b, 4, 0) == 0 && (n = b[1] << 16 | b[2] << 8 | b[3]) >= 4;
        ok = ok && (b = realloc(b, n)) != NULL && transfer(fd, b + 4, n - 4, 0) == 0;
    } while (ok && b[0] == 0xE0);
    jbyteArray answer = ok ? new_bytes(env, b, n) : NULL;
    free(b);
    if (ok) set_error(env, self, 0);
    return answer;
}

/* The answer timeout in milliseconds; 0 waits for ever. */
JNIEXPORT void JNICALL Java_BelraTo_CryptoServerDCI_nsetTimeout(JNIEnv *env, jobject self, jint fd, jint timeout)
{
    struct timeval tv = { timeout / 1000, timeout % 1000 * 1000 };
    if (setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv) == 0) set_error(env, self, 0);
}

JNIEXPORT void JNICALL Java_BelraTo_CryptoServerDCI_nioctl(JNIEnv *env, jobject self, jint fd, jint code)
{
    set_error(env, self, 0);
}
