/* Stand-in for the kcy library's SWIG JNI wrapper (libkcy_wrap.so): binds com.lanlalix.kcylib.kcy to libkcy. */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

int KCY_EncryptEncode2Comb(const char *key, const unsigned char *source, int length, unsigned char *out, int *outLen);

JNIEXPORT jlong JNICALL Java_com_lanlalix_kcylib_kcy_copyIntp(JNIEnv *env, jclass cls, jint value)
{
    int *p = malloc(sizeof(int));
    if (p)
        *p = value;
    return (jlong) (intptr_t) p;
}

JNIEXPORT jint JNICALL Java_com_lanlalix_kcylib_kcy_intpValue(JNIEnv *env, jclass cls, jlong intp)
{
    return *(int *) (intptr_t) intp;
}

JNIEXPORT jint JNICALL Java_com_lanlalix_kcylib_kcy_encryptEncode2Comb(JNIEnv *env, jclass cls, jstring key,
        jbyteArray source, jint length, jbyteArray out, jlong outLen)
{
    int *len = (int *) (intptr_t) outLen;
    const char *k;
    jbyte *src, *dst;
    jint rc;

    if (key == NULL || source == NULL || out == NULL || len == NULL)
        return -1;
    /* Neither array is read or written past its end. */
    if (length > (*env)->GetArrayLength(env, source))
        length = (*env)->GetArrayLength(env, source);
    if (*len > (*env)->GetArrayLength(env, out))
        *len = (*env)->GetArrayLength(env, out);
    k = (*env)->GetStringUTFChars(env, key, NULL);
    src = (*env)->GetByteArrayElements(env, source, NULL);
    dst = (*env)->GetByteArrayElements(env, out, NULL);
    rc = KCY_EncryptEncode2Comb(k, (const unsigned char *) src, length, (unsigned char *) dst, len);
    (*env)->ReleaseByteArrayElements(env, out, dst, 0);
    (*env)->ReleaseByteArrayElements(env, source, src, JNI_ABORT);
    (*env)->ReleaseStringUTFChars(env, key, k);
    return rc;
}
