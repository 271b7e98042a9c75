/*
 * Stand-in for the native engine library "kv": CBytes' natives (plain memory access), and the
 * loading of the Java stand-in kv.Engine that the generated forwarders (gen.awk) call.
 */
#include <jni.h>
#include <stdint.h>
#include <string.h>

jclass kvEngine;

jint JNI_OnLoad(JavaVM *vm, void *reserved) {
  JNIEnv *env;
  if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_8) != JNI_OK)
    return JNI_ERR;
  jclass c = (*env)->FindClass(env, "kv/Engine");
  if (c == NULL)
    return JNI_ERR;
  kvEngine = (*env)->NewGlobalRef(env, c);
  return JNI_VERSION_1_8;
}

/* Method ids are looked up once; a race only repeats the same lookup. */
jmethodID kvMethod(JNIEnv *env, jmethodID *m, const char *name, const char *sig) {
  if (*m == NULL)
    *m = (*env)->GetStaticMethodID(env, kvEngine, name, sig);
  return *m;
}

JNIEXPORT jint JNICALL Java_kv_CBytes_io(JNIEnv *env, jclass c, jlong addr, jbyteArray b, jint off, jint len, jboolean set) {
  if (set)
    (*env)->GetByteArrayRegion(env, b, off, len, (jbyte *) (intptr_t) addr);
  else
    (*env)->SetByteArrayRegion(env, b, off, len, (const jbyte *) (intptr_t) addr);
  return len;
}

#define GET(T, N) JNIEXPORT T JNICALL Java_kv_CBytes_get##N(JNIEnv *env, jclass c, jlong addr) { \
    T v; memcpy(&v, (void *) (intptr_t) addr, sizeof v); return v; }
#define PUT(T, N) JNIEXPORT jlong JNICALL Java_kv_CBytes_put##N(JNIEnv *env, jclass c, jlong addr, T v) { \
    memcpy((void *) (intptr_t) addr, &v, sizeof v); return addr + sizeof v; }
GET(jbyte, Byte) GET(jshort, Short) GET(jint, Int) GET(jlong, Long) GET(jfloat, Float) GET(jdouble, Double)
PUT(jbyte, Byte) PUT(jshort, Short) PUT(jint, Int) PUT(jlong, Long) PUT(jfloat, Float) PUT(jdouble, Double)
