/* Stand-in for the card reader (PIN pad) and the smart card in it, behind JaldeRex.PinPad (library jppapi) as
   BelraTo.CryptoServerSmartcard uses them. Every device spec opens the one reader; the card holds an RSA key of its own
   (below, 2048 bits, public exponent 65537) and answers the APDUs CryptoServerSmartcard sends: select, PIN verify,
   manage security environment, compute signature (PKCS#1 v1.5), decipher (raw RSA) and reading the public key's two
   records. The card's PIN is the system property standin.card.pin or the environment variable STANDIN_CARD_PIN; a PIN
   asked for on the pad is that PIN, entered. */
#include "standin.h"
#include <stdint.h>
#include <stdio.h>

#define L 64 /* 32-bit limbs of a 2048-bit number, least significant first */
typedef uint32_t num[L];
static const char *N_HEX =
    "b47f89626957c9231dd05ad185b2c6dfc6e95b228669739eaa7dea989543df1d58ac9aa8bad7129e9747f5d5479ee06253c4e02b7c2ee1f2447e543eb3c81428b9a398328f7a965136d821af77fe5a89d2bab10469b32fe3cfc8f88cea1f1050d26e9926b662db2fd0ffaf0645c09e85e2fdcfddb24207cacfd34cd121af802bb0d74b7b3532213e03014a9793f1ecbb759a753295c5048519aae1c5266b077f21692b0953bbe4b84ad1af0d02e06459fed9f0bc3fdc0adda027d12d10fcafdeed032f6fa51e123ad9fb81ad3bbb2a9de8baf3a60efe3d34c51ddfac03bfe44d3c9a09dd4ed38ba3d7187c5b2cb7f4865f1f68ad0a96d32e26d937e2bbde45d9";
static const char *D_HEX =
    "06271acdc9fd7e13be5e6dda1a8e9f8cdd40f32458249c165a85744bc33acf0e37099b34093a6f9e0c561da12991d6e0432ec0dd7a9c368385a630c4fa67e59805cbf7d23165e25dde5abbbb3981e8202e98c293fdee67c18241bd87402bd2e88e63cac0b112e999d5ac01915b2b57bc04a2d6451e6075d78a020fea4915ac6ec21f291930026b1cfeee17ef07be272c6f809a7c35d9332783bb60ba98a7c2a8d2f69087b9af0733c92848b7f815c96df5b8dc2ec74f9cfc447ca136dc90766a586f39ae7a6166ab824df63940a18870a3715426020baf24262a82a18eb547eb1700e6c7239aca98b5aeb4ffed569ade162a8dc8c7200a0b1f5298e749c26601";
static num N, D, R2; /* modulus, private exponent, 2^4096 mod N */
static uint32_t n0;  /* -1/N mod 2^32 */
static int verified;

static void from_bytes(num r, const uint8_t *b, int len)
{
    memset(r, 0, sizeof(num));
    for (int i = 0; i < len && i < 4 * L; i++) r[i / 4] |= (uint32_t)b[len - 1 - i] << (8 * (i % 4));
}

static void to_bytes(uint8_t *b, const num a)
{
    for (int i = 0; i < 4 * L; i++) b[4 * L - 1 - i] = a[i / 4] >> (8 * (i % 4));
}

static int below_n(const uint32_t *a)
{
    for (int i = L - 1; i >= 0; i--) if (a[i] != N[i]) return a[i] < N[i];
    return 0;
}

static void sub_n(uint32_t *a)
{
    int64_t borrow = 0;
    for (int i = 0; i < L; i++) borrow += (int64_t)a[i] - N[i], a[i] = (uint32_t)borrow, borrow >>= 32;
}

/* r = a b / 2^2048 mod N (Montgomery) */
static void mont(num r, const num a, const num b)
{
    uint32_t t[L + 2] = { 0 };
    for (int i = 0; i < L; i++) {
        uint64_t c = 0;
        for (int j = 0; j < L; j++) c += (uint64_t)a[j] * b[i] + t[j], t[j] = (uint32_t)c, c >>= 32;
        c += t[L], t[L] = (uint32_t)c, t[L + 1] = c >> 32;
        uint32_t m = t[0] * n0;
        c = ((uint64_t)m * N[0] + t[0]) >> 32;
        for (int j = 1; j < L; j++) c += (uint64_t)m * N[j] + t[j], t[j - 1] = (uint32_t)c, c >>= 32;
        c += t[L], t[L - 1] = (uint32_t)c, t[L] = t[L + 1] + (uint32_t)(c >> 32);
    }
    if (t[L] || !below_n(t)) sub_n(t);
    memcpy(r, t, sizeof(num));
}

static void load_key(void)
{
    uint8_t b[4 * L];
    for (int i = 0; i < 4 * L; i++) sscanf(N_HEX + 2 * i, "%2hhx", &b[i]);
    from_bytes(N, b, sizeof b);
    for (int i = 0; i < 4 * L; i++) sscanf(D_HEX + 2 * i, "%2hhx", &b[i]);
    from_bytes(D, b, sizeof b);
    uint32_t inv = 1;
    for (int i = 0; i < 5; i++) inv *= 2 - N[0] * inv;
    n0 = -inv;
    memset(R2, 0, sizeof(num)), R2[0] = 1;
    for (int i = 0; i < 2 * 32 * L; i++) { /* doubling 4096 times */
        uint32_t carry = R2[L - 1] >> 31;
        for (int j = L - 1; j > 0; j--) R2[j] = R2[j] << 1 | R2[j - 1] >> 31;
        R2[0] <<= 1;
        if (carry || !below_n(R2)) sub_n(R2);
    }
}

/* out (256 bytes) = in (len bytes, below N) ^ D mod N */
static void rsa_private(uint8_t *out, const uint8_t *in, int len)
{
    num x, acc, one = { 1 };
    if (n0 == 0) load_key();
    from_bytes(x, in, len);
    mont(x, x, R2);
    mont(acc, one, R2);
    for (int i = 32 * L - 1; i >= 0; i--) {
        mont(acc, acc, acc);
        if (D[i / 32] >> (i % 32) & 1) mont(acc, acc, x);
    }
    mont(acc, acc, one);
    to_bytes(out, acc);
}

/* The card's answer to apdu, with *sw its status word. */
static int answer(const uint8_t *a, int n, uint8_t *out, int *sw)
{
    uint8_t block[4 * L];
    int length = a[4], offset = a[7] << 8 | a[8];
    *sw = 0x9000;
    switch (a[1]) {
    case 0xA4: case 0x22: /* select a file, manage the security environment */
        return 0;
    case 0x2A: /* perform security operation: sign a DigestInfo, or decipher; header, Lc, data and Le, no more */
        if (n != (length ? 6 + length : 9 + (a[5] << 8 | a[6]))) return *sw = 0x6700, 0;
        if (!verified) return *sw = 0x6982, 0;
        if (a[2] == 0x9E && a[3] == 0x9A && length <= 4 * L - 11) {
            memset(block, 0xFF, sizeof block), block[0] = 0, block[1] = 1, block[4 * L - length - 1] = 0;
            memcpy(block + 4 * L - length, a + 5, length);
            return rsa_private(out, block, sizeof block), 4 * L;
        }
        if (a[2] == 0x80 && a[3] == 0x86)
            return length == 0 ? rsa_private(out, a + 7, a[5] << 8 | a[6]) : rsa_private(out, a + 5, length), 4 * L;
        return *sw = 0x6A86, 0;
    case 0xB3: /* read the public key: record 1 the modulus, 2 the exponent, 256 bytes each */
        if (n0 == 0) load_key();
        if (a[2] == 1) to_bytes(block, N);
        else memset(block, 0, sizeof block), block[4 * L - 3] = 1, block[4 * L - 1] = 1;
        length = offset >= 4 * L ? 0 : 4 * L - offset > 128 ? 128 : 4 * L - offset;
        out[0] = 0x53, out[1] = 0x81, out[2] = length;
        memcpy(out + 3, block + offset, length);
        return 3 + length;
    }
    return *sw = 0x6D00, 0;
}

JNIEXPORT jobject JNICALL Java_JaldeRex_PinPad_napdu(JNIEnv *env, jobject self, jint h, jbyteArray apdu)
{
    uint8_t a[300] = { 0 }, out[4 * L + 3];
    int n = (*env)->GetArrayLength(env, apdu), sw;
    if (n < 4 || n > (int)sizeof a) return NULL;
    (*env)->GetByteArrayRegion(env, apdu, 0, n, (jbyte *)a);
    int length = answer(a, n, out, &sw);
    jclass type = (*env)->FindClass(env, "JaldeRex/PinPad$Response");
    jobject response = (*env)->NewObject(env, type, (*env)->GetMethodID(env, type, "<init>", "(LJaldeRex/PinPad;)V"), self);
    (*env)->SetObjectField(env, response, (*env)->GetFieldID(env, type, "answer", "[B"), new_bytes(env, out, length));
    (*env)->SetIntField(env, response, (*env)->GetFieldID(env, type, "status", "I"), sw);
    set_error(env, self, 0);
    return response;
}

/* Verifies pin, or with none the PIN entered on the pad (the setting), against the card's PIN (the setting). */
JNIEXPORT jint JNICALL Java_JaldeRex_PinPad_npin_1verify(JNIEnv *env, jobject self, jint h, jbyteArray apdu, jint min, jbyteArray pin, jint ref)
{
    char *expected = setting(env, "standin.card.pin", "STANDIN_CARD_PIN");
    int n = pin ? (*env)->GetArrayLength(env, pin) : -1;
    char *entered = calloc(n + 2, 1);
    if (pin) (*env)->GetByteArrayRegion(env, pin, 0, n, (jbyte *)entered);
    verified = expected != NULL && strcmp(pin ? entered : expected, expected) == 0;
    free(expected), free(entered);
    set_error(env, self, 0);
    return verified ? 0x9000 : 0x63C0;
}

JNIEXPORT jint JNICALL Java_JaldeRex_PinPad_nopen(JNIEnv *env, jobject self, jbyteArray spec)
{
    set_error(env, self, 0);
    return 0;
}

JNIEXPORT void JNICALL Java_JaldeRex_PinPad_nclose(JNIEnv *env, jobject self, jint h) {}

JNIEXPORT void JNICALL Java_JaldeRex_PinPad_noutput(JNIEnv *env, jobject self, jint h, jbyteArray text)
{
    set_error(env, self, 0);
}

/* Prompts ("insert the card") are confirmed at once with nothing typed. */
JNIEXPORT jbyteArray JNICALL Java_JaldeRex_PinPad_ninput(JNIEnv *env, jobject self, jint h, jbyteArray text, jint min, jint max, jint flags)
{
    set_error(env, self, 0);
    return new_bytes(env, "", 0);
}

/* Powers the card up: its answer to reset. */
JNIEXPORT jbyteArray JNICALL Java_JaldeRex_PinPad_nreset(JNIEnv *env, jobject self, jint h)
{
    verified = 0;
    set_error(env, self, 0);
    return new_bytes(env, "\x3B\x00", 2);
}

JNIEXPORT void JNICALL Java_JaldeRex_PinPad_npoweroff(JNIEnv *env, jobject self, jint h)
{
    verified = 0;
}
