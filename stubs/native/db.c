/* Stand-in for the external key database behind BelraTo.CryptoServerDatabase (library jcsapi, with dci.c).
   One file: the index length (4 bytes, big-endian), then records of length (4 bytes, index and data), index and data.
   Every call reads the file anew under an exclusive flock, so handles on the same file agree. On failure errorCode
   keeps the Java side's preset. */
#include "standin.h"
#include <fcntl.h>
#include <sys/file.h>
#include <sys/stat.h>
#include <unistd.h>

#define MAX_DB 64
static struct { int fd, idxlen, locked; } dbs[MAX_DB];

static unsigned be32(const unsigned char *b) { return (unsigned)b[0] << 24 | b[1] << 16 | b[2] << 8 | b[3]; }
static void put32(unsigned char *b, unsigned v) { b[0] = v >> 24; b[1] = v >> 16; b[2] = v >> 8; b[3] = v; }
static int valid(int h) { return h >= 0 && h < MAX_DB && dbs[h].fd > 0; }
static void lock(int h, int op) { if (!dbs[h].locked) flock(dbs[h].fd, op); }

/* The whole file; *size gets its length. */
static unsigned char *load(int h, long *size)
{
    struct stat st;
    fstat(dbs[h].fd, &st);
    unsigned char *buf = malloc(st.st_size + 1);
    *size = pread(dbs[h].fd, buf, st.st_size, 0);
    return buf;
}

/* Offset of the record whose index is the least one equal to (mode 0), not below (1) or above (2) key, or -1. */
static long find(int h, unsigned char *buf, long size, int mode, const unsigned char *key)
{
    long best = -1;
    int n = dbs[h].idxlen;
    for (long off = 4; off + 4 + n <= size; off += 4 + be32(buf + off)) {
        int c = memcmp(buf + off + 4, key, n);
        if ((mode == 0 ? c == 0 : mode == 1 ? c >= 0 : c > 0) && (best < 0 || memcmp(buf + off + 4, buf + best + 4, n) < 0))
            best = off;
    }
    return best;
}

static unsigned char *index_of(JNIEnv *env, int h, jbyteArray key)
{
    if (!valid(h) || key == NULL || (*env)->GetArrayLength(env, key) != dbs[h].idxlen) return NULL;
    unsigned char *k = malloc(dbs[h].idxlen);
    (*env)->GetByteArrayRegion(env, key, 0, dbs[h].idxlen, (jbyte *)k);
    return k;
}

JNIEXPORT jint JNICALL Java_BelraTo_CryptoServerDatabase_nopen(JNIEnv *env, jobject self, jbyteArray name, jint flags, jint idxlen)
{
    int h = 0, n = (*env)->GetArrayLength(env, name);
    while (h < MAX_DB && dbs[h].fd > 0) h++;
    char *path = calloc(n + 1, 1);
    (*env)->GetByteArrayRegion(env, name, 0, n, (jbyte *)path);
    int fd = h < MAX_DB ? open(path, O_RDWR | O_CREAT, 0600) : -1;
    free(path);
    if (fd < 0) return -1;
    unsigned char head[4];
    flock(fd, LOCK_EX);
    if (pread(fd, head, 4, 0) == 4) idxlen = be32(head);
    else if (idxlen > 0 && idxlen < 256) put32(head, idxlen), pwrite(fd, head, 4, 0);
    else idxlen = 0;
    flock(fd, LOCK_UN);
    if (idxlen == 0) return close(fd), -1;
    dbs[h].fd = fd, dbs[h].idxlen = idxlen, dbs[h].locked = 0;
    set_error(env, self, 0);
    return h;
}

JNIEXPORT void JNICALL Java_BelraTo_CryptoServerDatabase_nclose(JNIEnv *env, jobject self, jint h)
{
    if (valid(h)) close(dbs[h].fd), dbs[h].fd = 0;
}

JNIEXPORT jint JNICALL Java_BelraTo_CryptoServerDatabase_ngetidxlen(JNIEnv *env, jobject self, jint h)
{
    if (!valid(h)) return 0;
    set_error(env, self, 0);
    return dbs[h].idxlen;
}

/* The index followed by the data of the record found, or null. */
JNIEXPORT jbyteArray JNICALL Java_BelraTo_CryptoServerDatabase_nfind(JNIEnv *env, jobject self, jint h, jint mode, jbyteArray key)
{
    unsigned char *k = index_of(env, h, key);
    if (k == NULL || mode < 0 || mode > 2) return free(k), NULL;
    long size;
    lock(h, LOCK_EX);
    unsigned char *buf = load(h, &size);
    lock(h, LOCK_UN);
    long off = find(h, buf, size, mode, k);
    jbyteArray result = off < 0 ? NULL : new_bytes(env, buf + off + 4, be32(buf + off));
    free(buf), free(k);
    set_error(env, self, 0);
    return result;
}

/* Inserts (op 0, the index must be new), replaces (1) or deletes (2) the record of key, and writes the file anew. */
static void change(JNIEnv *env, jobject self, int h, jbyteArray key, jbyteArray value, int op)
{
    unsigned char *k = index_of(env, h, key);
    if (k == NULL || (op != 2 && value == NULL)) return free(k);
    int n = dbs[h].idxlen, vlen = op == 2 ? 0 : (*env)->GetArrayLength(env, value);
    long size;
    lock(h, LOCK_EX);
    unsigned char *buf = load(h, &size);
    long off = find(h, buf, size, 0, k);
    if ((off >= 0) == (op != 0)) {
        if (off >= 0) {
            long length = 4 + be32(buf + off);
            memmove(buf + off, buf + off + length, size - off - length);
            size -= length;
        }
        if (op != 2) {
            buf = realloc(buf, size + 4 + n + vlen);
            put32(buf + size, n + vlen);
            memcpy(buf + size + 4, k, n);
            (*env)->GetByteArrayRegion(env, value, 0, vlen, (jbyte *)buf + size + 4 + n);
            size += 4 + n + vlen;
        }
        if (pwrite(dbs[h].fd, buf, size, 0) == size && ftruncate(dbs[h].fd, size) == 0) set_error(env, self, 0);
    }
    lock(h, LOCK_UN);
    free(buf), free(k);
}

JNIEXPORT void JNICALL Java_BelraTo_CryptoServerDatabase_ninsert(JNIEnv *env, jobject self, jint h, jbyteArray key, jbyteArray value)
{
    change(env, self, h, key, value, 0);
}

JNIEXPORT void JNICALL Java_BelraTo_CryptoServerDatabase_nupdate(JNIEnv *env, jobject self, jint h, jbyteArray key, jbyteArray value)
{
    change(env, self, h, key, value, 1);
}

JNIEXPORT void JNICALL Java_BelraTo_CryptoServerDatabase_ndelete(JNIEnv *env, jobject self, jint h, jbyteArray key)
{
    change(env, self, h, key, NULL, 2);
}

/* Holds the file's lock until nunlock, across calls. */
JNIEXPORT void JNICALL Java_BelraTo_CryptoServerDatabase_nlock(JNIEnv *env, jobject self, jint h)
{
    if (!valid(h) || dbs[h].locked) return;
    flock(dbs[h].fd, LOCK_EX), dbs[h].locked = 1;
    set_error(env, self, 0);
}

JNIEXPORT void JNICALL Java_BelraTo_CryptoServerDatabase_nunlock(JNIEnv *env, jobject self, jint h)
{
    if (!valid(h) || !dbs[h].locked) return;
    flock(dbs[h].fd, LOCK_UN), dbs[h].locked = 0;
    set_error(env, self, 0);
}
