/*
 * MCRTSPClient RTSP client on libavformat: createRtspObject, setOverTCP, setVerbosity, setBufferSize,
 * startRtsp (a thread reads the stream) and stopRtsp (stops and joins it).
 * The thread registers the streams (objectRegisterVideo/Audio) and hands each H.264 NAL unit without its
 * start code, and each audio frame, with its time in microseconds (objectReceiveVideo/Audio).
 */
#include <stdlib.h>
#include <string.h>
#include <libavformat/avformat.h>
#include <libavutil/base64.h>

#include "mcrtsp.h"

#define MAX_PARAMETER_SET 256
#define SOCKET_TIMEOUT_US "5000000"

typedef struct rtsp_client {
	mc_object *obj;
	char *url;
	int over_tcp;
	int verbosity;
	int buffer_size;
	volatile int stop;
	int running;
	pthread_t thread;
	pthread_mutex_t join_lock;    /* start/stop only; never held by the reading thread */
	long sequence;
	int64_t last_us;              /* the time of the last packet, for a packet that comes without one (the first) */
	/* the last SPS and PPS, handed on before an IDR that comes without them */
	uint8_t sps[MAX_PARAMETER_SET], pps[MAX_PARAMETER_SET];
	int sps_size, pps_size;
} rtsp_client;

static int rtsp_interrupt(void *opaque) {
	return ((rtsp_client *) opaque)->stop;
}

/* the next 00 00 01 at or after p, or end */
static const uint8_t *find_start_code(const uint8_t *p, const uint8_t *end) {
	for (; p + 3 <= end; p++) {
		if (p[0] == 0 && p[1] == 0 && p[2] == 1) {
			return p;
		}
	}
	return end;
}

static void receive(JNIEnv *env, rtsp_client *r, jmethodID method, const uint8_t *data, int size, int64_t pts, int64_t time_us) {
	jbyteArray array = (*env)->NewByteArray(env, size);
	if (array == NULL) {
		mc_check(env);
		return;
	}
	(*env)->SetByteArrayRegion(env, array, 0, size, (const jbyte *) data);
	(*env)->CallIntMethod(env, r->obj->thiz, method, array, (jlong) r->sequence++, (jlong) pts, (jlong) size, (jlong) time_us);
	mc_check(env);
	(*env)->DeleteLocalRef(env, array);
}

static void keep_parameter_set(uint8_t *set, int *set_size, const uint8_t *nal, int size) {
	if (size <= MAX_PARAMETER_SET) {
		memcpy(set, nal, size);
		*set_size = size;
	}
}

/* an access unit in Annex-B: each NAL unit without its start code, SPS/PPS first when an IDR lacks them */
static void receive_video(JNIEnv *env, rtsp_client *r, const AVPacket *pkt, int64_t time_us) {
	const uint8_t *end = pkt->data + pkt->size;
	const uint8_t *start = find_start_code(pkt->data, end);
	int has_parameter_sets = 0;
	while (start < end) {
		const uint8_t *nal = start + 3;
		const uint8_t *nal_end = start = find_start_code(nal, end);
		int type;
		while (nal_end > nal && nal_end[-1] == 0) {
			nal_end--;
		}
		if (nal_end == nal) {
			continue;
		}
		type = nal[0] & 0x1f;
		if (type == 7) {
			keep_parameter_set(r->sps, &r->sps_size, nal, nal_end - nal);
			has_parameter_sets = 1;
		} else if (type == 8) {
			keep_parameter_set(r->pps, &r->pps_size, nal, nal_end - nal);
		} else if (type == 5 && !has_parameter_sets && r->sps_size > 0 && r->pps_size > 0) {
			receive(env, r, mc_jvm.receive_video, r->sps, r->sps_size, pkt->pts, time_us);
			receive(env, r, mc_jvm.receive_video, r->pps, r->pps_size, pkt->pts, time_us);
			has_parameter_sets = 1;
		}
		receive(env, r, mc_jvm.receive_video, nal, nal_end - nal, pkt->pts, time_us);
	}
}

/* "<base64 SPS>,<base64 PPS>" from the SDP's parameter sets (extradata in Annex-B) */
static jstring video_config(JNIEnv *env, rtsp_client *r, const AVCodecParameters *par) {
	char config[2 * AV_BASE64_SIZE(MAX_PARAMETER_SET) + 1];
	const uint8_t *end = par->extradata + par->extradata_size;
	const uint8_t *start = find_start_code(par->extradata, end);
	while (par->extradata != NULL && start < end) {
		const uint8_t *nal = start + 3;
		const uint8_t *nal_end = start = find_start_code(nal, end);
		while (nal_end > nal && nal_end[-1] == 0) {
			nal_end--;
		}
		if (nal_end > nal && (nal[0] & 0x1f) == 7) {
			keep_parameter_set(r->sps, &r->sps_size, nal, nal_end - nal);
		} else if (nal_end > nal && (nal[0] & 0x1f) == 8) {
			keep_parameter_set(r->pps, &r->pps_size, nal, nal_end - nal);
		}
	}
	if (r->sps_size == 0 || r->pps_size == 0) {
		return (*env)->NewStringUTF(env, "");
	}
	av_base64_encode(config, AV_BASE64_SIZE(MAX_PARAMETER_SET), r->sps, r->sps_size);
	strcat(config, ",");
	av_base64_encode(config + strlen(config), AV_BASE64_SIZE(MAX_PARAMETER_SET), r->pps, r->pps_size);
	return (*env)->NewStringUTF(env, config);
}

static jstring hex(JNIEnv *env, const uint8_t *data, int size) {
	char text[2 * MAX_PARAMETER_SET + 1] = "";
	int i;
	for (i = 0; i < size && i < MAX_PARAMETER_SET; i++) {
		sprintf(text + 2 * i, "%02X", data[i]);
	}
	return (*env)->NewStringUTF(env, text);
}

static const char *audio_codec_name(enum AVCodecID id) {
	switch (id) {
	case AV_CODEC_ID_PCM_ALAW:
		return "PCM_ALAW";
	case AV_CODEC_ID_PCM_MULAW:
		return "PCM_ULAW";
	case AV_CODEC_ID_AAC:
		return "MPEG4-GENERIC";
	default:
		return NULL;
	}
}

/* objectRegisterVideo/Audio for the streams the app plays; their indexes, -1 when absent */
static void register_streams(JNIEnv *env, rtsp_client *r, AVFormatContext *fmt, int *video, int *audio) {
	unsigned int i;
	*video = *audio = -1;
	for (i = 0; i < fmt->nb_streams; i++) {
		AVCodecParameters *par = fmt->streams[i]->codecpar;
		if (*video < 0 && par->codec_id == AV_CODEC_ID_H264) {
			jstring name = (*env)->NewStringUTF(env, "H264");
			jstring config = video_config(env, r, par);
			*video = i;
			if (r->verbosity > 0) {
				mc_log(1, "video H264 %dx%d", par->width, par->height);
			}
			(*env)->CallVoidMethod(env, r->obj->thiz, mc_jvm.register_video, name, 0, par->width, par->height,
					fmt->streams[i]->time_base.den, r->sps_size > 1 ? r->sps[1] : 0, config);
			mc_check(env);
			(*env)->DeleteLocalRef(env, name);
			(*env)->DeleteLocalRef(env, config);
		} else if (*audio < 0 && par->codec_type == AVMEDIA_TYPE_AUDIO && audio_codec_name(par->codec_id) != NULL) {
			jstring name = (*env)->NewStringUTF(env, audio_codec_name(par->codec_id));
			jstring config = hex(env, par->extradata, par->extradata_size);
			*audio = i;
			if (r->verbosity > 0) {
				mc_log(1, "audio %s %d Hz", audio_codec_name(par->codec_id), par->sample_rate);
			}
			(*env)->CallVoidMethod(env, r->obj->thiz, mc_jvm.register_audio, name, 0, par->ch_layout.nb_channels,
					par->sample_rate, config);
			mc_check(env);
			(*env)->DeleteLocalRef(env, name);
			(*env)->DeleteLocalRef(env, config);
		}
	}
}

static void *rtsp_run(void *arg) {
	rtsp_client *r = arg;
	JNIEnv *env = mc_env();
	AVFormatContext *fmt = avformat_alloc_context();
	AVDictionary *options = NULL;
	AVPacket *pkt = av_packet_alloc();
	int video, audio, ret;
	char message[AV_ERROR_MAX_STRING_SIZE];

	fmt->interrupt_callback.callback = rtsp_interrupt;
	fmt->interrupt_callback.opaque = r;
	if (r->over_tcp) {
		av_dict_set(&options, "rtsp_transport", "tcp", 0);
	}
	if (r->buffer_size > 0) {
		av_dict_set_int(&options, "buffer_size", r->buffer_size, 0);
	}
	av_dict_set(&options, "timeout", SOCKET_TIMEOUT_US, 0);
	ret = avformat_open_input(&fmt, r->url, NULL, &options);
	av_dict_free(&options);
	if (ret >= 0) {
		register_streams(env, r, fmt, &video, &audio);
		while (!r->stop && (ret = av_read_frame(fmt, pkt)) >= 0) {
			AVStream *st = fmt->streams[pkt->stream_index];
			int64_t time_us = (pkt->pts == AV_NOPTS_VALUE) ? r->last_us : av_rescale_q(pkt->pts, st->time_base, AV_TIME_BASE_Q);
			r->last_us = time_us;
			if (pkt->stream_index == video) {
				receive_video(env, r, pkt, time_us);
			} else if (pkt->stream_index == audio) {
				receive(env, r, mc_jvm.receive_audio, pkt->data, pkt->size, pkt->pts, time_us);
			}
			av_packet_unref(pkt);
		}
		avformat_close_input(&fmt);
	} else {
		avformat_free_context(fmt);
	}
	if (!r->stop && env != NULL) {
		av_strerror(ret, message, sizeof(message));
		mc_signal_error(env, r->obj, message, ret < 0 ? ret : -1);
	}
	av_packet_free(&pkt);
	return NULL;
}

static void rtsp_stop(rtsp_client *r) {
	pthread_mutex_lock(&r->join_lock);
	r->stop = 1;
	if (r->running && !pthread_equal(r->thread, pthread_self())) {
		pthread_join(r->thread, NULL);
		r->running = 0;
	}
	pthread_mutex_unlock(&r->join_lock);
}

static void rtsp_destroy(void *part) {
	rtsp_client *r = part;
	rtsp_stop(r);
	pthread_mutex_destroy(&r->join_lock);
	free(r->url);
	free(r);
}

JNIEXPORT jlong JNICALL Java_org_syrovan_live_LiveUtils_createRtspObject(JNIEnv *env, jobject thiz, jstring url) {
	const char *text;
	rtsp_client *r;
	mc_object *obj = mc_object_new(env, thiz);
	if (obj == NULL) {
		return 0;
	}
	r = calloc(1, sizeof(rtsp_client));
	text = (*env)->GetStringUTFChars(env, url, NULL);
	r->url = strdup(text);
	(*env)->ReleaseStringUTFChars(env, url, text);
	r->obj = obj;
	pthread_mutex_init(&r->join_lock, NULL);
	obj->part[MC_PART_RTSP] = r;
	obj->destroy[MC_PART_RTSP] = rtsp_destroy;
	return (jlong) (intptr_t) obj;
}

/* the RTSP part of a live handle, acquired (release it with mc_release), or NULL */
static rtsp_client *rtsp_acquire(jlong handle, mc_object **obj) {
	*obj = mc_acquire(handle);
	if (*obj == NULL) {
		return NULL;
	}
	if ((*obj)->part[MC_PART_RTSP] == NULL) {
		mc_release(*obj);
		return NULL;
	}
	return (*obj)->part[MC_PART_RTSP];
}

JNIEXPORT jint JNICALL Java_org_syrovan_live_LiveUtils_setOverTCP(JNIEnv *env, jobject thiz, jint enable, jlong handle) {
	mc_object *obj;
	rtsp_client *r = rtsp_acquire(handle, &obj);
	if (r == NULL) {
		return -1;
	}
	r->over_tcp = enable;
	mc_release(obj);
	return 0;
}

JNIEXPORT jint JNICALL Java_org_syrovan_live_LiveUtils_setVerbosity(JNIEnv *env, jobject thiz, jint verbosity, jlong handle) {
	mc_object *obj;
	rtsp_client *r = rtsp_acquire(handle, &obj);
	if (r == NULL) {
		return -1;
	}
	r->verbosity = verbosity;
	mc_release(obj);
	return 0;
}

JNIEXPORT jint JNICALL Java_org_syrovan_live_LiveUtils_setBufferSize(JNIEnv *env, jobject thiz, jint size, jlong handle) {
	mc_object *obj;
	rtsp_client *r = rtsp_acquire(handle, &obj);
	if (r == NULL) {
		return -1;
	}
	r->buffer_size = size;
	mc_release(obj);
	return 0;
}

JNIEXPORT jint JNICALL Java_org_syrovan_live_LiveUtils_startRtsp(JNIEnv *env, jobject thiz, jlong handle) {
	int ret = 0;
	mc_object *obj;
	rtsp_client *r = rtsp_acquire(handle, &obj);
	if (r == NULL) {
		return -1;
	}
	pthread_mutex_lock(&r->join_lock);
	if (!r->running) {
		r->stop = 0;
		ret = pthread_create(&r->thread, NULL, rtsp_run, r) == 0 ? 0 : -1;
		r->running = (ret == 0);
	}
	pthread_mutex_unlock(&r->join_lock);
	mc_release(obj);
	return ret;
}

JNIEXPORT jint JNICALL Java_org_syrovan_live_LiveUtils_stopRtsp(JNIEnv *env, jobject thiz, jlong handle) {
	mc_object *obj;
	rtsp_client *r = rtsp_acquire(handle, &obj);
	if (r == NULL) {
		return -1;
	}
	rtsp_stop(r);
	mc_release(obj);
	return 0;
}
