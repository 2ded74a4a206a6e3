/*
 * libAVsonicboom: the sound codec behind com.lordevia.core.VoiceEncoder and VoiceDecoder.
 *
 * Sound: 16-bit little-endian mono PCM. A frame is sent as tones: each symbol lasts 20 ms
 * (n = sampleRate / 50 samples) and is one tone at a whole DFT bin of n, so that the tones of a
 * symbol do not leak into each other.
 *   preamble: three symbols of tone A, then one of tone B
 *   bytes:    type, length, payload (length bytes), CRC-16/CCITT of type, length and payload;
 *             a byte is two symbols, high nibble first, nibble v being the tone at bin 40 + 2 v
 * TYPE_1 payload: the text as UTF-8.
 * TYPE_2 payload: company id (4 bytes, big-endian, signed), message number (2 bytes), validation
 * code (UTF-8).
 * The decoder measures the tones (Goertzel) over the last n samples every n / 4 samples, waits for
 * the step from tone A to tone B, aligns on it to within n / 32 samples, then reads a symbol every
 * n samples. A symbol with no clear tone ends the frame; a frame whose CRC fails is dropped.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define TYPE_1 1
#define TYPE_2 2
#define MAX_ENCODER_INDEX 65535
#define MAX_PAYLOAD 255
#define SYMBOL_RATE 50
#define DATA_BIN 40
#define TONE_A 16
#define TONE_B 17
#define TONES 18
#define PREAMBLE_A 3
#define AMPLITUDE 20000.0
#define MIN_PURITY 0.5
#define RING 32768
#define HISTORY 16

enum { SEARCH, ALIGN, READ };

typedef struct {
    int company_id;
    int sample_rate;
    double phase;
} Encoder;

typedef struct {
    int n, hop;
    float ring[RING];
    int64_t count;
    signed char best[HISTORY];
    int state;
    int64_t mark;
    uint8_t frame[MAX_PAYLOAD + 4];
    int nibbles, need;
} Decoder;

typedef struct {
    JNIEnv *env;
    jobject thiz;
    jmethodID get, put;
    jbyteArray buf;
    uint8_t *bytes;
    jsize size, filled;
    int stopped;
} Output;

static int tone_bin(int tone) {
    return tone < 16 ? DATA_BIN + 2 * tone : DATA_BIN + 34 + 4 * (tone - TONE_A);
}

static uint16_t crc16(const uint8_t *data, int len) {
    uint16_t crc = 0xFFFF;
    for (int i = 0; i < len; i++) {
        crc ^= (uint16_t) (data[i] << 8);
        for (int b = 0; b < 8; b++) crc = crc & 0x8000 ? (uint16_t) ((crc << 1) ^ 0x1021) : (uint16_t) (crc << 1);
    }
    return crc;
}

static jfieldID state_field(JNIEnv *env, jobject thiz, const char *name) {
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), name, "J");
}

static void *get_state(JNIEnv *env, jobject thiz, const char *name) {
    return (void *) (intptr_t) (*env)->GetLongField(env, thiz, state_field(env, thiz, name));
}

static void set_state(JNIEnv *env, jobject thiz, const char *name, void *state) {
    (*env)->SetLongField(env, thiz, state_field(env, thiz, name), (jlong) (intptr_t) state);
}

static jmethodID method(JNIEnv *env, jobject thiz, const char *name, const char *sig) {
    return (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), name, sig);
}

/* ---- encoder ---- */

static void flush(Output *o) {
    JNIEnv *env = o->env;
    (*env)->SetByteArrayRegion(env, o->buf, 0, o->filled, (const jbyte *) o->bytes);
    (*env)->CallVoidMethod(env, o->thiz, o->put, o->filled);
    (*env)->DeleteLocalRef(env, o->buf);
    o->buf = NULL;
}

static void put_byte(Output *o, uint8_t b) {
    if (o->stopped) return;
    if (!o->buf) {
        JNIEnv *env = o->env;
        o->buf = (*env)->CallObjectMethod(env, o->thiz, o->get);
        o->size = o->buf && !(*env)->ExceptionCheck(env) ? (*env)->GetArrayLength(env, o->buf) : 0;
        if (o->size == 0) {
            o->buf = NULL;
            o->stopped = 1;
            return;
        }
        o->bytes = realloc(o->bytes, o->size);
        o->filled = 0;
    }
    o->bytes[o->filled++] = b;
    if (o->filled == o->size) flush(o);
}

static void put_tone(Encoder *e, Output *o, int tone) {
    int n = e->sample_rate / SYMBOL_RATE;
    double step = 2 * M_PI * tone_bin(tone) / n;
    for (int i = 0; i < n && !o->stopped; i++) {
        int16_t s = (int16_t) lrint(AMPLITUDE * sin(e->phase));
        e->phase = fmod(e->phase + step, 2 * M_PI);
        put_byte(o, (uint8_t) (s & 0xFF));
        put_byte(o, (uint8_t) ((s >> 8) & 0xFF));
    }
}

static void send_frame(JNIEnv *env, jobject thiz, int type, const uint8_t *payload, int len) {
    Encoder *e = get_state(env, thiz, "mNativeEncoder");
    if (!e || e->sample_rate < SYMBOL_RATE || len > MAX_PAYLOAD) return;
    uint8_t frame[MAX_PAYLOAD + 4];
    jint tokens[MAX_PAYLOAD + 4];
    int size = len + 4;
    frame[0] = (uint8_t) type;
    frame[1] = (uint8_t) len;
    memcpy(frame + 2, payload, len);
    uint16_t crc = crc16(frame, len + 2);
    frame[len + 2] = (uint8_t) (crc >> 8);
    frame[len + 3] = (uint8_t) (crc & 0xFF);

    for (int i = 0; i < size; i++) tokens[i] = frame[i];
    jintArray reported = (*env)->NewIntArray(env, size);
    (*env)->SetIntArrayRegion(env, reported, 0, size, tokens);
    (*env)->CallVoidMethod(env, thiz, method(env, thiz, "onToken", "([I)V"), reported);
    (*env)->DeleteLocalRef(env, reported);
    if ((*env)->ExceptionCheck(env)) return;

    Output o = { .env = env, .thiz = thiz, .get = method(env, thiz, "getBuffer", "()[B"),
            .put = method(env, thiz, "freeBuffer", "(I)V") };
    for (int i = 0; i < PREAMBLE_A; i++) put_tone(e, &o, TONE_A);
    put_tone(e, &o, TONE_B);
    for (int i = 0; i < size; i++) {
        put_tone(e, &o, frame[i] >> 4);
        put_tone(e, &o, frame[i] & 0x0F);
    }
    if (o.buf) flush(&o);
    free(o.bytes);
}

/* The company id as a decimal number, or -1 when it is not one. */
static int parse_company(JNIEnv *env, jstring companyId) {
    if (!companyId) return -1;
    const char *text = (*env)->GetStringUTFChars(env, companyId, NULL);
    char *end;
    long value = strtol(text, &end, 10);
    int id = text[0] >= '0' && text[0] <= '9' && *end == '\0' && value <= INT32_MAX ? (int) value : -1;
    (*env)->ReleaseStringUTFChars(env, companyId, text);
    return id;
}

JNIEXPORT void JNICALL Java_com_lordevia_core_VoiceEncoder_initSB(JNIEnv *env, jobject thiz, jobject context,
        jstring companyId, jstring appId) {
    Encoder *e = get_state(env, thiz, "mNativeEncoder");
    if (!e) {
        e = calloc(1, sizeof(Encoder));
        set_state(env, thiz, "mNativeEncoder", e);
    }
    e->company_id = parse_company(env, companyId);
}

JNIEXPORT void JNICALL Java_com_lordevia_core_VoiceEncoder_startSB(JNIEnv *env, jobject thiz, jint sampleRate, jint bufSize) {
    Encoder *e = get_state(env, thiz, "mNativeEncoder");
    if (!e) return;
    e->sample_rate = sampleRate;
    e->phase = 0;
}

JNIEXPORT void JNICALL Java_com_lordevia_core_VoiceEncoder_encodeMsgSB(JNIEnv *env, jobject thiz, jintArray tokens, jint len) {
    uint8_t text[MAX_PAYLOAD + 4];
    int n = 0;
    jsize count = (*env)->GetArrayLength(env, tokens);
    if (len > count) len = count;
    jint *t = (*env)->GetIntArrayElements(env, tokens, NULL);
    /* The tokens are UTF-16 code units; the frame carries UTF-8. */
    for (int i = 0; i < len && n <= MAX_PAYLOAD; i++) {
        uint32_t c = (uint32_t) t[i];
        if (c >= 0xD800 && c < 0xDC00 && i + 1 < len && t[i + 1] >= 0xDC00 && t[i + 1] < 0xE000) {
            c = 0x10000 + ((c - 0xD800) << 10) + (uint32_t) (t[++i] - 0xDC00);
        }
        if (c < 0x80) {
            text[n++] = (uint8_t) c;
        } else if (c < 0x800) {
            text[n++] = (uint8_t) (0xC0 | c >> 6);
            text[n++] = (uint8_t) (0x80 | (c & 0x3F));
        } else if (c < 0x10000) {
            text[n++] = (uint8_t) (0xE0 | c >> 12);
            text[n++] = (uint8_t) (0x80 | ((c >> 6) & 0x3F));
            text[n++] = (uint8_t) (0x80 | (c & 0x3F));
        } else {
            text[n++] = (uint8_t) (0xF0 | c >> 18);
            text[n++] = (uint8_t) (0x80 | ((c >> 12) & 0x3F));
            text[n++] = (uint8_t) (0x80 | ((c >> 6) & 0x3F));
            text[n++] = (uint8_t) (0x80 | (c & 0x3F));
        }
    }
    (*env)->ReleaseIntArrayElements(env, tokens, t, JNI_ABORT);
    send_frame(env, thiz, TYPE_1, text, n);
}

JNIEXPORT void JNICALL Java_com_lordevia_core_VoiceEncoder_encodeSB(JNIEnv *env, jobject thiz, jint messageNum,
        jstring textMsg, jstring extraTextMsgDate, jstring validationCode, jstring textDescription) {
    Encoder *e = get_state(env, thiz, "mNativeEncoder");
    if (!e || messageNum < 0 || messageNum > MAX_ENCODER_INDEX) return;
    uint8_t payload[MAX_PAYLOAD];
    uint32_t company = (uint32_t) e->company_id;
    payload[0] = (uint8_t) (company >> 24);
    payload[1] = (uint8_t) (company >> 16);
    payload[2] = (uint8_t) (company >> 8);
    payload[3] = (uint8_t) company;
    payload[4] = (uint8_t) (messageNum >> 8);
    payload[5] = (uint8_t) messageNum;
    int len = 6;
    if (validationCode) {
        const char *code = (*env)->GetStringUTFChars(env, validationCode, NULL);
        size_t code_len = strlen(code);
        if (code_len > MAX_PAYLOAD - 6) code_len = MAX_PAYLOAD - 6;
        memcpy(payload + 6, code, code_len);
        len += (int) code_len;
        (*env)->ReleaseStringUTFChars(env, validationCode, code);
    }
    send_frame(env, thiz, TYPE_2, payload, len);
}

JNIEXPORT void JNICALL Java_com_lordevia_core_VoiceEncoder_stopSB(JNIEnv *env, jobject thiz) {
    Encoder *e = get_state(env, thiz, "mNativeEncoder");
    if (e) e->phase = 0;
}

JNIEXPORT void JNICALL Java_com_lordevia_core_VoiceEncoder_uninitSB(JNIEnv *env, jobject thiz) {
    free(get_state(env, thiz, "mNativeEncoder"));
    set_state(env, thiz, "mNativeEncoder", NULL);
}

JNIEXPORT jint JNICALL Java_com_lordevia_core_VoiceEncoder_getMaxEncoderIndex(JNIEnv *env, jobject thiz) {
    return MAX_ENCODER_INDEX;
}

/* ---- decoder ---- */

static double energy(const Decoder *d, int64_t start, int bin) {
    double c = 2 * cos(2 * M_PI * bin / d->n), s1 = 0, s2 = 0;
    for (int i = 0; i < d->n; i++) {
        double s0 = d->ring[(start + i) & (RING - 1)] + c * s1 - s2;
        s2 = s1;
        s1 = s0;
    }
    return s1 * s1 + s2 * s2 - c * s1 * s2;
}

/* The tone that holds most of the energy of the n samples from start, or -1 when none does. */
static int tone_at(const Decoder *d, int64_t start) {
    double sum = 0, top = 0;
    int best = -1;
    for (int t = 0; t < TONES; t++) {
        double e = energy(d, start, tone_bin(t));
        sum += e;
        if (e > top) {
            top = e;
            best = t;
        }
    }
    return top > MIN_PURITY * sum ? best : -1;
}

static jbyteArray new_bytes(JNIEnv *env, const void *data, int len) {
    jbyteArray array = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, array, 0, len, (const jbyte *) data);
    return array;
}

static void deliver(JNIEnv *env, jobject thiz, const Decoder *d) {
    const uint8_t *f = d->frame, *p = f + 2;
    int len = f[1];
    uint16_t crc = crc16(f, len + 2);
    if (f[len + 2] != crc >> 8 || f[len + 3] != (crc & 0xFF)) return;

    jint user = -1, num = 0;
    char digits[8];
    const void *message = p;
    int message_len = len, code_len = 0;
    if (f[0] == TYPE_2 && len >= 6) {
        user = (jint) ((uint32_t) p[0] << 24 | (uint32_t) p[1] << 16 | (uint32_t) p[2] << 8 | p[3]);
        num = p[4] << 8 | p[5];
        message_len = snprintf(digits, sizeof(digits), "%d", num);
        message = digits;
        code_len = len - 6;
    } else if (f[0] != TYPE_1) {
        return;
    }
    jbyteArray m = new_bytes(env, message, message_len);
    jbyteArray v = new_bytes(env, p + len - code_len, code_len);
    (*env)->CallVoidMethod(env, thiz, method(env, thiz, "onRecognized", "(II[B[B)V"), user, num, m, v);
    (*env)->DeleteLocalRef(env, m);
    (*env)->DeleteLocalRef(env, v);
}

static void read_symbol(JNIEnv *env, jobject thiz, Decoder *d) {
    int t = tone_at(d, d->mark);
    d->mark += d->n;
    if (t < 0 || t >= 16) {
        d->state = SEARCH;
        return;
    }
    uint8_t *b = &d->frame[d->nibbles / 2];
    *b = d->nibbles % 2 ? (uint8_t) (*b | t) : (uint8_t) (t << 4);
    if (++d->nibbles == 4) d->need = 2 * (d->frame[1] + 4);
    if (d->nibbles == d->need) {
        d->state = SEARCH;
        deliver(env, thiz, d);
    }
}

/* B began between n and n / 4 samples before mark: take the start that best splits A from B. */
static void align(Decoder *d) {
    double top = -1;
    int64_t start = d->mark;
    for (int64_t b = d->mark - d->n; b <= d->mark - d->n / 4; b += d->n / 32 + 1) {
        double e = energy(d, b, tone_bin(TONE_B)) + energy(d, b - d->n, tone_bin(TONE_A));
        if (e > top) {
            top = e;
            start = b;
        }
    }
    d->state = READ;
    d->mark = start + d->n;
    d->nibbles = 0;
    d->need = 4;
}

static int seen(const Decoder *d, int64_t hop) {
    return d->best[(hop + HISTORY) % HISTORY];
}

static void feed(JNIEnv *env, jobject thiz, Decoder *d, float sample) {
    d->ring[d->count & (RING - 1)] = sample;
    d->count++;
    if (d->count % d->hop == 0 && d->count >= d->n) {
        int64_t h = d->count / d->hop;
        int t = tone_at(d, d->count - d->n);
        d->best[h % HISTORY] = (signed char) t;
        if (d->state == SEARCH && t == TONE_B && seen(d, h - 1) != TONE_B
                && seen(d, h - 4) == TONE_A && seen(d, h - 8) == TONE_A) {
            d->state = ALIGN;
            d->mark = d->count;
        }
    }
    if (d->state == ALIGN && d->count == d->mark + d->n) align(d);
    if (d->state == READ && d->count == d->mark + d->n) read_symbol(env, thiz, d);
}

JNIEXPORT void JNICALL Java_com_lordevia_core_VoiceDecoder_initVR(JNIEnv *env, jobject thiz, jobject context,
        jstring companyId, jstring appId) {
    if (!get_state(env, thiz, "mNativeDecoder")) set_state(env, thiz, "mNativeDecoder", calloc(1, sizeof(Decoder)));
}

JNIEXPORT void JNICALL Java_com_lordevia_core_VoiceDecoder_startVR(JNIEnv *env, jobject thiz, jint sampleRate, jint bufSize) {
    Decoder *d = get_state(env, thiz, "mNativeDecoder");
    if (!d || sampleRate < SYMBOL_RATE * 4 || sampleRate / SYMBOL_RATE * 4 > RING) return;
    d->n = sampleRate / SYMBOL_RATE;
    d->hop = d->n / 4;
    d->count = 0;
    d->state = SEARCH;
    memset(d->best, -1, sizeof(d->best));
}

JNIEXPORT void JNICALL Java_com_lordevia_core_VoiceDecoder_decodeSB(JNIEnv *env, jobject thiz, jbyteArray data, jint len) {
    Decoder *d = get_state(env, thiz, "mNativeDecoder");
    if (!d || !d->n) return;
    jsize count = (*env)->GetArrayLength(env, data);
    if (len > count) len = count;
    jbyte *b = (*env)->GetByteArrayElements(env, data, NULL);
    for (int i = 0; i + 1 < len && !(*env)->ExceptionCheck(env); i += 2) {
        feed(env, thiz, d, (int16_t) ((b[i] & 0xFF) | (b[i + 1] << 8)) / 32768.0f);
    }
    (*env)->ReleaseByteArrayElements(env, data, b, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_com_lordevia_core_VoiceDecoder_stopVR(JNIEnv *env, jobject thiz) {
    Decoder *d = get_state(env, thiz, "mNativeDecoder");
    if (d) d->n = 0;
}

JNIEXPORT void JNICALL Java_com_lordevia_core_VoiceDecoder_uninitVR(JNIEnv *env, jobject thiz) {
    free(get_state(env, thiz, "mNativeDecoder"));
    set_state(env, thiz, "mNativeDecoder", NULL);
}

JNIEXPORT jint JNICALL Java_com_lordevia_core_VoiceDecoder_getMaxEncoderIndex(JNIEnv *env, jobject thiz) {
    return MAX_ENCODER_INDEX;
}
