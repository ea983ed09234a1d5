/*
 * Stand-in for the native audio-delay calibration behind DelayCalActivity (a device-bound part:
 * it plays the calibration audio and listens for it through the device's speaker and
 * microphone, which are not rebuilt here). create keeps the audio file's path and checks it,
 * testDelay starts a run on that file and stopCal ends it; each says what it did on stderr. The
 * result would come as the broadcast "message_broadcastreceiver_action_delay_cal", which this
 * stand-in never sends.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <sys/stat.h>

static char audio_path[4096];
static int running;

static long file_size(const char *path) {
    struct stat st;
    return stat(path, &st) == 0 && S_ISREG(st.st_mode) ? (long) st.st_size : -1;
}

JNIEXPORT void JNICALL Java_com_elvitro_unity_DelayCalActivity_create(JNIEnv *env, jobject self, jstring midi) {
    const char *path = (*env)->GetStringUTFChars(env, midi, NULL);
    strncpy(audio_path, path, sizeof(audio_path) - 1);
    (*env)->ReleaseStringUTFChars(env, midi, path);
    long size = file_size(audio_path);
    if (size < 0) {
        fprintf(stderr, "delaycal: create %s (not there yet)\n", audio_path);
    } else {
        fprintf(stderr, "delaycal: create %s (%ld bytes)\n", audio_path, size);
    }
}

JNIEXPORT void JNICALL Java_com_elvitro_unity_DelayCalActivity_testDelay(JNIEnv *env, jobject self) {
    long size = file_size(audio_path);
    if (size <= 0) {
        jclass error = (*env)->FindClass(env, "java/lang/IllegalStateException");
        (*env)->ThrowNew(env, error, "delaycal: no calibration audio");
        return;
    }
    running = 1;
    fprintf(stderr, "delaycal: testDelay on %s (%ld bytes)\n", audio_path, size);
}

JNIEXPORT void JNICALL Java_com_elvitro_unity_DelayCalActivity_stopCal(JNIEnv *env, jobject self) {
    fprintf(stderr, "delaycal: stopCal%s\n", running ? " (run ended)" : "");
    running = 0;
}
