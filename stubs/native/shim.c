/*
 * Stand-in for the native libraries libqdpay (the SD card's SCIF frame exchange, class ad),
 * libacenc (EncodeUtils) and libkaixin (EncodeData). The build compiles this one file into all
 * three. Each native method that the project calls hands its arguments to a static method of a
 * Java stand-in class in stubs/java/standin and returns its result: all logic stays in Java.
 */
#include <jni.h>

/* Called from a native method, FindClass uses that method's class loader (the sandbox's). */
static jmethodID find(JNIEnv *env, const char *cls, const char *name, const char *sig, jclass *out)
{
    *out = (*env)->FindClass(env, cls);
    if (*out == NULL) return NULL;
    return (*env)->GetStaticMethodID(env, *out, name, sig);
}

#define CALL(kind, cls, name, sig, ...) \
    jclass c; jmethodID m = find(env, cls, name, sig, &c); \
    if (m == NULL) return 0; \
    return (*env)->CallStatic##kind##Method(env, c, m, __VA_ARGS__)

#define SDBUS "standin/SdBus"
#define PKG_AD(n) Java_com_cylalix_qd_pay_devices_impl_hardware_sdcard_ad_##n

/* ad.a() */
JNIEXPORT jint JNICALL PKG_AD(a__)(JNIEnv *env, jobject self)
{ jclass c; jmethodID m = find(env, SDBUS, "open", "()I", &c); if (m == NULL) return -1;
  return (*env)->CallStaticIntMethod(env, c, m); }

/* ad.b() */
JNIEXPORT jint JNICALL PKG_AD(b__)(JNIEnv *env, jobject self)
{ jclass c; jmethodID m = find(env, SDBUS, "free", "()I", &c); if (m == NULL) return -1;
  return (*env)->CallStaticIntMethod(env, c, m); }

/* ad.a(String) */
JNIEXPORT jint JNICALL PKG_AD(a__Ljava_lang_String_2)(JNIEnv *env, jobject self, jstring path)
{ CALL(Int, SDBUS, "check", "(Ljava/lang/String;)I", path); }

/* ad.ab() */
JNIEXPORT jint JNICALL PKG_AD(ab)(JNIEnv *env, jobject self)
{ jclass c; jmethodID m = find(env, SDBUS, "close", "()I", &c); if (m == NULL) return -1;
  return (*env)->CallStaticIntMethod(env, c, m); }

/* ad.a(int, byte[], short, byte[], short[]) */
JNIEXPORT jshort JNICALL PKG_AD(a__I_3BS_3B_3S)(JNIEnv *env, jobject self, jint card,
        jbyteArray in, jshort inLen, jbyteArray out, jshortArray outLen)
{ CALL(Short, SDBUS, "transmit", "(I[BS[B[S)S", card, in, inLen, out, outLen); }

/* ad.a(int, long) */
JNIEXPORT void JNICALL PKG_AD(a__IJ)(JNIEnv *env, jobject self, jint count, jlong time)
{ jclass c; jmethodID m = find(env, SDBUS, "setSleep", "(IJ)V", &c); if (m == NULL) return;
  (*env)->CallStaticVoidMethod(env, c, m, count, time); }

/* ad.a(boolean) */
JNIEXPORT jboolean JNICALL PKG_AD(a__Z)(JNIEnv *env, jobject self, jboolean flag)
{ CALL(Boolean, SDBUS, "setLog", "(Z)Z", flag); }

/* libacenc: EncodeUtils */
JNIEXPORT jbyteArray JNICALL Java_com_cylalix_qd_encode_EncodeUtils_encodeData(JNIEnv *env,
        jclass self, jbyteArray data, jint type, jlong length)
{ CALL(Object, "standin/AcEnc", "encode", "([BIJ)[B", data, type, length); }

JNIEXPORT jbyteArray JNICALL Java_com_cylalix_qd_encode_EncodeUtils_decodeData(JNIEnv *env,
        jclass self, jbyteArray data, jint type, jlong length)
{ CALL(Object, "standin/AcEnc", "decode", "([BIJ)[B", data, type, length); }

/* libkaixin: EncodeData */
JNIEXPORT void JNICALL Java_com_cylalix_qd_encode_EncodeData_init(JNIEnv *env, jclass self,
        jbyteArray key)
{ jclass c; jmethodID m = find(env, "standin/Kaixin", "init", "([B)V", &c); if (m == NULL) return;
  (*env)->CallStaticVoidMethod(env, c, m, key); }

JNIEXPORT jbyteArray JNICALL Java_com_cylalix_qd_encode_EncodeData_getSignData(JNIEnv *env,
        jclass self, jint index, jlong size, jlong offset)
{ CALL(Object, "standin/Kaixin", "sign", "(IJJ)[B", index, size, offset); }

JNIEXPORT jbyteArray JNICALL Java_com_cylalix_qd_encode_EncodeData_encodeData(JNIEnv *env,
        jclass self, jint index, jlong size, jlong offset, jbyteArray data)
{ CALL(Object, "standin/Kaixin", "encode", "(IJJ[B)[B", index, size, offset, data); }

JNIEXPORT jbyteArray JNICALL Java_com_cylalix_qd_encode_EncodeData_DecodeData(JNIEnv *env,
        jclass self, jint index, jlong size, jlong offset, jbyteArray data)
{ CALL(Object, "standin/Kaixin", "decode", "(IJJ[B)[B", index, size, offset, data); }
