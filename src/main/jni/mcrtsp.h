/*
 * MCRTSPClient: the native side of org.syrovan.live.LiveUtils.
 * Common declarations: handles, the cached JVM references and the callbacks into Java.
 */
#ifndef MCRTSP_H
#define MCRTSP_H

#include <jni.h>
#include <pthread.h>
#include <stdint.h>

#define MC_VERSION_API "MCRTSPClient API 1.0"
#define MC_VERSION_ABI "MCRTSPClient 1.0 (libavformat, libcurl, openh264, x264)"

/* what a handle may host: each part is freed by its own destroy function */
enum { MC_PART_RTSP, MC_PART_DECODER, MC_PART_CURL, MC_PART_LIBAV, MC_PART_X264, MC_PART_COUNT };

typedef struct mc_object {
	jobject thiz;                 /* global ref to the Java object the callbacks go to */
	pthread_mutex_t lock;         /* recursive: a callback may call back into the same handle */
	int refs;                     /* calls in progress, plus one while the handle is alive */
	int last_error;
	char last_message[256];
	void *part[MC_PART_COUNT];
	void (*destroy[MC_PART_COUNT])(void *);
} mc_object;

/* the method ids of LiveUtils' callbacks, cached by nativeInit */
typedef struct mc_java {
	JavaVM *vm;
	jclass live_utils;
	jmethodID register_video, register_audio, receive_video, receive_audio, signal_error;
	jmethodID http_header, http_status, http_content_type, http_content_length, http_content;
	jmethodID live_signal_error;  /* static */
} mc_java;

extern mc_java mc_jvm;
extern int mc_debug_level;

void mc_log(int level, const char *fmt, ...);

/* handles: a new object, a counted reference to a live one (NULL when deleted), its release */
mc_object *mc_object_new(JNIEnv *env, jobject thiz);
mc_object *mc_acquire(jlong handle);
void mc_release(mc_object *obj);
void mc_set_error(mc_object *obj, int code, const char *message);

/* the JNIEnv of the calling thread, attached as a daemon when it is a native thread */
JNIEnv *mc_env(void);
/* after each call into Java: print and clear what it threw; returns 1 when it threw */
int mc_check(JNIEnv *env);
/* the error to the object (objectSignalError) and to LiveUtils (liveSignalError) */
void mc_signal_error(JNIEnv *env, mc_object *obj, const char *message, int code);

#endif
