/*
 * Stand-in for the thermal camera maker's native library "owliftusb400", which
 * telvezo.owlift.OwliftUsbJNI loads. The maker's library is not available; this one does the
 * work its Java callers rely on:
 * - an instance per opened device, made for a frame size (getFrameHeight answers its height);
 * - convert: raw 16-bit little-endian temperatures (1/100 K) into RGB565 by a 16-step palette
 *   (gray, blue-orange, rainbow) over the set range, or over the frame's own range (linear AGC)
 *   or its histogram (non-linear AGC); the temperatures are kept for readBuffer;
 * - the 24-byte device header of the stand-in thermal camera (readHeader);
 * - module/command values kept per instance, so that what is sent is read back;
 * - decode-proc handles: createHandle(code) = DECODE_PROC_TAG | code, negative for unknown codes;
 * - nearest-neighbour magnification of RGB565 frames (convertFrame);
 * - the decode proc for the stand-in USB driver (UvcCamera.decodeUserFrame), as the maker's UVC
 *   driver would call it on each USER_UE frame.
 * Error numbers: 18 for bad arguments or sizes, 2 for an unknown instance.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <pthread.h>

#define ERR_NONE 0
#define ERR_INSTANCE 2
#define ERR_ARG 18
#define DECODE_PROC_TAG 0x0DEC0000L
#define CMD_SLOTS 32
#define CMD_DATA 64
#define HEADER_SIZE 24

typedef struct {
	int rangeMin, rangeMax, threshold;
	int flag, enabled;
} config_t;

typedef struct {
	int used, module, command, size;
	int data[CMD_DATA];
} cmd_slot_t;

typedef struct instance {
	struct instance *next;
	int width, height, fd;
	int frameHeld;
	config_t cfg;
	uint16_t *temps;
	cmd_slot_t cmds[CMD_SLOTS];
} instance_t;

static instance_t *instances = NULL;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* the stand-in thermal camera's header words: device, interface and protocol version, firmware
   version, four serial words */
static const uint16_t HEADER_WORDS[8] = { 0x0100, 0x0100, 0x0001, 0x0102, 0x2588, 0x2300, 0x0a17, 0x0042 };
/* the sensor's limits in 1/100 K: -20 C and 200 C */
#define SENSOR_MIN 25315
#define SENSOR_MAX 47315

static uint16_t rgb565(int r, int g, int b) {
	return (uint16_t)(((r >> 3) << 11) | ((g >> 2) << 5) | (b >> 3));
}

/* step 0..15 of the palette (6 gray, 7 blue-orange, 8 rainbow) */
static uint16_t paletteColor(int palette, int step) {
	int r, g, b;
	if (palette == 6) { /* gray */
		r = g = b = step * 17;
	} else if (palette == 7) { /* blue-orange: blue through dark to orange */
		if (step < 8) {
			r = 0; g = 40 - step * 5; b = 255 - step * 32;
		} else {
			r = 40 + (step - 8) * 30; g = 10 + (step - 8) * 18; b = 0;
		}
	} else { /* rainbow: hue 240 (blue) down to 0 (red) */
		int h = 240 - step * 16;
		int sector = h / 60, f = (h % 60) * 255 / 60;
		switch (sector) {
		case 4: r = f; g = 0; b = 255; break;
		case 3: r = 0; g = 255 - f; b = 255; break;
		case 2: r = 0; g = 255; b = f; break;
		case 1: r = 255 - f; g = 255; b = 0; break;
		default: r = 255; g = f; b = 0; break;
		}
	}
	return rgb565(r, g, b);
}

static instance_t *find(jlong ptr) {
	instance_t *i;
	for (i = instances; i != NULL; i = i->next)
		if ((jlong)(intptr_t)i == ptr)
			return i;
	return NULL;
}

static int cmpU16(const void *a, const void *b) {
	return (int)*(const uint16_t *)a - (int)*(const uint16_t *)b;
}

/* number of values in the sorted array below v */
static int rankOf(const uint16_t *sorted, int n, uint16_t v) {
	int lo = 0, hi = n;
	while (lo < hi) {
		int mid = (lo + hi) / 2;
		if (sorted[mid] < v) lo = mid + 1; else hi = mid;
	}
	return lo;
}

static int rangeStep(int t, int min, int max) {
	int s;
	if (t <= min) return 0;
	if (t >= max) return 15;
	s = (int)((long)(t - min) * 16 / (max - min));
	return s > 15 ? 15 : s;
}

JNIEXPORT jint JNICALL Java_telvezo_owlift_OwliftUsbJNI_n000(JNIEnv *env, jclass c, jlongArray ptrs, jint w, jint h) {
	instance_t *i;
	jlong p;
	if (ptrs == NULL || (*env)->GetArrayLength(env, ptrs) < 1 || w <= 0 || h <= 0 || w > 4096 || h > 4096)
		return ERR_ARG;
	i = calloc(1, sizeof(instance_t));
	if (i == NULL) return ERR_ARG;
	i->temps = calloc((size_t)w * h, sizeof(uint16_t));
	if (i->temps == NULL) { free(i); return ERR_ARG; }
	i->width = w;
	i->height = h;
	i->fd = -1;
	i->cfg.rangeMin = 28914;
	i->cfg.rangeMax = 32114;
	pthread_mutex_lock(&lock);
	i->next = instances;
	instances = i;
	pthread_mutex_unlock(&lock);
	p = (jlong)(intptr_t)i;
	(*env)->SetLongArrayRegion(env, ptrs, 0, 1, &p);
	return ERR_NONE;
}

JNIEXPORT void JNICALL Java_telvezo_owlift_OwliftUsbJNI_n001(JNIEnv *env, jclass c, jlong ptr) {
	instance_t **pp, *i = NULL;
	pthread_mutex_lock(&lock);
	for (pp = &instances; *pp != NULL; pp = &(*pp)->next)
		if ((jlong)(intptr_t)*pp == ptr) {
			i = *pp;
			*pp = i->next;
			break;
		}
	pthread_mutex_unlock(&lock);
	if (i != NULL) {
		free(i->temps);
		free(i);
	}
}

/* fills the device header: 12 little-endian words (versions, firmware, serial, limits) */
JNIEXPORT void JNICALL Java_telvezo_owlift_OwliftUsbJNI_n002(JNIEnv *env, jclass c, jlong ptr, jbyteArray buf, jint size) {
	uint16_t words[12];
	jbyte out[HEADER_SIZE];
	int k, n;
	instance_t *i;
	pthread_mutex_lock(&lock);
	i = find(ptr);
	if (i != NULL && buf != NULL) {
		memcpy(words, HEADER_WORDS, sizeof(HEADER_WORDS));
		words[8] = (uint16_t)i->width;
		words[9] = (uint16_t)i->height;
		words[10] = SENSOR_MIN;
		words[11] = SENSOR_MAX;
		for (k = 0; k < 12; k++) {
			out[k * 2] = (jbyte)(words[k] & 0xFF);
			out[k * 2 + 1] = (jbyte)(words[k] >> 8);
		}
		n = size < HEADER_SIZE ? size : HEADER_SIZE;
		if (n > (*env)->GetArrayLength(env, buf)) n = (*env)->GetArrayLength(env, buf);
		if (n > 0) (*env)->SetByteArrayRegion(env, buf, 0, n, out);
	}
	pthread_mutex_unlock(&lock);
}

/* copies the temperatures of the last converted frame, little-endian, row by row */
JNIEXPORT jint JNICALL Java_telvezo_owlift_OwliftUsbJNI_n003(JNIEnv *env, jclass c, jlong ptr, jbyteArray dst, jint size) {
	instance_t *i;
	jbyte *d;
	int n, k, ret = ERR_NONE;
	if (dst == NULL || size < 0) return ERR_ARG;
	pthread_mutex_lock(&lock);
	i = find(ptr);
	if (i == NULL) {
		ret = ERR_INSTANCE;
	} else {
		n = i->width * i->height * 2;
		if (n > size) n = size;
		if (n > (*env)->GetArrayLength(env, dst)) n = (*env)->GetArrayLength(env, dst);
		d = (*env)->GetByteArrayElements(env, dst, NULL);
		for (k = 0; k + 1 < n; k += 2) {
			d[k] = (jbyte)(i->temps[k / 2] & 0xFF);
			d[k + 1] = (jbyte)(i->temps[k / 2] >> 8);
		}
		(*env)->ReleaseByteArrayElements(env, dst, d, 0);
	}
	pthread_mutex_unlock(&lock);
	return ret;
}

/*
 * The decode proc: the instance's w x h temperatures from rows of sdw pixels of src into RGB565
 * rows of ddw pixels of dst, kept for readBuffer. Called with the lock held.
 */
static int decodeFrame(instance_t *i, int sdw, const unsigned char *s, int srcLen, int ddw, unsigned char *d, int dstLen,
		int decodeType) {
	uint16_t *sorted = NULL;
	int w = i->width, h = i->height, x, y, n = w * h, min, max, palette, agc;
	if ((decodeType & ~0xFFFF) == DECODE_PROC_TAG) decodeType &= 0xFFFF;
	palette = decodeType / 10;
	agc = decodeType % 10;
	if (decodeType < 60 || palette > 8 || agc > 2 || sdw < w || ddw < w
			|| srcLen < ((h - 1) * sdw + w) * 2 || dstLen < ((h - 1) * ddw + w) * 2)
		return ERR_ARG;
	for (y = 0; y < h; y++)
		for (x = 0; x < w; x++) {
			const unsigned char *p = s + (y * sdw + x) * 2;
			i->temps[y * w + x] = (uint16_t)(p[0] | (p[1] << 8));
		}
	min = i->cfg.rangeMin;
	max = i->cfg.rangeMax;
	if (agc != 0) {
		/* automatic gain: the frame's own range (linear) or its distribution (non-linear) */
		sorted = malloc((size_t)n * sizeof(uint16_t));
		if (sorted == NULL) return ERR_ARG;
		memcpy(sorted, i->temps, (size_t)n * sizeof(uint16_t));
		qsort(sorted, n, sizeof(uint16_t), cmpU16);
		min = sorted[0];
		max = sorted[n - 1];
	}
	for (y = 0; y < h; y++)
		for (x = 0; x < w; x++) {
			int t = i->temps[y * w + x], step;
			uint16_t col;
			unsigned char *q = d + (y * ddw + x) * 2;
			if (agc == 1)
				step = min == max ? 0 : rankOf(sorted, n, (uint16_t)t) * 16 / n;
			else
				step = rangeStep(t, min, max);
			col = paletteColor(palette, step);
			q[0] = (unsigned char)(col & 0xFF);
			q[1] = (unsigned char)(col >> 8);
		}
	free(sorted);
	i->frameHeld = 1;
	return ERR_NONE;
}

static jint decodeArrays(JNIEnv *env, jlong ptr, int sdw, jbyteArray src, jint srcLen, int ddw, jbyteArray dst, jint dstLen,
		int decodeType) {
	instance_t *i;
	jbyte *s, *d;
	int ret;
	if (src == NULL || dst == NULL) return ERR_ARG;
	if (srcLen > (*env)->GetArrayLength(env, src)) srcLen = (*env)->GetArrayLength(env, src);
	if (dstLen > (*env)->GetArrayLength(env, dst)) dstLen = (*env)->GetArrayLength(env, dst);
	pthread_mutex_lock(&lock);
	i = find(ptr);
	if (i == NULL) {
		ret = ERR_INSTANCE;
	} else {
		s = (*env)->GetByteArrayElements(env, src, NULL);
		d = (*env)->GetByteArrayElements(env, dst, NULL);
		ret = decodeFrame(i, sdw, (const unsigned char *)s, srcLen, ddw, (unsigned char *)d, dstLen, decodeType);
		(*env)->ReleaseByteArrayElements(env, src, s, JNI_ABORT);
		(*env)->ReleaseByteArrayElements(env, dst, d, 0);
	}
	pthread_mutex_unlock(&lock);
	return ret;
}

JNIEXPORT jint JNICALL Java_telvezo_owlift_OwliftUsbJNI_n004(JNIEnv *env, jclass c, jlong ptr, jint sdw, jbyteArray src, jint ddw, jbyteArray dst,
		jint dstBufLen, jint decodeType, jint convtype) {
	if (src == NULL || convtype != 1)
		return ERR_ARG;
	return decodeArrays(env, ptr, sdw, src, (*env)->GetArrayLength(env, src), ddw, dst, dstBufLen, decodeType);
}

/*
 * The stand-in USB driver (stubs/java/telvezo/usb/UvcCamera) calls the decode proc of USER_UE
 * frames through this: proc from createHandle, lib the instance, frames of w pixels a row.
 */
JNIEXPORT jint JNICALL Java_telvezo_usb_UvcCamera_decodeUserFrame(JNIEnv *env, jclass c, jlong proc, jlong lib, jbyteArray src,
		jint srcLen, jint w, jint h, jbyteArray dst, jint stride) {
	if ((proc & ~0xFFFFL) != DECODE_PROC_TAG || dst == NULL)
		return ERR_ARG;
	return decodeArrays(env, lib, w, src, srcLen, stride, dst, (*env)->GetArrayLength(env, dst), (int)(proc & 0xFFFF));
}

JNIEXPORT void JNICALL Java_telvezo_owlift_OwliftUsbJNI_n005(JNIEnv *env, jclass c, jlong ptr, jint min, jint max) {
	instance_t *i;
	pthread_mutex_lock(&lock);
	i = find(ptr);
	if (i != NULL && min < max) {
		i->cfg.rangeMin = min;
		i->cfg.rangeMax = max;
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_telvezo_owlift_OwliftUsbJNI_n006(JNIEnv *env, jclass c, jlong ptr) {
	int ret;
	pthread_mutex_lock(&lock);
	ret = find(ptr) == NULL ? ERR_INSTANCE : ERR_NONE;
	pthread_mutex_unlock(&lock);
	return ret;
}

/* the frame height the instance was made for */
JNIEXPORT jint JNICALL Java_telvezo_owlift_OwliftUsbJNI_n007(JNIEnv *env, jclass c, jlong ptr) {
	instance_t *i;
	int ret;
	pthread_mutex_lock(&lock);
	i = find(ptr);
	ret = i == NULL ? 0 : i->height;
	pthread_mutex_unlock(&lock);
	return ret;
}

JNIEXPORT void JNICALL Java_telvezo_owlift_OwliftUsbJNI_n008(JNIEnv *env, jclass c, jlong ptr, jint fd) {
	instance_t *i;
	pthread_mutex_lock(&lock);
	i = find(ptr);
	if (i != NULL) i->fd = fd;
	pthread_mutex_unlock(&lock);
}

/* ends the current frame; its temperatures stay readable until the next convert */
JNIEXPORT void JNICALL Java_telvezo_owlift_OwliftUsbJNI_n009(JNIEnv *env, jclass c, jlong ptr) {
	instance_t *i;
	pthread_mutex_lock(&lock);
	i = find(ptr);
	if (i != NULL) i->frameHeld = 0;
	pthread_mutex_unlock(&lock);
}

static int getField(jlong ptr, int which) {
	instance_t *i;
	int ret = 0;
	pthread_mutex_lock(&lock);
	i = find(ptr);
	if (i != NULL)
		ret = which == 0 ? i->frameHeld : which == 1 ? i->cfg.threshold : i->cfg.enabled;
	pthread_mutex_unlock(&lock);
	return ret;
}

static void setField(jlong ptr, int which, int v) {
	instance_t *i;
	pthread_mutex_lock(&lock);
	i = find(ptr);
	if (i != NULL) {
		if (which == 0) i->cfg.flag = v;
		else if (which == 1) i->cfg.threshold = v;
		else i->cfg.enabled = v;
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jboolean JNICALL Java_telvezo_owlift_OwliftUsbJNI_n010(JNIEnv *env, jclass c, jlong ptr) {
	return getField(ptr, 0) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_telvezo_owlift_OwliftUsbJNI_n011(JNIEnv *env, jclass c, jlong ptr, jboolean flag) {
	setField(ptr, 0, flag ? 1 : 0);
}

JNIEXPORT jint JNICALL Java_telvezo_owlift_OwliftUsbJNI_n012(JNIEnv *env, jclass c, jlong ptr) {
	return getField(ptr, 1);
}

JNIEXPORT void JNICALL Java_telvezo_owlift_OwliftUsbJNI_n013(JNIEnv *env, jclass c, jlong ptr, jint threshold) {
	setField(ptr, 1, threshold);
}

JNIEXPORT jboolean JNICALL Java_telvezo_owlift_OwliftUsbJNI_n014(JNIEnv *env, jclass c, jlong ptr) {
	return getField(ptr, 2) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_telvezo_owlift_OwliftUsbJNI_n015(JNIEnv *env, jclass c, jlong ptr, jboolean flag) {
	setField(ptr, 2, flag ? 1 : 0);
}

/* the handle of the instance's configuration (range, threshold, flags); negative when unknown */
JNIEXPORT jlong JNICALL Java_telvezo_owlift_OwliftUsbJNI_n016(JNIEnv *env, jclass c, jlong ptr) {
	instance_t *i;
	jlong ret;
	pthread_mutex_lock(&lock);
	i = find(ptr);
	ret = i == NULL ? -1 : (jlong)(intptr_t)&i->cfg;
	pthread_mutex_unlock(&lock);
	return ret;
}

/* applies the configuration of the instance that getHandle gave hdl for */
JNIEXPORT jint JNICALL Java_telvezo_owlift_OwliftUsbJNI_n017(JNIEnv *env, jclass c, jlong ptr, jlong hdl) {
	instance_t *i, *from;
	int ret = ERR_ARG;
	pthread_mutex_lock(&lock);
	i = find(ptr);
	if (i == NULL) {
		ret = ERR_INSTANCE;
	} else {
		for (from = instances; from != NULL; from = from->next)
			if ((jlong)(intptr_t)&from->cfg == hdl) {
				i->cfg = from->cfg;
				ret = ERR_NONE;
				break;
			}
	}
	pthread_mutex_unlock(&lock);
	return ret;
}

static cmd_slot_t *slotOf(instance_t *i, int module, int command, int create) {
	int k;
	for (k = 0; k < CMD_SLOTS; k++)
		if (i->cmds[k].used && i->cmds[k].module == module && i->cmds[k].command == command)
			return &i->cmds[k];
	if (create)
		for (k = 0; k < CMD_SLOTS; k++)
			if (!i->cmds[k].used) {
				i->cmds[k].used = 1;
				i->cmds[k].module = module;
				i->cmds[k].command = command;
				return &i->cmds[k];
			}
	return NULL;
}

/* send (write != 0) or receive the values of a module's command */
static jint transfer(JNIEnv *env, jlong ptr, jint module, jint command, jintArray data, jint size, int write) {
	instance_t *i;
	cmd_slot_t *slot;
	int ret = ERR_NONE;
	if (data == NULL || size < 0 || size > CMD_DATA || (*env)->GetArrayLength(env, data) < size)
		return ERR_ARG;
	pthread_mutex_lock(&lock);
	i = find(ptr);
	if (i == NULL) {
		ret = ERR_INSTANCE;
	} else {
		slot = slotOf(i, module, command, write);
		if (slot == NULL) {
			ret = ERR_ARG;
		} else if (write) {
			(*env)->GetIntArrayRegion(env, data, 0, size, slot->data);
			slot->size = size;
		} else {
			if (size > slot->size) ret = ERR_ARG;
			else (*env)->SetIntArrayRegion(env, data, 0, size, slot->data);
		}
	}
	pthread_mutex_unlock(&lock);
	return ret;
}

JNIEXPORT jint JNICALL Java_telvezo_owlift_OwliftUsbJNI_n018(JNIEnv *env, jclass c, jlong ptr, jint type, jint cmd, jintArray buffer, jint size) {
	return transfer(env, ptr, type, cmd, buffer, size, 1);
}

JNIEXPORT jint JNICALL Java_telvezo_owlift_OwliftUsbJNI_n019(JNIEnv *env, jclass c, jlong ptr, jint type, jint cmd, jintArray buffer, jint size) {
	return transfer(env, ptr, type, cmd, buffer, size, 0);
}

/* a command without data: answers 0 when it was sent before with process, else 18 */
JNIEXPORT jint JNICALL Java_telvezo_owlift_OwliftUsbJNI_n020(JNIEnv *env, jclass c, jlong ptr, jint module, jint command) {
	instance_t *i;
	int ret;
	pthread_mutex_lock(&lock);
	i = find(ptr);
	ret = i == NULL ? ERR_INSTANCE : slotOf(i, module, command, 0) == NULL ? ERR_ARG : ERR_NONE;
	pthread_mutex_unlock(&lock);
	return ret;
}

/* decode-proc handle of a decode type code (6x gray, 7x blue-orange, 8x rainbow; x = 0, 1, 2) */
JNIEXPORT jlong JNICALL Java_telvezo_owlift_OwliftUsbJNI_n100(JNIEnv *env, jclass c, jint type) {
	if (type < 60 || type > 82 || type % 10 > 2)
		return -1;
	return DECODE_PROC_TAG | type;
}

/* magnifies a w x h RGB565 frame (row stride sdw pixels) by mag into rows of ddw pixels */
JNIEXPORT jint JNICALL Java_telvezo_owlift_OwliftUsbJNI_n101(JNIEnv *env, jclass c, jint w, jint h, jint sdw, jint ddw, jint mag,
		jbyteArray src, jint srcLen, jbyteArray dst, jint dstLen) {
	jbyte *s, *d;
	int x, y, k, l;
	if (src == NULL || dst == NULL || w <= 0 || h <= 0 || mag <= 0 || sdw < w || ddw < w * mag
			|| srcLen > (*env)->GetArrayLength(env, src) || dstLen > (*env)->GetArrayLength(env, dst)
			|| (long)srcLen < ((long)(h - 1) * sdw + w) * 2
			|| (long)dstLen < ((long)(h * mag - 1) * ddw + (long)w * mag) * 2)
		return ERR_ARG;
	s = (*env)->GetByteArrayElements(env, src, NULL);
	d = (*env)->GetByteArrayElements(env, dst, NULL);
	for (y = 0; y < h; y++)
		for (x = 0; x < w; x++) {
			const jbyte *p = s + (y * sdw + x) * 2;
			for (k = 0; k < mag; k++)
				for (l = 0; l < mag; l++) {
					jbyte *q = d + ((y * mag + k) * ddw + x * mag + l) * 2;
					q[0] = p[0];
					q[1] = p[1];
				}
		}
	(*env)->ReleaseByteArrayElements(env, src, s, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, dst, d, 0);
	return ERR_NONE;
}
