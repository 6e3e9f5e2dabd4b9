/* Stand-in for the device fingerprint library libnativelib.so, bound to com.selmelin.deviceinfo.library.a. */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define KEY_VERSION "2"
/* One block: the longest fingerprint the library encrypts, in bytes. */
#define MAX_BLOCK 245

static const char KEY[] = "selmelin-device-fingerprint-key-2";

/* FNV-1a of the key, which a reader checks to know it holds the same key. */
static unsigned int key_check(void)
{
    unsigned int h = 2166136261u;
    const char *p;

    for (p = KEY; *p; p++)
        h = (h ^ (unsigned char) *p) * 16777619u;
    return h;
}

/* The version of the key b encrypts with; with integrity, followed by ':' and the key's check value. */
JNIEXPORT jstring JNICALL Java_com_selmelin_deviceinfo_library_a_a(JNIEnv *env, jobject self, jboolean integrity)
{
    char version[32];

    if (integrity)
        snprintf(version, sizeof version, "%s:%08X", KEY_VERSION, key_check());
    else
        snprintf(version, sizeof version, "%s", KEY_VERSION);
    return (*env)->NewStringUTF(env, version);
}

/* The UTF-8 bytes of data XORed with the RC4 keystream of KEY, as upper-case hex; "" when it can't. */
JNIEXPORT jstring JNICALL Java_com_selmelin_deviceinfo_library_a_b(JNIEnv *env, jobject self, jstring data)
{
    static const char HEX[] = "0123456789ABCDEF";
    char out[2 * MAX_BLOCK + 1];
    unsigned char s[256], t;
    const char *text;
    int i, j, k, n, keyLen = (int) strlen(KEY);

    if (data == NULL || (*env)->GetStringUTFLength(env, data) > MAX_BLOCK)
        return (*env)->NewStringUTF(env, "");
    text = (*env)->GetStringUTFChars(env, data, NULL);
    n = (int) strlen(text);
    for (i = 0; i < 256; i++)
        s[i] = (unsigned char) i;
    for (i = j = 0; i < 256; i++) {
        j = (j + s[i] + (unsigned char) KEY[i % keyLen]) & 255;
        t = s[i]; s[i] = s[j]; s[j] = t;
    }
    for (i = j = k = 0; k < n; k++) {
        i = (i + 1) & 255;
        j = (j + s[i]) & 255;
        t = s[i]; s[i] = s[j]; s[j] = t;
        t = (unsigned char) text[k] ^ s[(s[i] + s[j]) & 255];
        out[2 * k] = HEX[t >> 4];
        out[2 * k + 1] = HEX[t & 15];
    }
    out[2 * n] = '\0';
    (*env)->ReleaseStringUTFChars(env, data, text);
    return (*env)->NewStringUTF(env, out);
}
