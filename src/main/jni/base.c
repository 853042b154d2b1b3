/*
 * MCRTSPClient base: nativeInit, versions, debug level, handles and the callbacks into Java.
 */
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <libavutil/log.h>

#include "mcrtsp.h"

#define MAX_OBJECTS 1024

mc_java mc_jvm;
int mc_debug_level = 0;

static pthread_mutex_t table_lock = PTHREAD_MUTEX_INITIALIZER;
static mc_object *table[MAX_OBJECTS];
static pthread_key_t detach_key;
static pthread_once_t detach_once = PTHREAD_ONCE_INIT;

void mc_log(int level, const char *fmt, ...) {
	va_list args;
	if (level > mc_debug_level) {
		return;
	}
	va_start(args, fmt);
	fprintf(stderr, "MCRTSPClient: ");
	vfprintf(stderr, fmt, args);
	fprintf(stderr, "\n");
	va_end(args);
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
	mc_jvm.vm = vm;
	return JNI_VERSION_1_6;
}

static void detach_thread(void *env) {
	(*mc_jvm.vm)->DetachCurrentThread(mc_jvm.vm);
}

static void make_detach_key(void) {
	pthread_key_create(&detach_key, detach_thread);
}

JNIEnv *mc_env(void) {
	JNIEnv *env = NULL;
	if ((*mc_jvm.vm)->GetEnv(mc_jvm.vm, (void **) &env, JNI_VERSION_1_6) == JNI_EDETACHED) {
		if ((*mc_jvm.vm)->AttachCurrentThreadAsDaemon(mc_jvm.vm, (void **) &env, NULL) != JNI_OK) {
			return NULL;
		}
		pthread_once(&detach_once, make_detach_key);
		pthread_setspecific(detach_key, env);
	}
	return env;
}

int mc_check(JNIEnv *env) {
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
		return 1;
	}
	return 0;
}

mc_object *mc_object_new(JNIEnv *env, jobject thiz) {
	int i;
	pthread_mutexattr_t attr;
	mc_object *obj = calloc(1, sizeof(mc_object));
	if (obj == NULL) {
		return NULL;
	}
	pthread_mutexattr_init(&attr);
	pthread_mutexattr_settype(&attr, PTHREAD_MUTEX_RECURSIVE);
	pthread_mutex_init(&obj->lock, &attr);
	pthread_mutexattr_destroy(&attr);
	obj->thiz = (*env)->NewGlobalRef(env, thiz);
	obj->refs = 1;
	pthread_mutex_lock(&table_lock);
	for (i = 0; i < MAX_OBJECTS && table[i] != NULL; i++) {
	}
	if (i < MAX_OBJECTS) {
		table[i] = obj;
	}
	pthread_mutex_unlock(&table_lock);
	if (i == MAX_OBJECTS) {
		(*env)->DeleteGlobalRef(env, obj->thiz);
		free(obj);
		return NULL;
	}
	return obj;
}

mc_object *mc_acquire(jlong handle) {
	int i;
	mc_object *found = NULL;
	if (handle == 0) {
		return NULL;
	}
	pthread_mutex_lock(&table_lock);
	for (i = 0; i < MAX_OBJECTS; i++) {
		if (table[i] != NULL && (jlong) (intptr_t) table[i] == handle) {
			found = table[i];
			found->refs++;
			break;
		}
	}
	pthread_mutex_unlock(&table_lock);
	return found;
}

void mc_release(mc_object *obj) {
	int i, last;
	JNIEnv *env;
	pthread_mutex_lock(&table_lock);
	last = (--obj->refs == 0);
	pthread_mutex_unlock(&table_lock);
	if (!last) {
		return;
	}
	for (i = 0; i < MC_PART_COUNT; i++) {
		if (obj->part[i] != NULL && obj->destroy[i] != NULL) {
			obj->destroy[i](obj->part[i]);
		}
	}
	env = mc_env();
	if (env != NULL) {
		(*env)->DeleteGlobalRef(env, obj->thiz);
	}
	pthread_mutex_destroy(&obj->lock);
	free(obj);
}

void mc_set_error(mc_object *obj, int code, const char *message) {
	obj->last_error = code;
	snprintf(obj->last_message, sizeof(obj->last_message), "%s", message);
}

void mc_signal_error(JNIEnv *env, mc_object *obj, const char *message, int code) {
	jstring jmessage = (*env)->NewStringUTF(env, message);
	mc_log(1, "error %d: %s", code, message);
	if (obj != NULL) {
		mc_set_error(obj, code, message);
		(*env)->CallVoidMethod(env, obj->thiz, mc_jvm.signal_error, jmessage, code);
		mc_check(env);
	}
	(*env)->CallStaticVoidMethod(env, mc_jvm.live_utils, mc_jvm.live_signal_error, jmessage, code);
	mc_check(env);
	(*env)->DeleteLocalRef(env, jmessage);
}

JNIEXPORT void JNICALL Java_org_syrovan_live_LiveUtils_nativeInit(JNIEnv *env, jobject thiz) {
	jclass cls = (*env)->FindClass(env, "org/syrovan/live/LiveUtils");
	if (cls == NULL) {
		mc_check(env);
		return;
	}
	(*env)->GetJavaVM(env, &mc_jvm.vm);
	mc_jvm.live_utils = (*env)->NewGlobalRef(env, cls);
	mc_jvm.register_video = (*env)->GetMethodID(env, cls, "objectRegisterVideo", "(Ljava/lang/String;IIIIILjava/lang/String;)V");
	mc_jvm.register_audio = (*env)->GetMethodID(env, cls, "objectRegisterAudio", "(Ljava/lang/String;IIILjava/lang/String;)V");
	mc_jvm.receive_video = (*env)->GetMethodID(env, cls, "objectReceiveVideo", "([BJJJJ)I");
	mc_jvm.receive_audio = (*env)->GetMethodID(env, cls, "objectReceiveAudio", "([BJJJJ)I");
	mc_jvm.signal_error = (*env)->GetMethodID(env, cls, "objectSignalError", "(Ljava/lang/String;I)V");
	mc_jvm.http_header = (*env)->GetMethodID(env, cls, "objectHttpHeader", "(Ljava/lang/String;)V");
	mc_jvm.http_status = (*env)->GetMethodID(env, cls, "objectHttpStatus", "(Ljava/lang/String;)V");
	mc_jvm.http_content_type = (*env)->GetMethodID(env, cls, "objectHttpContentType", "(Ljava/lang/String;)V");
	mc_jvm.http_content_length = (*env)->GetMethodID(env, cls, "objectHttpContentLength", "(I)V");
	mc_jvm.http_content = (*env)->GetMethodID(env, cls, "objectHttpContent", "([B)V");
	mc_jvm.live_signal_error = (*env)->GetStaticMethodID(env, cls, "liveSignalError", "(Ljava/lang/String;I)V");
	mc_check(env);
	(*env)->DeleteLocalRef(env, cls);
}

JNIEXPORT jstring JNICALL Java_org_syrovan_live_LiveUtils_getVersionAbi(JNIEnv *env, jobject thiz) {
	return (*env)->NewStringUTF(env, MC_VERSION_ABI);
}

JNIEXPORT jstring JNICALL Java_org_syrovan_live_LiveUtils_getVersionApi(JNIEnv *env, jobject thiz) {
	return (*env)->NewStringUTF(env, MC_VERSION_API);
}

JNIEXPORT void JNICALL Java_org_syrovan_live_LiveUtils_setDebugTrace(JNIEnv *env, jobject thiz, jint level, jint library) {
	mc_debug_level = level;
	av_log_set_level(level > 0 ? AV_LOG_INFO : AV_LOG_ERROR);
}

JNIEXPORT jlong JNICALL Java_org_syrovan_live_LiveUtils_createBaseObject(JNIEnv *env, jobject thiz) {
	return (jlong) (intptr_t) mc_object_new(env, thiz);
}

JNIEXPORT jint JNICALL Java_org_syrovan_live_LiveUtils_deleteObject(JNIEnv *env, jobject thiz, jlong handle) {
	int i;
	mc_object *obj = NULL;
	pthread_mutex_lock(&table_lock);
	for (i = 0; i < MAX_OBJECTS; i++) {
		if (table[i] != NULL && (jlong) (intptr_t) table[i] == handle) {
			obj = table[i];
			table[i] = NULL;
			break;
		}
	}
	pthread_mutex_unlock(&table_lock);
	if (obj == NULL) {
		return -1;
	}
	mc_release(obj);
	return 0;
}

JNIEXPORT jint JNICALL Java_org_syrovan_live_LiveUtils_getLastError(JNIEnv *env, jobject thiz, jlong handle) {
	int code;
	mc_object *obj = mc_acquire(handle);
	if (obj == NULL) {
		return -1;
	}
	code = obj->last_error;
	mc_release(obj);
	return code;
}

JNIEXPORT jstring JNICALL Java_org_syrovan_live_LiveUtils_getLastErrorMessage(JNIEnv *env, jobject thiz, jlong handle) {
	jstring message;
	mc_object *obj = mc_acquire(handle);
	if (obj == NULL) {
		return (*env)->NewStringUTF(env, "");
	}
	message = (*env)->NewStringUTF(env, obj->last_message);
	mc_release(obj);
	return message;
}
