/*
 * Stand-in for CanDriverX.dll, the JNI CAN adapter library that 001_can's CanDriverNative loads
 * (cn.com.rendatix.can.driverx.CanDriverNative). A loopback adapter: every started channel puts
 * each frame it transmits into its own receive buffer. Built by 001_can's pom with gcc.
 */
#include <jni.h>
#include <pthread.h>
#include <string.h>
#include <stdio.h>
#include <time.h>
#include <errno.h>

#define DEVS 4
#define CHANS 2
#define BUF 1024
#define FN(name) JNICALL Java_cn_com_rendatix_can_driverx_CanDriverNative_##name

typedef struct { jint id; jbyte remote, extern_, len; jbyte data[8]; jint stamp; } frame;
typedef struct { int init, started, head, count; frame buf[BUF]; } channel;
typedef struct { int open; struct timespec t0; channel ch[CHANS]; } device;

static device devs[DEVS];
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t cv = PTHREAD_COND_INITIALIZER;

static channel *chan(jint d, jint c) {
	if (d < 0 || d >= DEVS || c < 0 || c >= CHANS || !devs[d].open) return NULL;
	return &devs[d].ch[c];
}

static jint stamp(jint d) { /* 0.1 ms since OpenDevice */
	struct timespec t;
	clock_gettime(CLOCK_MONOTONIC, &t);
	return (jint)((t.tv_sec - devs[d].t0.tv_sec) * 10000 + (t.tv_nsec - devs[d].t0.tv_nsec) / 100000);
}

#define F(cls, name, sig) (*env)->GetFieldID(env, cls, name, sig)

static void put(JNIEnv *env, jint d, channel *ch, jobject o) {
	jclass k = (*env)->GetObjectClass(env, o);
	frame f;
	jbyteArray a = (jbyteArray)(*env)->GetObjectField(env, o, F(k, "Data", "[B"));
	f.id = (*env)->GetIntField(env, o, F(k, "ID", "I"));
	f.remote = (*env)->GetByteField(env, o, F(k, "RemoteFlag", "B"));
	f.extern_ = (*env)->GetByteField(env, o, F(k, "ExternFlag", "B"));
	f.len = (*env)->GetByteField(env, o, F(k, "DataLen", "B"));
	memset(f.data, 0, 8);
	if (a) (*env)->GetByteArrayRegion(env, a, 0, (*env)->GetArrayLength(env, a) < 8 ? (*env)->GetArrayLength(env, a) : 8, f.data);
	f.stamp = stamp(d);
	if (ch->count == BUF) { ch->head = (ch->head + 1) % BUF; ch->count--; } /* full: the oldest is lost */
	ch->buf[(ch->head + ch->count++) % BUF] = f;
}

static void take(JNIEnv *env, channel *ch, jobject o) {
	jclass k = (*env)->GetObjectClass(env, o);
	frame *f = &ch->buf[ch->head];
	jbyteArray a = (*env)->NewByteArray(env, 8);
	(*env)->SetByteArrayRegion(env, a, 0, 8, f->data);
	(*env)->SetIntField(env, o, F(k, "ID", "I"), f->id);
	(*env)->SetIntField(env, o, F(k, "TimeStamp", "I"), f->stamp);
	(*env)->SetByteField(env, o, F(k, "TimeFlag", "B"), 1);
	(*env)->SetByteField(env, o, F(k, "RemoteFlag", "B"), f->remote);
	(*env)->SetByteField(env, o, F(k, "ExternFlag", "B"), f->extern_);
	(*env)->SetByteField(env, o, F(k, "DataLen", "B"), f->len);
	(*env)->SetObjectField(env, o, F(k, "Data", "[B"), a);
	ch->head = (ch->head + 1) % BUF;
	ch->count--;
}

JNIEXPORT jint FN(init)(JNIEnv *env, jclass c) { memset(devs, 0, sizeof devs); return 1; }

JNIEXPORT jint FN(version)(JNIEnv *env, jclass c) { return 0x0100; }

JNIEXPORT jint FN(OpenDevice)(JNIEnv *env, jclass c, jint type, jint d, jint r) {
	if (d < 0 || d >= DEVS) return 0;
	pthread_mutex_lock(&mu);
	memset(&devs[d], 0, sizeof devs[d]);
	devs[d].open = 1;
	clock_gettime(CLOCK_MONOTONIC, &devs[d].t0);
	pthread_mutex_unlock(&mu);
	return 1;
}

JNIEXPORT jint FN(CloseDevice)(JNIEnv *env, jclass c, jint type, jint d) {
	if (!chan(d, 0)) return 0;
	pthread_mutex_lock(&mu);
	memset(&devs[d], 0, sizeof devs[d]);
	pthread_cond_broadcast(&cv);
	pthread_mutex_unlock(&mu);
	return 1;
}

JNIEXPORT jint FN(InitCAN)(JNIEnv *env, jclass c, jint type, jint d, jint i, jobject cfg) {
	channel *ch = chan(d, i);
	if (!ch) return 0;
	ch->init = 1;
	return 1;
}

JNIEXPORT jint FN(StartCAN)(JNIEnv *env, jclass c, jint type, jint d, jint i) {
	channel *ch = chan(d, i);
	if (!ch || !ch->init) return 0;
	ch->started = 1;
	return 1;
}

JNIEXPORT jint FN(ResetCAN)(JNIEnv *env, jclass c, jint type, jint d, jint i) {
	channel *ch = chan(d, i);
	if (!ch) return 0;
	pthread_mutex_lock(&mu);
	ch->started = ch->head = ch->count = 0;
	pthread_cond_broadcast(&cv);
	pthread_mutex_unlock(&mu);
	return 1;
}

JNIEXPORT jint FN(ClearBuffer)(JNIEnv *env, jclass c, jint type, jint d, jint i) {
	channel *ch = chan(d, i);
	if (!ch) return 0;
	pthread_mutex_lock(&mu);
	ch->head = ch->count = 0;
	pthread_mutex_unlock(&mu);
	return 1;
}

JNIEXPORT jlong FN(GetReceiveNum)(JNIEnv *env, jclass c, jint type, jint d, jint i) {
	channel *ch = chan(d, i);
	return ch ? ch->count : 0;
}

JNIEXPORT jint FN(Transmit)(JNIEnv *env, jclass c, jint type, jint d, jint i, jobjectArray objs, jint len) {
	channel *ch = chan(d, i);
	jint n = 0;
	if (!ch || !ch->started || !objs) return 0;
	if (len > (*env)->GetArrayLength(env, objs)) len = (*env)->GetArrayLength(env, objs);
	pthread_mutex_lock(&mu);
	for (; n < len; n++) put(env, d, ch, (*env)->GetObjectArrayElement(env, objs, n));
	pthread_cond_broadcast(&cv);
	pthread_mutex_unlock(&mu);
	return n;
}

JNIEXPORT jint FN(Transmit2)(JNIEnv *env, jclass c, jint type, jint d, jint i, jobject o) {
	channel *ch = chan(d, i);
	if (!ch || !ch->started || !o) return 0;
	pthread_mutex_lock(&mu);
	put(env, d, ch, o);
	pthread_cond_broadcast(&cv);
	pthread_mutex_unlock(&mu);
	return 1;
}

/* Waits up to wait ms for a frame, then hands out at most len of those buffered. */
JNIEXPORT jint FN(Receive)(JNIEnv *env, jclass c, jint type, jint d, jint i, jobjectArray objs, jint len, jint wait) {
	channel *ch = chan(d, i);
	struct timespec until;
	jint n = 0;
	if (!ch || !ch->started || !objs) return -1;
	if (len > (*env)->GetArrayLength(env, objs)) len = (*env)->GetArrayLength(env, objs);
	clock_gettime(CLOCK_REALTIME, &until);
	until.tv_sec += wait / 1000;
	until.tv_nsec += (wait % 1000) * 1000000L;
	if (until.tv_nsec >= 1000000000L) { until.tv_sec++; until.tv_nsec -= 1000000000L; }
	pthread_mutex_lock(&mu);
	while (ch->count == 0 && ch->started && pthread_cond_timedwait(&cv, &mu, &until) != ETIMEDOUT);
	for (; n < len && ch->count > 0; n++) {
		jobject o = (*env)->GetObjectArrayElement(env, objs, n);
		if (!o) break;
		take(env, ch, o);
	}
	pthread_mutex_unlock(&mu);
	return n;
}

/* One frame if one is buffered, without waiting. */
JNIEXPORT jint FN(Receive2)(JNIEnv *env, jclass c, jint type, jint d, jint i, jobject o, jint len) {
	channel *ch = chan(d, i);
	jint n = 0;
	if (!ch || !ch->started || !o) return -1;
	pthread_mutex_lock(&mu);
	if (ch->count > 0) { take(env, ch, o); n = 1; }
	pthread_mutex_unlock(&mu);
	return n;
}

JNIEXPORT jint FN(ReadErrInfo)(JNIEnv *env, jclass c, jint type, jint d, jint i, jobject o) {
	jclass k;
	if (!chan(d, i) || !o) return 0;
	k = (*env)->GetObjectClass(env, o);
	(*env)->SetIntField(env, o, F(k, "ErrCode", "I"), 0); /* a loopback bus has no errors */
	(*env)->SetByteField(env, o, F(k, "ArLost_ErrData", "B"), 0);
	(*env)->SetObjectField(env, o, F(k, "Passive_ErrData", "[B"), (*env)->NewByteArray(env, 3));
	return 1;
}

JNIEXPORT jint FN(ReadBoardInfo)(JNIEnv *env, jclass c, jint type, jint d, jobject o) {
	jclass k;
	char serial[20] = {0}, hw[40] = {0};
	jbyteArray s, h;
	if (!chan(d, 0) || !o) return 0;
	k = (*env)->GetObjectClass(env, o);
	snprintf(serial, sizeof serial, "LOOP%04d", (int)d);
	snprintf(hw, sizeof hw, "CanDriverX loopback");
	s = (*env)->NewByteArray(env, 20);
	h = (*env)->NewByteArray(env, 40);
	(*env)->SetByteArrayRegion(env, s, 0, 20, (jbyte *)serial);
	(*env)->SetByteArrayRegion(env, h, 0, 40, (jbyte *)hw);
	(*env)->SetShortField(env, o, F(k, "hw_Version", "S"), 0x0100);
	(*env)->SetShortField(env, o, F(k, "fw_Version", "S"), 0x0100);
	(*env)->SetShortField(env, o, F(k, "dr_Version", "S"), 0x0100);
	(*env)->SetShortField(env, o, F(k, "in_Version", "S"), 0x0100);
	(*env)->SetShortField(env, o, F(k, "irq_Num", "S"), 0);
	(*env)->SetByteField(env, o, F(k, "can_Num", "B"), CHANS);
	(*env)->SetObjectField(env, o, F(k, "str_Serial_Num", "[B"), s);
	(*env)->SetObjectField(env, o, F(k, "str_hw_Type", "[B"), h);
	return 1;
}
