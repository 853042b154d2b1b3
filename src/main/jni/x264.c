/*
 * MCRTSPClient x264: the H.264 encoder of the MJPEG recording, on the base handle (libx264, libswscale for RGBA to I420).
 * The arguments:
 * x264EncInit(width, height, frame rate, bit rate, begin time in ms, handle), x264Encode(RGBA bytes, width, height, time in ms, handle).
 * The pictures are timed by the frame rate, one after the other, not by their time in ms.
 */
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <sys/time.h>
#include <x264.h>
#include <libswscale/swscale.h>

#include "mcrtsp.h"

typedef struct mc_x264 {
	x264_t *encoder;
	x264_picture_t picture;
	struct SwsContext *sws;
	int width;
	int height;
	jlong begin_ms;
	int frames;
} mc_x264;

static void x264_destroy(void *part) {
	mc_x264 *enc = part;
	if (enc->encoder != NULL) {
		x264_encoder_close(enc->encoder);
	}
	x264_picture_clean(&enc->picture);
	sws_freeContext(enc->sws);
	free(enc);
}

static jlong now_ms(void) {
	struct timeval tv;
	gettimeofday(&tv, NULL);
	return (jlong) tv.tv_sec * 1000 + tv.tv_usec / 1000;
}

/* the encoded NAL units (Annex-B, one after the other in x264's buffer) as a Java array, empty when none */
static jbyteArray nal_array(JNIEnv *env, x264_nal_t *nals, int size) {
	jbyteArray array = (*env)->NewByteArray(env, size > 0 ? size : 0);
	if (array != NULL && size > 0) {
		(*env)->SetByteArrayRegion(env, array, 0, size, (const jbyte *) nals[0].p_payload);
	}
	return array;
}

JNIEXPORT jint JNICALL Java_org_syrovan_live_LiveUtils_x264EncInit(JNIEnv *env, jobject thiz, jint width, jint height,
		jint frameRate, jint bitRate, jlong beginMs, jlong handle) {
	x264_param_t param;
	mc_x264 *enc;
	mc_object *obj = mc_acquire(handle);
	if (obj == NULL) {
		return -1;
	}
	if (x264_param_default_preset(&param, "ultrafast", "zerolatency") < 0) {
		mc_release(obj);
		return -1;
	}
	param.i_log_level = mc_debug_level > 0 ? X264_LOG_INFO : X264_LOG_WARNING;
	param.i_width = width;
	param.i_height = height;
	param.i_csp = X264_CSP_I420;
	param.i_fps_num = frameRate > 0 ? frameRate : 1;
	param.i_fps_den = 1;
	/* one tick a picture: the SPS gives each picture one period of the recording frame rate (the .mp4 muxer reads it there) */
	param.i_timebase_num = 1;
	param.i_timebase_den = param.i_fps_num;
	param.b_vfr_input = 0;
	param.rc.i_rc_method = X264_RC_ABR;
	param.rc.i_bitrate = bitRate / 1000 > 0 ? bitRate / 1000 : 1;
	param.b_repeat_headers = 1;
	param.b_annexb = 1;
	enc = calloc(1, sizeof(mc_x264));
	enc->width = width;
	enc->height = height;
	enc->begin_ms = beginMs;
	enc->encoder = x264_encoder_open(&param);
	enc->sws = sws_getContext(width, height, AV_PIX_FMT_RGBA, width, height, AV_PIX_FMT_YUV420P, SWS_BILINEAR, NULL, NULL, NULL);
	if (enc->encoder == NULL || enc->sws == NULL || x264_picture_alloc(&enc->picture, X264_CSP_I420, width, height) < 0) {
		mc_log(1, "x264EncInit failed for %dx%d", width, height);
		x264_destroy(enc);
		mc_release(obj);
		return -1;
	}
	pthread_mutex_lock(&obj->lock);
	if (obj->part[MC_PART_X264] != NULL) {
		x264_destroy(obj->part[MC_PART_X264]);
	}
	obj->part[MC_PART_X264] = enc;
	obj->destroy[MC_PART_X264] = x264_destroy;
	pthread_mutex_unlock(&obj->lock);
	mc_log(1, "x264EncInit %dx%d %d fps %d kbit/s", width, height, param.i_fps_num, param.rc.i_bitrate);
	mc_release(obj);
	return 0;
}

JNIEXPORT jbyteArray JNICALL Java_org_syrovan_live_LiveUtils_x264Encode(JNIEnv *env, jobject thiz, jbyteArray image,
		jint width, jint height, jlong millis, jlong handle) {
	x264_nal_t *nals = NULL;
	x264_picture_t out;
	int count, size = 0;
	mc_x264 *enc;
	mc_object *obj = mc_acquire(handle);
	if (obj == NULL) {
		return (*env)->NewByteArray(env, 0);
	}
	pthread_mutex_lock(&obj->lock);
	enc = obj->part[MC_PART_X264];
	if (enc != NULL && (*env)->GetArrayLength(env, image) >= enc->width * enc->height * 4) {
		jbyte *pixels = (*env)->GetByteArrayElements(env, image, NULL);
		const uint8_t *src[1] = { (const uint8_t *) pixels };
		int src_stride[1] = { enc->width * 4 };
		sws_scale(enc->sws, src, src_stride, 0, enc->height, enc->picture.img.plane, enc->picture.img.i_stride);
		(*env)->ReleaseByteArrayElements(env, image, pixels, JNI_ABORT);
		enc->picture.i_pts = enc->frames;
		size = x264_encoder_encode(enc->encoder, &nals, &count, &enc->picture, &out);
		enc->frames++;
	}
	pthread_mutex_unlock(&obj->lock);
	mc_release(obj);
	return nal_array(env, nals, size);
}

JNIEXPORT jbyteArray JNICALL Java_org_syrovan_live_LiveUtils_x264EncodeFinish(JNIEnv *env, jobject thiz, jlong handle) {
	x264_nal_t *nals = NULL;
	x264_picture_t out;
	int count, size = 0;
	mc_x264 *enc;
	mc_object *obj = mc_acquire(handle);
	if (obj == NULL) {
		return (*env)->NewByteArray(env, 0);
	}
	pthread_mutex_lock(&obj->lock);
	enc = obj->part[MC_PART_X264];
	if (enc != NULL && x264_encoder_delayed_frames(enc->encoder) > 0) {
		size = x264_encoder_encode(enc->encoder, &nals, &count, NULL, &out);
	}
	pthread_mutex_unlock(&obj->lock);
	mc_release(obj);
	return nal_array(env, nals, size);
}

JNIEXPORT jint JNICALL Java_org_syrovan_live_LiveUtils_x264GetRecordFrameRate(JNIEnv *env, jobject thiz, jlong handle) {
	jlong elapsed;
	int rate = 0;
	mc_x264 *enc;
	mc_object *obj = mc_acquire(handle);
	if (obj == NULL) {
		return -1;
	}
	pthread_mutex_lock(&obj->lock);
	enc = obj->part[MC_PART_X264];
	if (enc != NULL) {
		elapsed = now_ms() - enc->begin_ms;
		rate = elapsed > 0 ? (int) (enc->frames * 1000LL / elapsed) : 0;
	}
	pthread_mutex_unlock(&obj->lock);
	mc_release(obj);
	return rate;
}

JNIEXPORT jint JNICALL Java_org_syrovan_live_LiveUtils_x264EncClose(JNIEnv *env, jobject thiz, jlong handle) {
	mc_object *obj = mc_acquire(handle);
	if (obj == NULL) {
		return -1;
	}
	pthread_mutex_lock(&obj->lock);
	if (obj->part[MC_PART_X264] != NULL) {
		x264_destroy(obj->part[MC_PART_X264]);
		obj->part[MC_PART_X264] = NULL;
	}
	pthread_mutex_unlock(&obj->lock);
	mc_release(obj);
	return 0;
}
