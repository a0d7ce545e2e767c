/*
 * Plays a local recording for com.galnedor.P2PCam264.FilePlayer.
 *
 * A recording is a run of records: the tag "TUTKH264", a little-endian length
 * N, a 16-byte frame head and N - 16 bytes of H.264 (one access unit). Head
 * byte 2 is 1 on a key frame, bytes 12..15 hold a millisecond timestamp.
 * Each open file takes a slot; the handle given to Java is slot index + 1.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <libavcodec/avcodec.h>
#include <libswscale/swscale.h>

#define JNI(name) Java_com_galnedor_P2PCam264_FilePlayer_##name
#define MAX_PLAYERS 8
#define PRE_LEN 12              /* tag + length */
#define HEAD_LEN 16

typedef struct {
	long offset;                /* file offset of the H.264 data */
	int len, key;
	unsigned int ts;
} Record;

typedef struct {
	int used;
	FILE *fp;
	Record *recs;
	int count, total_secs;
	AVCodecContext *ctx;
	AVPacket *pkt;
	AVFrame *frame;
	struct SwsContext *sws;
	uint8_t *data, *rgba;       /* one record's H.264 data; one RGBA picture */
	unsigned int data_size, rgba_size;
	int last_w, last_h;
	pthread_mutex_t lock;
	pthread_cond_t cond;
	pthread_t thread;
	int running, stop, pause, seek, speed, mute;
	JavaVM *vm;
	jobject obj;                /* global ref of the FilePlayer */
	jmethodID display;
	jfieldID pixels;
} Player;

static Player players[MAX_PLAYERS];
static pthread_mutex_t table_lock = PTHREAD_MUTEX_INITIALIZER;

static unsigned int le32(const unsigned char *b)
{
	return b[0] | (b[1] << 8) | (b[2] << 16) | ((unsigned int)b[3] << 24);
}

static Player *get_player(jint handle)
{
	if (handle < 1 || handle > MAX_PLAYERS || !players[handle - 1].used)
		return NULL;
	return &players[handle - 1];
}

/* Reads the offset, timestamp and key flag of every complete record. */
static int read_index(Player *p)
{
	unsigned char pre[PRE_LEN + HEAD_LEN];
	long pos = 0, size;
	unsigned int n;
	Record *r;

	if (fseek(p->fp, 0, SEEK_END) != 0 || (size = ftell(p->fp)) < 0)
		return -1;
	while (fseek(p->fp, pos, SEEK_SET) == 0 && fread(pre, 1, sizeof(pre), p->fp) == sizeof(pre)) {
		n = le32(pre + 8);
		if (memcmp(pre, "TUTKH264", 8) != 0 || n < HEAD_LEN || pos + PRE_LEN + (long)n > size)
			break;
		if (p->count % 256 == 0) {
			r = realloc(p->recs, (p->count + 256) * sizeof(Record));
			if (r == NULL)
				return -1;
			p->recs = r;
		}
		r = &p->recs[p->count++];
		r->offset = pos + sizeof(pre);
		r->len = n - HEAD_LEN;
		r->key = pre[PRE_LEN + 2] == 1;
		r->ts = le32(pre + PRE_LEN + 12);
		pos += PRE_LEN + n;
	}
	if (p->count == 0)
		return -1;
	p->total_secs = (p->recs[p->count - 1].ts - p->recs[0].ts + 999) / 1000;
	if (p->total_secs < 1)
		p->total_secs = 1;
	return 0;
}

static void report(JNIEnv *env, Player *p, int type, int len, int w, int h, int report_type, int secs)
{
	(*env)->CallVoidMethod(env, p->obj, p->display, 0, type, 0, len, w, h, report_type, secs);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
}

/* Converts the decoded picture to RGBA, puts it in mPixels and calls back. */
static void show_frame(JNIEnv *env, Player *p, const Record *r)
{
	AVFrame *f = p->frame;
	int size = f->width * f->height * 4, stride = f->width * 4;
	jbyteArray arr;

	p->sws = sws_getCachedContext(p->sws, f->width, f->height, f->format, f->width, f->height,
			AV_PIX_FMT_RGBA, SWS_BILINEAR, NULL, NULL, NULL);
	av_fast_malloc(&p->rgba, &p->rgba_size, size);
	if (p->sws == NULL || p->rgba == NULL)
		return;
	sws_scale(p->sws, (const uint8_t * const *)f->data, f->linesize, 0, f->height, &p->rgba, &stride);

	arr = (*env)->GetObjectField(env, p->obj, p->pixels);
	if (arr == NULL || (*env)->GetArrayLength(env, arr) != size) {
		(*env)->DeleteLocalRef(env, arr);
		if ((arr = (*env)->NewByteArray(env, size)) == NULL) {
			(*env)->ExceptionClear(env);
			return;
		}
		(*env)->SetObjectField(env, p->obj, p->pixels, arr);
	}
	(*env)->SetByteArrayRegion(env, arr, 0, size, (const jbyte *)p->rgba);
	(*env)->DeleteLocalRef(env, arr);
	p->last_w = f->width;
	p->last_h = f->height;
	report(env, p, r->key ? 1 : 2, size, f->width, f->height, 2, (r->ts - p->recs[0].ts) / 1000);
}

/* Sends one record to the decoder (drain: the end of stream) and shows what comes out. */
static void decode_record(JNIEnv *env, Player *p, const Record *r, int drain)
{
	AVPacket *pkt = NULL;

	if (!drain) {
		av_fast_padded_malloc(&p->data, &p->data_size, r->len);
		if (p->data == NULL || fseek(p->fp, r->offset, SEEK_SET) != 0
				|| fread(p->data, 1, r->len, p->fp) != (size_t)r->len)
			return;
		pkt = p->pkt;
		pkt->data = p->data;
		pkt->size = r->len;
	}
	if (avcodec_send_packet(p->ctx, pkt) < 0)
		return;
	while (avcodec_receive_frame(p->ctx, p->frame) == 0) {
		show_frame(env, p, r);
		av_frame_unref(p->frame);
	}
}

static long now_ms(void)
{
	struct timespec t;

	clock_gettime(CLOCK_MONOTONIC, &t);
	return t.tv_sec * 1000L + t.tv_nsec / 1000000;
}

/* Index of the last key frame at or before the given percentage of the length. */
static int seek_index(Player *p, int percent)
{
	unsigned int target = (unsigned int)((long)percent * p->total_secs * 10);
	int i, found = 0;

	for (i = 0; i < p->count && p->recs[i].ts - p->recs[0].ts <= target; i++)
		if (p->recs[i].key)
			found = i;
	return found;
}

static void *play_thread(void *arg)
{
	Player *p = arg;
	JNIEnv *env;
	int i = 0, flush = 1, have_prev = 0, ended;
	long prev_time = 0, wait;
	struct timespec due;

	if ((*p->vm)->AttachCurrentThread(p->vm, (void **)&env, NULL) != JNI_OK)
		return NULL;
	report(env, p, 0, 0, 0, 0, 1, p->total_secs);

	pthread_mutex_lock(&p->lock);
	while (!p->stop) {
		if (p->pause) {
			pthread_cond_wait(&p->cond, &p->lock);
			continue;
		}
		if (p->seek >= 0) {
			i = seek_index(p, p->seek);
			p->seek = -1;
			flush = 1;
			have_prev = 0;
		}
		if (i >= p->count)
			break;
		if (have_prev) {
			/* Wait the timestamp difference from the previous frame, scaled by speed. */
			wait = (int)(p->recs[i].ts - p->recs[i - 1].ts);
			wait = wait < 0 ? 0 : p->speed == 2 ? wait / 2 : p->speed == -2 ? wait * 2 : wait;
			if (now_ms() < prev_time + wait) {
				due.tv_sec = (prev_time + wait) / 1000;
				due.tv_nsec = (prev_time + wait) % 1000 * 1000000;
				pthread_cond_timedwait(&p->cond, &p->lock, &due);
				continue;
			}
		}
		pthread_mutex_unlock(&p->lock);
		prev_time = now_ms();
		if (flush)
			avcodec_flush_buffers(p->ctx);
		flush = 0;
		decode_record(env, p, &p->recs[i++], 0);
		have_prev = 1;
		pthread_mutex_lock(&p->lock);
	}
	ended = !p->stop;
	pthread_mutex_unlock(&p->lock);

	if (ended) {
		decode_record(env, p, &p->recs[p->count - 1], 1);
		report(env, p, 0, 0, p->last_w, p->last_h, 3, p->total_secs);
	}
	(*p->vm)->DetachCurrentThread(p->vm);
	return NULL;
}

static void stop_thread(Player *p)
{
	if (!p->running)
		return;
	pthread_mutex_lock(&p->lock);
	p->stop = 1;
	pthread_cond_broadcast(&p->cond);
	pthread_mutex_unlock(&p->lock);
	pthread_join(p->thread, NULL);
	p->running = 0;
}

static void free_player(Player *p)
{
	avcodec_free_context(&p->ctx);
	av_packet_free(&p->pkt);
	av_frame_free(&p->frame);
	sws_freeContext(p->sws);
	av_free(p->data);
	av_free(p->rgba);
	free(p->recs);
	if (p->fp != NULL)
		fclose(p->fp);
	pthread_cond_destroy(&p->cond);
	pthread_mutex_destroy(&p->lock);
	pthread_mutex_lock(&table_lock);
	memset(p, 0, sizeof(*p));
	pthread_mutex_unlock(&table_lock);
}

JNIEXPORT jint JNICALL JNI(AVOpenFileDecoder)(JNIEnv *env, jobject thiz, jbyteArray filename)
{
	const AVCodec *codec = avcodec_find_decoder(AV_CODEC_ID_H264);
	int i, len = (*env)->GetArrayLength(env, filename);
	char path[len + 1];
	pthread_condattr_t attr;
	Player *p = NULL;

	(*env)->GetByteArrayRegion(env, filename, 0, len, (jbyte *)path);
	path[len] = '\0';

	pthread_mutex_lock(&table_lock);
	for (i = 0; i < MAX_PLAYERS && p == NULL; i++)
		if (!players[i].used)
			p = &players[i];
	if (p != NULL)
		p->used = 1;
	pthread_mutex_unlock(&table_lock);
	if (p == NULL)
		return -1;

	pthread_mutex_init(&p->lock, NULL);
	pthread_condattr_init(&attr);
	pthread_condattr_setclock(&attr, CLOCK_MONOTONIC);
	pthread_cond_init(&p->cond, &attr);
	pthread_condattr_destroy(&attr);
	p->speed = 1;
	p->seek = -1;
	p->fp = fopen(path, "rb");
	p->ctx = avcodec_alloc_context3(codec);
	p->pkt = av_packet_alloc();
	p->frame = av_frame_alloc();
	if (p->ctx != NULL)
		p->ctx->flags |= AV_CODEC_FLAG_LOW_DELAY;   /* a picture out for each record */
	if (p->fp == NULL || read_index(p) != 0 || codec == NULL || p->ctx == NULL || p->pkt == NULL
			|| p->frame == NULL || avcodec_open2(p->ctx, codec, NULL) < 0) {
		free_player(p);
		return -1;
	}
	return (jint)(p - players) + 1;
}

JNIEXPORT jint JNICALL JNI(AVStartFilePlay)(JNIEnv *env, jobject thiz, jint handle)
{
	Player *p = get_player(handle);
	jclass cls;

	if (p == NULL)
		return -1;
	stop_thread(p);
	if (p->obj != NULL)
		(*env)->DeleteGlobalRef(env, p->obj);
	p->obj = (*env)->NewGlobalRef(env, thiz);
	cls = (*env)->GetObjectClass(env, thiz);
	p->display = (*env)->GetMethodID(env, cls, "FileDisplayOneFrame", "(IIIIIIII)V");
	p->pixels = (*env)->GetFieldID(env, cls, "mPixels", "[B");
	(*env)->DeleteLocalRef(env, cls);
	if (p->obj == NULL || p->display == NULL || p->pixels == NULL
			|| (*env)->GetJavaVM(env, &p->vm) != JNI_OK)
		return -1;
	p->stop = 0;
	p->pause = 0;
	p->seek = -1;
	if (pthread_create(&p->thread, NULL, play_thread, p) != 0)
		return -1;
	p->running = 1;
	return 0;
}

JNIEXPORT jint JNICALL JNI(AVStopFilePlay)(JNIEnv *env, jobject thiz, jint handle)
{
	Player *p = get_player(handle);

	if (p == NULL)
		return -1;
	stop_thread(p);
	return 0;
}

JNIEXPORT jint JNICALL JNI(AVCloseFileDecoder)(JNIEnv *env, jobject thiz, jint handle)
{
	Player *p = get_player(handle);

	if (p == NULL)
		return -1;
	stop_thread(p);
	if (p->obj != NULL)
		(*env)->DeleteGlobalRef(env, p->obj);
	free_player(p);
	return 0;
}

enum { CTL_PAUSE, CTL_SEEK, CTL_SPEED, CTL_MUTE };

/* Stores a control value under the lock and wakes the thread. */
static jint set_control(jint handle, int which, int value)
{
	Player *p = get_player(handle);

	if (p == NULL)
		return -1;
	pthread_mutex_lock(&p->lock);
	if (which == CTL_PAUSE)
		p->pause = value != 0;
	else if (which == CTL_SEEK)
		p->seek = value < 0 ? 0 : value > 100 ? 100 : value;
	else if (which == CTL_SPEED)
		p->speed = value;
	else
		p->mute = value;
	pthread_cond_broadcast(&p->cond);
	pthread_mutex_unlock(&p->lock);
	return 0;
}

JNIEXPORT jint JNICALL JNI(AVFilePause)(JNIEnv *env, jobject thiz, jint handle, jint isPause)
{
	return set_control(handle, CTL_PAUSE, isPause);
}

JNIEXPORT jint JNICALL JNI(AVFileSeekPos)(JNIEnv *env, jobject thiz, jint handle, jint timePos)
{
	return set_control(handle, CTL_SEEK, timePos);
}

JNIEXPORT jint JNICALL JNI(AVFileSetSpeed)(JNIEnv *env, jobject thiz, jint handle, jint speed)
{
	return set_control(handle, CTL_SPEED, speed);
}

JNIEXPORT jint JNICALL JNI(AVFileSetMute)(JNIEnv *env, jobject thiz, jint handle, jint isMute)
{
	return set_control(handle, CTL_MUTE, isMute);
}
