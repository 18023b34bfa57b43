/* Helpers of the stand-in native libraries (dci.c and db.c make jcsapi, pinpad.c makes jppapi). */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

/* Sets the errorCode field that the Java side presets to a failure before each native call. */
static inline void set_error(JNIEnv *env, jobject self, int code)
{
    (*env)->SetIntField(env, self, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "errorCode", "I"), code);
}

static inline jbyteArray new_bytes(JNIEnv *env, const void *data, int length)
{
    jbyteArray a = (*env)->NewByteArray(env, length);
    (*env)->SetByteArrayRegion(env, a, 0, length, (const jbyte *)data);
    return a;
}

/* A setting: the Java system property, else the environment variable; a copy to free, or NULL. */
static inline char *setting(JNIEnv *env, const char *property, const char *variable)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring value = (*env)->CallStaticObjectMethod(env, system, get, (*env)->NewStringUTF(env, property));
    if (value == NULL) {
        const char *v = getenv(variable);
        return v ? strdup(v) : NULL;
    }
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
    return copy;
}
