/* Stand-in for the kcy vendor library (libkcy.so): encrypts with a key, then Base64-encodes. */
#include <string.h>

static const char BASE64[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

/*
 * Encrypts length bytes of source with the RC4 keystream of key and writes them Base64-encoded to
 * out. *outLen holds out's capacity on entry and the encoded length on return.
 * Returns 0, -1 for a missing or empty argument, -2 when out is too small (then *outLen is 0).
 */
int KCY_EncryptEncode2Comb(const char *key, const unsigned char *source, int length, unsigned char *out, int *outLen)
{
    unsigned char s[256], t, c[3];
    int i, j, k, q, m, n = 0;
    int keyLen = key ? (int) strlen(key) : 0;

    if (keyLen == 0 || source == NULL || length < 0 || out == NULL || outLen == NULL)
        return -1;
    if ((length + 2) / 3 * 4 > *outLen) {
        *outLen = 0;
        return -2;
    }
    for (i = 0; i < 256; i++)
        s[i] = (unsigned char) i;
    for (i = j = 0; i < 256; i++) {
        j = (j + s[i] + (unsigned char) key[i % keyLen]) & 255;
        t = s[i]; s[i] = s[j]; s[j] = t;
    }
    i = j = 0;
    for (k = 0; k < length; k += 3) {
        m = length - k < 3 ? length - k : 3;
        for (q = 0; q < 3; q++) {
            c[q] = 0;
            if (q < m) {
                i = (i + 1) & 255;
                j = (j + s[i]) & 255;
                t = s[i]; s[i] = s[j]; s[j] = t;
                c[q] = source[k + q] ^ s[(s[i] + s[j]) & 255];
            }
        }
        out[n++] = BASE64[c[0] >> 2];
        out[n++] = BASE64[((c[0] & 3) << 4) | (c[1] >> 4)];
        out[n++] = m > 1 ? BASE64[((c[1] & 15) << 2) | (c[2] >> 6)] : '=';
        out[n++] = m > 2 ? BASE64[c[2] & 63] : '=';
    }
    *outLen = n;
    return 0;
}
