/*
 * MCRTSPClient curl: one HTTP transfer per handle (LiveUtilsCurl), on libcurl.
 * Each response gives objectHttpStatus, objectHttpHeader per line, then objectHttpContentType and
 * objectHttpContentLength; then objectHttpContent per body chunk. startCurl blocks until the transfer ends;
 * stopCurl (any thread) ends it at once.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <curl/curl.h>

#include "mcrtsp.h"

typedef struct mc_curl {
	char *url;
	char *command;
	char *params;
	long timeout;                 /* ms: connect timeout and low-speed limit, never a total one */
	int verbose;
	CURL *easy;
	CURLM *multi;
	JNIEnv *env;                  /* of the thread in startCurl, where the callbacks run */
	volatile int stop;
	char content_type[1024];
	int content_length;
	char error[CURL_ERROR_SIZE];
} mc_curl;

static pthread_once_t global_once = PTHREAD_ONCE_INIT;

static void global_init(void) {
	curl_global_init(CURL_GLOBAL_DEFAULT);
}

static char *copy_string(JNIEnv *env, jstring string) {
	const char *chars;
	char *copy;
	if (string == NULL) {
		return strdup("");
	}
	chars = (*env)->GetStringUTFChars(env, string, NULL);
	copy = strdup(chars != NULL ? chars : "");
	if (chars != NULL) {
		(*env)->ReleaseStringUTFChars(env, string, chars);
	}
	return copy;
}

static void curl_destroy(void *part) {
	mc_curl *c = part;
	if (c->multi != NULL && c->easy != NULL) {
		curl_multi_remove_handle(c->multi, c->easy);
	}
	if (c->easy != NULL) {
		curl_easy_cleanup(c->easy);
	}
	if (c->multi != NULL) {
		curl_multi_cleanup(c->multi);
	}
	free(c->url);
	free(c->command);
	free(c->params);
	free(c);
}

static void call_string(JNIEnv *env, mc_object *obj, jmethodID method, const char *value) {
	jstring jvalue = (*env)->NewStringUTF(env, value);
	if (jvalue == NULL) {
		mc_check(env);
		return;
	}
	(*env)->CallVoidMethod(env, obj->thiz, method, jvalue);
	mc_check(env);
	(*env)->DeleteLocalRef(env, jvalue);
}

static size_t header_callback(char *data, size_t size, size_t count, void *user) {
	mc_object *obj = user;
	mc_curl *c = obj->part[MC_PART_CURL];
	JNIEnv *env = c->env;
	size_t length = size * count;
	char line[1024];
	char *value;
	size_t n = length < sizeof(line) - 1 ? length : sizeof(line) - 1;

	if (c->stop) {
		return 0;
	}
	memcpy(line, data, n);
	while (n > 0 && (line[n - 1] == '\r' || line[n - 1] == '\n')) {
		n--;
	}
	line[n] = '\0';
	if (strncmp(line, "HTTP/", 5) == 0) {
		/* a new response (redirect, auth retry): its own headers follow */
		c->content_type[0] = '\0';
		c->content_length = -1;
		call_string(env, obj, mc_jvm.http_status, line);
	} else if (n > 0) {
		if (strncasecmp(line, "Content-Type:", 13) == 0) {
			for (value = line + 13; *value == ' ' || *value == '\t'; value++) {
			}
			snprintf(c->content_type, sizeof(c->content_type), "%s", value);
		} else if (strncasecmp(line, "Content-Length:", 15) == 0) {
			c->content_length = atoi(line + 15);
		}
		call_string(env, obj, mc_jvm.http_header, line);
	} else {
		/* end of the headers: the type and the length come before any content */
		call_string(env, obj, mc_jvm.http_content_type, c->content_type);
		(*env)->CallVoidMethod(env, obj->thiz, mc_jvm.http_content_length, (jint) c->content_length);
		mc_check(env);
	}
	return length;
}

static size_t write_callback(char *data, size_t size, size_t count, void *user) {
	mc_object *obj = user;
	mc_curl *c = obj->part[MC_PART_CURL];
	JNIEnv *env = c->env;
	size_t length = size * count;
	jbyteArray chunk;

	if (c->stop) {
		return 0;
	}
	chunk = (*env)->NewByteArray(env, (jsize) length);
	if (chunk == NULL) {
		mc_check(env);
		return 0;
	}
	(*env)->SetByteArrayRegion(env, chunk, 0, (jsize) length, (const jbyte *) data);
	(*env)->CallVoidMethod(env, obj->thiz, mc_jvm.http_content, chunk);
	mc_check(env);
	(*env)->DeleteLocalRef(env, chunk);
	return c->stop ? 0 : length;
}

JNIEXPORT jlong JNICALL Java_org_syrovan_live_LiveUtils_createCurlObject(JNIEnv *env, jobject thiz, jstring url, jstring command,
		jstring params, jint timeout, jint enableVerbose, jint enableTraceBuffer) {
	mc_object *obj;
	mc_curl *c = calloc(1, sizeof(mc_curl));
	if (c == NULL) {
		return 0;
	}
	c->url = copy_string(env, url);
	c->command = copy_string(env, command);
	c->params = copy_string(env, params);
	c->timeout = timeout;
	c->verbose = enableVerbose;
	c->content_length = -1;
	obj = mc_object_new(env, thiz);
	if (obj == NULL) {
		curl_destroy(c);
		return 0;
	}
	obj->part[MC_PART_CURL] = c;
	obj->destroy[MC_PART_CURL] = curl_destroy;
	return (jlong) (intptr_t) obj;
}

JNIEXPORT jint JNICALL Java_org_syrovan_live_LiveUtils_openCurl(JNIEnv *env, jobject thiz, jlong handle) {
	int result = 0;
	mc_curl *c;
	mc_object *obj = mc_acquire(handle);
	if (obj == NULL) {
		return -1;
	}
	pthread_once(&global_once, global_init);
	pthread_mutex_lock(&obj->lock);
	c = obj->part[MC_PART_CURL];
	if (c == NULL || c->easy != NULL) {
		result = -1;
	} else {
		c->easy = curl_easy_init();
		c->multi = curl_multi_init();
		if (c->easy == NULL || c->multi == NULL) {
			mc_set_error(obj, -1, "curl_easy_init failed");
			result = -1;
		} else {
			curl_easy_setopt(c->easy, CURLOPT_URL, c->url);
			if (c->command[0] != '\0' && strcmp(c->command, "GET") != 0) {
				curl_easy_setopt(c->easy, CURLOPT_CUSTOMREQUEST, c->command);
			}
			if (c->params[0] != '\0') {
				curl_easy_setopt(c->easy, CURLOPT_POSTFIELDS, c->params);
			}
			curl_easy_setopt(c->easy, CURLOPT_FOLLOWLOCATION, 1L);
			curl_easy_setopt(c->easy, CURLOPT_NOSIGNAL, 1L);
			curl_easy_setopt(c->easy, CURLOPT_CONNECTTIMEOUT_MS, c->timeout);
			curl_easy_setopt(c->easy, CURLOPT_LOW_SPEED_LIMIT, 1L);
			curl_easy_setopt(c->easy, CURLOPT_LOW_SPEED_TIME, (c->timeout + 999) / 1000);
			curl_easy_setopt(c->easy, CURLOPT_HEADERFUNCTION, header_callback);
			curl_easy_setopt(c->easy, CURLOPT_HEADERDATA, obj);
			curl_easy_setopt(c->easy, CURLOPT_WRITEFUNCTION, write_callback);
			curl_easy_setopt(c->easy, CURLOPT_WRITEDATA, obj);
			curl_easy_setopt(c->easy, CURLOPT_ERRORBUFFER, c->error);
			curl_easy_setopt(c->easy, CURLOPT_VERBOSE, (long) (c->verbose != 0));
			curl_multi_add_handle(c->multi, c->easy);
		}
	}
	pthread_mutex_unlock(&obj->lock);
	mc_release(obj);
	return result;
}

JNIEXPORT jint JNICALL Java_org_syrovan_live_LiveUtils_startCurl(JNIEnv *env, jobject thiz, jlong handle) {
	int running = 1, left;
	CURLMcode mcode = CURLM_OK;
	CURLcode code = CURLE_OK;
	CURLMsg *msg;
	mc_curl *c;
	mc_object *obj = mc_acquire(handle);
	if (obj == NULL) {
		return -1;
	}
	c = obj->part[MC_PART_CURL];
	if (c == NULL || c->multi == NULL) {
		mc_release(obj);
		return -1;
	}
	c->env = env;
	while (running && !c->stop && mcode == CURLM_OK) {
		mcode = curl_multi_perform(c->multi, &running);
		if (running && !c->stop && mcode == CURLM_OK) {
			mcode = curl_multi_poll(c->multi, NULL, 0, 1000, NULL);
		}
	}
	while ((msg = curl_multi_info_read(c->multi, &left)) != NULL) {
		if (msg->msg == CURLMSG_DONE) {
			code = msg->data.result;
		}
	}
	if (mcode != CURLM_OK) {
		mc_set_error(obj, -1, curl_multi_strerror(mcode));
	} else if (code != CURLE_OK && !c->stop) {
		mc_set_error(obj, -(int) code, c->error[0] != '\0' ? c->error : curl_easy_strerror(code));
	}
	mc_log(1, "curl %s ends: %d", c->url, (int) code);
	mc_release(obj);
	return mcode != CURLM_OK ? -1 : -(int) code;
}

/* ends a transfer running in startCurl on another thread */
JNIEXPORT jint JNICALL Java_org_syrovan_live_LiveUtils_stopCurl(JNIEnv *env, jobject thiz, jlong handle) {
	mc_curl *c;
	mc_object *obj = mc_acquire(handle);
	if (obj == NULL) {
		return -1;
	}
	pthread_mutex_lock(&obj->lock);
	c = obj->part[MC_PART_CURL];
	if (c != NULL) {
		c->stop = 1;
		if (c->multi != NULL) {
			curl_multi_wakeup(c->multi);
		}
	}
	pthread_mutex_unlock(&obj->lock);
	mc_release(obj);
	return 0;
}

/* stops the transfer; libcurl is cleaned up when the handle is deleted and no call is left on it */
JNIEXPORT jint JNICALL Java_org_syrovan_live_LiveUtils_closeCurl(JNIEnv *env, jobject thiz, jlong handle) {
	return Java_org_syrovan_live_LiveUtils_stopCurl(env, thiz, handle);
}
