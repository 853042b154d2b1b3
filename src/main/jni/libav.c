/*
 * MCRTSPClient libav: the .mkv writer of the recordings (libavformat's matroska muxer), on its own handle.
 * H.264 comes in Annex-B: whole access units (writeLibAVVideoDirect) or NAL units one by one (writeLibAVVideo),
 * with the time in µs in the 4th argument. The header is written once the SPS, the PPS and a key frame are seen.
 * initLibAVVideo gets (bit rate or the video's frequency, width, height).
 */
#include <stdlib.h>
#include <string.h>
#include <libavformat/avformat.h>

#include "mcrtsp.h"

typedef struct mc_libav {
	AVFormatContext *format;
	AVStream *video;
	int header_written;
	uint8_t sps[256];
	int sps_size;
	uint8_t pps[256];
	int pps_size;
	uint8_t *pending;             /* NAL units of one time, not written yet */
	int pending_size;
	int pending_capacity;
	int64_t pending_us;
	int64_t first_us;
} mc_libav;

static void libav_close(mc_libav *lav);

static void libav_destroy(void *part) {
	mc_libav *lav = part;
	libav_close(lav);
	free(lav->pending);
	free(lav);
}

/* the start of the next NAL unit (after its start code) at or after data, or end */
static const uint8_t *next_nal(const uint8_t *data, const uint8_t *end) {
	for (; data + 3 <= end; data++) {
		if (data[0] == 0 && data[1] == 0 && data[2] == 1) {
			return data + 3;
		}
	}
	return end;
}

/* keeps the SPS and PPS of the access unit; returns 1 when it holds an IDR slice */
static int scan_nals(mc_libav *lav, const uint8_t *data, int size) {
	const uint8_t *end = data + size;
	const uint8_t *nal = next_nal(data, end);
	int idr = 0;
	while (nal < end) {
		const uint8_t *following = next_nal(nal, end);
		const uint8_t *nal_end = following;
		int type = nal[0] & 0x1f;
		if (following < end) {
			nal_end = following - 3;
			while (nal_end > nal && nal_end[-1] == 0) {
				nal_end--;
			}
		}
		if (type == 7 && nal_end - nal <= (int) sizeof(lav->sps) && !lav->header_written) {
			lav->sps_size = nal_end - nal;
			memcpy(lav->sps, nal, lav->sps_size);
		} else if (type == 8 && nal_end - nal <= (int) sizeof(lav->pps) && !lav->header_written) {
			lav->pps_size = nal_end - nal;
			memcpy(lav->pps, nal, lav->pps_size);
		} else if (type == 5) {
			idr = 1;
		}
		nal = following;
	}
	return idr;
}

/* the SPS and PPS as Annex-B extradata (the muxer turns them into avcC), then the header */
static int write_header(mc_libav *lav) {
	static const uint8_t start_code[4] = { 0, 0, 0, 1 };
	AVCodecParameters *par = lav->video->codecpar;
	int size = 8 + lav->sps_size + lav->pps_size;
	int ret;
	par->extradata = av_mallocz(size + AV_INPUT_BUFFER_PADDING_SIZE);
	if (par->extradata == NULL) {
		return AVERROR(ENOMEM);
	}
	memcpy(par->extradata, start_code, 4);
	memcpy(par->extradata + 4, lav->sps, lav->sps_size);
	memcpy(par->extradata + 4 + lav->sps_size, start_code, 4);
	memcpy(par->extradata + 8 + lav->sps_size, lav->pps, lav->pps_size);
	par->extradata_size = size;
	ret = avformat_write_header(lav->format, NULL);
	if (ret < 0) {
		return ret;
	}
	lav->header_written = 1;
	return 0;
}

/* writes the pending NAL units as one packet; before the header, only a key frame with SPS and PPS known starts the file */
static int flush_pending(mc_libav *lav) {
	AVPacket *pkt;
	int key, ret = 0;
	if (lav->pending_size == 0) {
		return 0;
	}
	key = scan_nals(lav, lav->pending, lav->pending_size);
	if (!lav->header_written) {
		if (!key || lav->sps_size == 0 || lav->pps_size == 0) {
			lav->pending_size = 0;
			return 0;
		}
		ret = write_header(lav);
		if (ret < 0) {
			mc_log(1, "libav header: %s", av_err2str(ret));
			lav->pending_size = 0;
			return ret;
		}
		lav->first_us = lav->pending_us;
	}
	pkt = av_packet_alloc();
	if (pkt == NULL || av_new_packet(pkt, lav->pending_size) < 0) {
		av_packet_free(&pkt);
		lav->pending_size = 0;
		return AVERROR(ENOMEM);
	}
	memcpy(pkt->data, lav->pending, lav->pending_size);
	pkt->stream_index = lav->video->index;
	pkt->pts = av_rescale_q(lav->pending_us - lav->first_us, (AVRational) { 1, 1000000 }, lav->video->time_base);
	pkt->dts = pkt->pts;
	if (key) {
		pkt->flags |= AV_PKT_FLAG_KEY;
	}
	ret = av_interleaved_write_frame(lav->format, pkt);
	if (ret < 0) {
		mc_log(1, "libav write: %s", av_err2str(ret));
	}
	av_packet_free(&pkt);
	lav->pending_size = 0;
	return ret;
}

/* NAL units of one time make one packet: a new time writes the previous ones */
static int libav_write(jlong handle, JNIEnv *env, jbyteArray data, jint length, jlong time_us, int whole) {
	mc_libav *lav;
	int ret = -1;
	mc_object *obj = mc_acquire(handle);
	if (obj == NULL) {
		return -1;
	}
	pthread_mutex_lock(&obj->lock);
	lav = obj->part[MC_PART_LIBAV];
	if (lav != NULL && lav->format != NULL && lav->video != NULL && length > 0) {
		ret = 0;
		if (lav->pending_size > 0 && time_us != lav->pending_us) {
			ret = flush_pending(lav);
		}
		if (lav->pending_size + length > lav->pending_capacity) {
			lav->pending_capacity = lav->pending_size + length;
			lav->pending = realloc(lav->pending, lav->pending_capacity);
		}
		(*env)->GetByteArrayRegion(env, data, 0, length, (jbyte *) lav->pending + lav->pending_size);
		lav->pending_size += length;
		lav->pending_us = time_us;
		if (whole) {
			ret = flush_pending(lav);
		}
	}
	pthread_mutex_unlock(&obj->lock);
	mc_release(obj);
	return ret;
}

static void libav_close(mc_libav *lav) {
	if (lav->format == NULL) {
		return;
	}
	/* the NAL units of the last time are left out: nothing says they all came (it may hold just the next access unit delimiter) */
	if (lav->header_written) {
		av_write_trailer(lav->format);
	}
	avio_closep(&lav->format->pb);
	avformat_free_context(lav->format);
	lav->format = NULL;
	lav->video = NULL;
}

JNIEXPORT jlong JNICALL Java_org_syrovan_live_LiveUtils_createLibAVObject(JNIEnv *env, jobject thiz, jstring url, jint enableVerbose) {
	const char *path;
	mc_libav *lav;
	mc_object *obj;
	int ret;
	lav = calloc(1, sizeof(mc_libav));
	path = (*env)->GetStringUTFChars(env, url, NULL);
	ret = avformat_alloc_output_context2(&lav->format, NULL, "matroska", path);
	if (ret >= 0) {
		ret = avio_open(&lav->format->pb, path, AVIO_FLAG_WRITE);
	}
	if (ret < 0) {
		mc_log(1, "libav %s: %s", path, av_err2str(ret));
		(*env)->ReleaseStringUTFChars(env, url, path);
		avformat_free_context(lav->format);
		free(lav);
		return 0;
	}
	(*env)->ReleaseStringUTFChars(env, url, path);
	obj = mc_object_new(env, thiz);
	if (obj == NULL) {
		libav_destroy(lav);
		return 0;
	}
	obj->part[MC_PART_LIBAV] = lav;
	obj->destroy[MC_PART_LIBAV] = libav_destroy;
	return (jlong) (intptr_t) obj;
}

JNIEXPORT jint JNICALL Java_org_syrovan_live_LiveUtils_initLibAVVideo(JNIEnv *env, jobject thiz, jlong handle,
		jint bitRate, jint width, jint height) {
	mc_libav *lav;
	int ret = -1;
	mc_object *obj = mc_acquire(handle);
	if (obj == NULL) {
		return -1;
	}
	pthread_mutex_lock(&obj->lock);
	lav = obj->part[MC_PART_LIBAV];
	if (lav != NULL && lav->format != NULL && lav->video == NULL) {
		lav->video = avformat_new_stream(lav->format, NULL);
		if (lav->video != NULL) {
			lav->video->codecpar->codec_type = AVMEDIA_TYPE_VIDEO;
			lav->video->codecpar->codec_id = AV_CODEC_ID_H264;
			lav->video->codecpar->width = width;
			lav->video->codecpar->height = height;
			lav->video->time_base = (AVRational) { 1, 1000 };
			ret = 0;
		}
	}
	pthread_mutex_unlock(&obj->lock);
	mc_release(obj);
	return ret;
}

JNIEXPORT jint JNICALL Java_org_syrovan_live_LiveUtils_writeLibAVVideo(JNIEnv *env, jobject thiz, jlong handle,
		jbyteArray data, jint length, jlong timeUs, jlong unused) {
	return libav_write(handle, env, data, length, timeUs, 0);
}

JNIEXPORT jint JNICALL Java_org_syrovan_live_LiveUtils_writeLibAVVideoDirect(JNIEnv *env, jobject thiz, jlong handle,
		jbyteArray data, jint length, jlong timeUs, jlong unused) {
	return libav_write(handle, env, data, length, timeUs, 1);
}

JNIEXPORT jint JNICALL Java_org_syrovan_live_LiveUtils_closeLibAV(JNIEnv *env, jobject thiz, jlong handle) {
	mc_object *obj = mc_acquire(handle);
	if (obj == NULL) {
		return -1;
	}
	pthread_mutex_lock(&obj->lock);
	if (obj->part[MC_PART_LIBAV] != NULL) {
		libav_close(obj->part[MC_PART_LIBAV]);
	}
	pthread_mutex_unlock(&obj->lock);
	mc_release(obj);
	return 0;
}
