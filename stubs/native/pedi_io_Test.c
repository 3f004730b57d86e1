/* Stand-in for the native library pedi_io_Test (JNI code of pedi.io.Test, not in the tree):
   print() greets from C, iterate(values) returns a new array holding each value doubled. */
#include <jni.h>
#include <stdio.h>

JNIEXPORT void JNICALL Java_pedi_io_Test_print(JNIEnv *env, jobject obj)
{
  printf("Hello from C!\n");
  fflush(stdout);
}

JNIEXPORT jdoubleArray JNICALL Java_pedi_io_Test_iterate(JNIEnv *env, jobject obj, jdoubleArray values)
{
  jsize n = (*env)->GetArrayLength(env, values);
  jdouble *in = (*env)->GetDoubleArrayElements(env, values, NULL);
  jdoubleArray result = (*env)->NewDoubleArray(env, n);
  jdouble *out = (*env)->GetDoubleArrayElements(env, result, NULL);
  for (jsize i = 0; i < n; i++)
    out[i] = 2 * in[i];
  (*env)->ReleaseDoubleArrayElements(env, values, in, JNI_ABORT);
  (*env)->ReleaseDoubleArrayElements(env, result, out, 0);
  return result;
}
