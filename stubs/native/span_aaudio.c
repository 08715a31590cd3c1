/*
 * Stand-in for the native AAudio player (libspan_aaudio) that NativeAAudio loads. These
 * machines have no audio device: the PCM written goes, in order, to the file named by the
 * environment variable SPAN_AAUDIO_OUT when it is set, and is counted.
 */
#include <jni.h>
#include <stdio.h>
#include <stdint.h>
#include <stdlib.h>

typedef struct {
    int rate, channels, format, stopped, xruns;
    long long frames;
} Player;

JNIEXPORT jlong JNICALL Java_com_pelmerex_tablet_NativeAAudio_nativeCreate(JNIEnv *env, jobject self) {
    Player *p = calloc(1, sizeof(Player));
    p->stopped = 1;
    return (jlong)(intptr_t)p;
}

JNIEXPORT void JNICALL Java_com_pelmerex_tablet_NativeAAudio_nativeDestroy(JNIEnv *env, jobject self, jlong handle) {
    free((Player *)(intptr_t)handle);
}

JNIEXPORT void JNICALL Java_com_pelmerex_tablet_NativeAAudio_nativeWrite(JNIEnv *env, jobject self, jlong handle,
        jbyteArray pcm, jint offset, jint length, jint sampleRate, jint channels, jint format) {
    Player *p = (Player *)(intptr_t)handle;
    const char *path = getenv("SPAN_AAUDIO_OUT");
    if (path) {
        jbyte *bytes = (*env)->GetByteArrayElements(env, pcm, NULL);
        FILE *f = fopen(path, "ab");
        if (f) {
            fwrite(bytes + offset, 1, (size_t)length, f);
            fclose(f);
        }
        (*env)->ReleaseByteArrayElements(env, pcm, bytes, JNI_ABORT);
    }
    p->rate = sampleRate;
    p->channels = channels;
    p->format = format;
    p->stopped = 0;
    p->frames += length / (channels * (format == 2 ? 4 : 2));
}

JNIEXPORT void JNICALL Java_com_pelmerex_tablet_NativeAAudio_nativeStop(JNIEnv *env, jobject self, jlong handle) {
    ((Player *)(intptr_t)handle)->stopped = 1;
}

JNIEXPORT jint JNICALL Java_com_pelmerex_tablet_NativeAAudio_nativeGetXRunCount(JNIEnv *env, jobject self, jlong handle) {
    return ((Player *)(intptr_t)handle)->xruns;
}

JNIEXPORT jstring JNICALL Java_com_pelmerex_tablet_NativeAAudio_nativeStats(JNIEnv *env, jobject self, jlong handle) {
    Player *p = (Player *)(intptr_t)handle;
    char line[160];
    snprintf(line, sizeof line, "rate=%d channels=%d format=%d frames=%lld xruns=%d %s",
             p->rate, p->channels, p->format, p->frames, p->xruns, p->stopped ? "stopped" : "playing");
    return (*env)->NewStringUTF(env, line);
}
