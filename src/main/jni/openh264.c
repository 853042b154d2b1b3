/*
 * MCRTSPClient H.264 decoding on libopenh264, the decoder living on the RTSP handle (MC_PART_DECODER):
 * openH264DecInit, openH264Decode (NV21), openH264DecodeToRgb (the pixels of an ARGB_8888 bitmap as a device
 * lays them out: bytes R, G, B, A), openH264DecClose.
 */
#include <stdlib.h>
#include <string.h>
#include <libswscale/swscale.h>
#include <wels/codec_api.h>

#include "mcrtsp.h"

typedef struct h264_decoder {
	ISVCDecoder *decoder;
	struct SwsContext *sws;
} h264_decoder;

static void decoder_destroy(void *part) {
	h264_decoder *d = part;
	(*d->decoder)->Uninitialize(d->decoder);
	WelsDestroyDecoder(d->decoder);
	sws_freeContext(d->sws);
	free(d);
}

JNIEXPORT jint JNICALL Java_org_syrovan_live_LiveUtils_openH264DecInit(JNIEnv *env, jobject thiz, jlong handle) {
	SDecodingParam param;
	h264_decoder *d;
	mc_object *obj = mc_acquire(handle);
	if (obj == NULL) {
		return -1;
	}
	pthread_mutex_lock(&obj->lock);
	if (obj->part[MC_PART_DECODER] == NULL) {
		d = calloc(1, sizeof(h264_decoder));
		memset(&param, 0, sizeof(param));
		param.sVideoProperty.eVideoBsType = VIDEO_BITSTREAM_AVC;
		if (WelsCreateDecoder(&d->decoder) != 0 || (*d->decoder)->Initialize(d->decoder, &param) != 0) {
			mc_log(1, "openH264DecInit failed");
			if (d->decoder != NULL) {
				WelsDestroyDecoder(d->decoder);
			}
			free(d);
			pthread_mutex_unlock(&obj->lock);
			mc_release(obj);
			return -1;
		}
		obj->part[MC_PART_DECODER] = d;
		obj->destroy[MC_PART_DECODER] = decoder_destroy;
	}
	pthread_mutex_unlock(&obj->lock);
	mc_release(obj);
	return 0;
}

/* decodes one NAL unit (with its start code) under the handle's lock; 1 when a picture is complete in info */
static int decode(JNIEnv *env, h264_decoder *d, jbyteArray nal, uint8_t *planes[3], SBufferInfo *info) {
	jsize size = (*env)->GetArrayLength(env, nal);
	jbyte *bytes = (*env)->GetByteArrayElements(env, nal, NULL);
	memset(info, 0, sizeof(SBufferInfo));
	(*d->decoder)->DecodeFrameNoDelay(d->decoder, (const unsigned char *) bytes, size, planes, info);
	(*env)->ReleaseByteArrayElements(env, nal, bytes, JNI_ABORT);
	return info->iBufferStatus == 1;
}

JNIEXPORT jbyteArray JNICALL Java_org_syrovan_live_LiveUtils_openH264Decode(JNIEnv *env, jobject thiz, jbyteArray nal, jlong handle) {
	uint8_t *planes[3];
	SBufferInfo info;
	jbyteArray result = NULL;
	mc_object *obj = mc_acquire(handle);
	if (obj == NULL) {
		return (*env)->NewByteArray(env, 0);
	}
	pthread_mutex_lock(&obj->lock);
	if (obj->part[MC_PART_DECODER] != NULL && decode(env, obj->part[MC_PART_DECODER], nal, planes, &info)) {
		int w = info.UsrData.sSystemBuffer.iWidth, h = info.UsrData.sSystemBuffer.iHeight;
		int y, x;
		uint8_t *nv21 = malloc(w * h * 3 / 2);
		for (y = 0; y < h; y++) {
			memcpy(nv21 + y * w, planes[0] + y * info.UsrData.sSystemBuffer.iStride[0], w);
		}
		for (y = 0; y < h / 2; y++) {
			for (x = 0; x < w / 2; x++) {
				nv21[w * h + y * w + 2 * x] = planes[2][y * info.UsrData.sSystemBuffer.iStride[1] + x];
				nv21[w * h + y * w + 2 * x + 1] = planes[1][y * info.UsrData.sSystemBuffer.iStride[1] + x];
			}
		}
		result = (*env)->NewByteArray(env, w * h * 3 / 2);
		(*env)->SetByteArrayRegion(env, result, 0, w * h * 3 / 2, (const jbyte *) nv21);
		free(nv21);
	}
	pthread_mutex_unlock(&obj->lock);
	mc_release(obj);
	return result != NULL ? result : (*env)->NewByteArray(env, 0);
}

JNIEXPORT jintArray JNICALL Java_org_syrovan_live_LiveUtils_openH264DecodeToRgb(JNIEnv *env, jobject thiz, jbyteArray nal, jlong handle) {
	uint8_t *planes[3];
	SBufferInfo info;
	jintArray result = NULL;
	h264_decoder *d;
	mc_object *obj = mc_acquire(handle);
	if (obj == NULL) {
		return NULL;
	}
	pthread_mutex_lock(&obj->lock);
	d = obj->part[MC_PART_DECODER];
	if (d != NULL && decode(env, d, nal, planes, &info)) {
		int w = info.UsrData.sSystemBuffer.iWidth, h = info.UsrData.sSystemBuffer.iHeight;
		int src_stride[3] = { info.UsrData.sSystemBuffer.iStride[0], info.UsrData.sSystemBuffer.iStride[1], info.UsrData.sSystemBuffer.iStride[1] };
		int dst_stride[1] = { w * 4 };
		d->sws = sws_getCachedContext(d->sws, w, h, AV_PIX_FMT_YUV420P, w, h, AV_PIX_FMT_RGBA, SWS_BILINEAR, NULL, NULL, NULL);
		result = (*env)->NewIntArray(env, w * h);
		if (d->sws != NULL && result != NULL) {
			jint *pixels = (*env)->GetIntArrayElements(env, result, NULL);
			uint8_t *dst[1] = { (uint8_t *) pixels };
			sws_scale(d->sws, (const uint8_t * const *) planes, src_stride, 0, h, dst, dst_stride);
			(*env)->ReleaseIntArrayElements(env, result, pixels, 0);
		}
	}
	pthread_mutex_unlock(&obj->lock);
	mc_release(obj);
	return result;
}

JNIEXPORT jint JNICALL Java_org_syrovan_live_LiveUtils_openH264DecClose(JNIEnv *env, jobject thiz, jlong handle) {
	mc_object *obj = mc_acquire(handle);
	if (obj == NULL) {
		return -1;
	}
	pthread_mutex_lock(&obj->lock);
	if (obj->part[MC_PART_DECODER] != NULL) {
		decoder_destroy(obj->part[MC_PART_DECODER]);
		obj->part[MC_PART_DECODER] = NULL;
	}
	pthread_mutex_unlock(&obj->lock);
	mc_release(obj);
	return 0;
}
