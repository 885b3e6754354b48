/*
 * Stand-in for the player's native engine libMain: no demodulation, decoding or rendering.
 * Every answer is computed from the simulated broadcast file (env HYPERPLAYER_AIR, else
 * air.txt in EGLActivity.getApplicationDir()); a USB dongle is driven through the Java
 * receiver class named by the file's "tuner" line, after handing the broadcast's signal % at the
 * tuned frequency to the SDK stand-in (com.api.It9300.signal), from which its lock and levels follow.
 */
#define _POSIX_C_SOURCE 200809L
#include <jni.h>
#include <ctype.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#define N(name) JNIEXPORT jint JNICALL Java_melrarix_hyperplayer_Native_##name
#define MAXCH 256
#define MAXEV 1024
#define CHUNK (80 * 188)

typedef struct
{
    int mode, freq, signal, sid, audio_only, enc, w, h, bandw, nlang;
    char lang[8][5], name[128];
} Chan;

typedef struct
{
    int sid;
    long time;
    char title[128];
} Event;

/* g_jmu guards the Java objects (receiver, audio port) and is taken before g_mu; g_mu guards
   the rest and is never held across a Java call. */
static pthread_mutex_t g_mu = PTHREAD_MUTEX_INITIALIZER, g_jmu = PTHREAD_MUTEX_INITIALIZER;
static pthread_mutex_t g_imu = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t g_cv = PTHREAD_COND_INITIALIZER;
static JavaVM *g_vm;
static int g_ready, g_nch, g_nev, g_nscan, g_playing, g_lang, g_fx, g_mode, g_wifi_open;
static int g_hw, g_sub, g_amode, g_dmode, g_file, g_paused, g_mxl;
static long long g_pos, g_dur, g_video;
static char g_chip[32];
static Chan g_ch[MAXCH], g_scan[MAXCH], g_play;
static Event g_ev[MAXEV];
static FILE *g_rec;
static unsigned char g_null[CHUNK];
static jbyte g_zero[4096];
static jclass g_egl, g_sdk;
static jobject g_rx, g_ap;
static jmethodID g_build_ap, g_appdir, g_wifi_ip, g_lock_ch, g_pid, g_rlock, g_runlock, g_rclose;
static jmethodID g_aplock, g_apunlock, g_apclose;
static jfieldID g_air;

static int exc(JNIEnv *e)
{
    if (! (*e)->ExceptionCheck(e))
        return 0;
    (*e)->ExceptionDescribe(e);
    (*e)->ExceptionClear(e);
    return 1;
}

static long long now_ms(clockid_t c)
{
    struct timespec t;
    clock_gettime(c, &t);
    return t.tv_sec * 1000LL + t.tv_nsec / 1000000;
}

static void jinit(JNIEnv *e)
{
    pthread_mutex_lock(&g_imu);
    jclass c = g_egl ? NULL : (*e)->FindClass(e, "melrarix/hyperplayer/EGLActivity");
    if (! exc(e) && c)
    {
        g_build_ap = (*e)->GetStaticMethodID(e, c, "buildAudioPort", "(IIII)Lmelrarix/hyperplayer/AudioPortAndroid;");
        g_appdir = (*e)->GetStaticMethodID(e, c, "getApplicationDir", "()Ljava/lang/String;");
        g_wifi_ip = (*e)->GetStaticMethodID(e, c, "get_wifi_ip", "()I");
        if (! exc(e))
            g_egl = (*e)->NewGlobalRef(e, c);
    }
    pthread_mutex_unlock(&g_imu);
}

static void read_air(JNIEnv *e)
{
    char path[1024] = "", line[512], langs[64];
    const char *p = getenv("HYPERPLAYER_AIR");
    if (p)
        snprintf(path, sizeof path, "%s", p);
    else if (g_egl)
    {
        jstring s = (*e)->CallStaticObjectMethod(e, g_egl, g_appdir);
        if (! exc(e) && s)
        {
            p = (*e)->GetStringUTFChars(e, s, NULL);
            snprintf(path, sizeof path, "%s/air.txt", p);
            (*e)->ReleaseStringUTFChars(e, s, p);
        }
    }
    FILE *f = fopen(path, "r");
    pthread_mutex_lock(&g_mu);
    g_nch = g_nev = 0;
    g_chip[0] = 0;
    while (f && fgets(line, sizeof line, f))
    {
        Chan *c = &g_ch[g_nch];
        Event *v = &g_ev[g_nev];
        int n = 0, y, mo, d, h, mi, s;
        char *cut = strpbrk(line, "#\r\n");
        if (cut)
            *cut = 0;
        if (sscanf(line, " tuner %31s", g_chip) == 1)
            continue;
        if (g_nch < MAXCH && sscanf(line, " channel %d %d %d %d %d %d %d %d %63s %n", &c->mode, &c->freq,
                &c->signal, &c->sid, &c->audio_only, &c->enc, &c->w, &c->h, langs, &n) == 9 && n)
        {
            char *save, *l = strcmp(langs, "-") ? strtok_r(langs, ",", &save) : NULL;
            for (c->nlang = 0; l && c->nlang < 8; l = strtok_r(NULL, ",", &save))
                snprintf(c->lang[c->nlang++], 5, "%s", l);
            snprintf(c->name, sizeof c->name, "%s", line + n);
            g_nch ++;
        }
        else if (g_nev < MAXEV && sscanf(line, " epg %d %d-%d-%d-%d.%d.%d %n", &v->sid, &y, &mo, &d, &h, &mi, &s, &n) == 7 && n)
        {
            struct tm t = { .tm_year = y - 1900, .tm_mon = mo - 1, .tm_mday = d, .tm_hour = h, .tm_min = mi, .tm_sec = s, .tm_isdst = -1 };
            v->time = mktime(&t);
            snprintf(v->title, sizeof v->title, "%s", line + n);
            g_nev ++;
        }
    }
    pthread_mutex_unlock(&g_mu);
    if (f)
        fclose(f);
}

static int near(const Chan *c, int mode, int freq, int bandw)
{
    return c->mode == mode && abs(c->freq - freq) <= bandw / 2;
}

static int pids_of(const Chan *c, int *pids)
{
    int base = 0x100 + (c->sid & 0xff) * 16, n = 0;
    if (! c->audio_only)
        pids[n ++] = base + 1;
    for (int i = 0; i < c->nlang; i ++)
        pids[n ++] = base + 2 + i;
    return n;
}

static void put16(JNIEnv *e, jshortArray a, const char *s)
{
    jchar buf[256];
    jstring js = (*e)->NewStringUTF(e, s);
    jsize n = (*e)->GetStringLength(e, js), max = (*e)->GetArrayLength(e, a) - 1;
    if (n > max)
        n = max;
    if (n > 255)
        n = 255;
    (*e)->GetStringRegion(e, js, 0, n, buf);
    buf[n] = 0;
    (*e)->SetShortArrayRegion(e, a, 0, n + 1, (jshort *) buf);
    (*e)->DeleteLocalRef(e, js);
}

static void seti(JNIEnv *e, jobject o, const char *field, int v)
{
    jclass k = (*e)->GetObjectClass(e, o);
    (*e)->SetIntField(e, o, (*e)->GetFieldID(e, k, field, "I"), v);
    (*e)->DeleteLocalRef(e, k);
    exc(e);
}

/* The callers below hold g_jmu. */
static int lock_rx(JNIEnv *e, int mode, int freq, int bandw, int plp)
{
    int s = 0;
    if (! g_rx)
        return 0;
    pthread_mutex_lock(&g_mu);
    for (int i = 0; i < g_nch; i ++)
        if (near(&g_ch[i], mode, freq, bandw) && g_ch[i].signal > s)
            s = g_ch[i].signal;
    pthread_mutex_unlock(&g_mu);
    (*e)->SetStaticIntField(e, g_sdk, g_air, s);
    int r = (*e)->CallIntMethod(e, g_rx, g_lock_ch, mode, freq, bandw, plp);
    return exc(e) ? -1 : r;
}

static void pid_filter(JNIEnv *e, int idx, int mode, int pid)
{
    if (g_mxl) /* Mxl691Receiver: index, pid or mode, add */
        (*e)->CallIntMethod(e, g_rx, g_pid, idx, mode < 0 ? mode : pid, mode > 0);
    else
        (*e)->CallIntMethod(e, g_rx, g_pid, idx, mode, pid);
    exc(e);
}

static void drop_ap(JNIEnv *e)
{
    if (! g_ap)
        return;
    (*e)->CallIntMethod(e, g_ap, g_apclose);
    exc(e);
    (*e)->DeleteGlobalRef(e, g_ap);
    g_ap = NULL;
}

static void close_dev(JNIEnv *e)
{
    pthread_mutex_lock(&g_jmu);
    drop_ap(e);
    if (g_rx)
    {
        (*e)->CallIntMethod(e, g_rx, g_rclose);
        exc(e);
        (*e)->DeleteGlobalRef(e, g_rx);
    }
    pthread_mutex_lock(&g_mu);
    g_rx = NULL;
    g_playing = g_nscan = g_wifi_open = 0;
    if (g_rec)
        fclose(g_rec);
    g_rec = NULL;
    pthread_mutex_unlock(&g_mu);
    pthread_mutex_unlock(&g_jmu);
}

/* Every 10 ms: clocks move on, the receiver's ring is drained (into the recording), the audio
   port gets its free frames back silent. */
static void *engine(void *arg)
{
    JNIEnv *e;
    struct timespec next;
    long long last = now_ms(CLOCK_MONOTONIC);
    (*g_vm)->AttachCurrentThreadAsDaemon(g_vm, (void **) &e, NULL);
    clock_gettime(CLOCK_MONOTONIC, &next);
    for (;;)
    {
        if ((next.tv_nsec += 10000000) >= 1000000000)
            next.tv_sec ++, next.tv_nsec -= 1000000000;
        if (now_ms(CLOCK_MONOTONIC) - last > 1000)
            clock_gettime(CLOCK_MONOTONIC, &next);
        clock_nanosleep(CLOCK_MONOTONIC, TIMER_ABSTIME, &next, NULL);
        long long t = now_ms(CLOCK_MONOTONIC), dt = t - last;
        last = t;
        pthread_mutex_lock(&g_mu);
        if (g_playing && ! g_play.audio_only && g_play.signal > 0)
            g_video = now_ms(CLOCK_REALTIME);
        if (g_file && ! g_paused && g_pos < g_dur)
        {
            g_pos = g_pos + dt < g_dur ? g_pos + dt : g_dur;
            g_video = now_ms(CLOCK_REALTIME);
        }
        if (g_rec && ! g_rx)
            fwrite(g_null, CHUNK, 1, g_rec);
        pthread_mutex_unlock(&g_mu);
        if (pthread_mutex_trylock(&g_jmu))
            continue;
        (*e)->PushLocalFrame(e, 16);
        for (int i = 0; g_rx && i < 128; i ++)
        {
            jbyteArray b = (*e)->CallObjectMethod(e, g_rx, g_rlock);
            if (exc(e) || ! b)
                break;
            jsize n = (*e)->GetArrayLength(e, b);
            jbyte *p = (*e)->GetByteArrayElements(e, b, NULL);
            pthread_mutex_lock(&g_mu);
            if (g_rec)
                fwrite(p, 1, n, g_rec);
            pthread_mutex_unlock(&g_mu);
            (*e)->ReleaseByteArrayElements(e, b, p, JNI_ABORT);
            (*e)->DeleteLocalRef(e, b);
            (*e)->CallIntMethod(e, g_rx, g_runlock);
            if (exc(e))
                break;
        }
        for (int i = 0; g_ap && i < 8; i ++)
        {
            jbyteArray b = (*e)->CallObjectMethod(e, g_ap, g_aplock);
            if (exc(e) || ! b)
                break;
            jsize n = (*e)->GetArrayLength(e, b);
            (*e)->SetByteArrayRegion(e, b, 0, n < 4096 ? n : 4096, g_zero);
            (*e)->DeleteLocalRef(e, b);
            (*e)->CallIntMethod(e, g_ap, g_apunlock);
            if (exc(e))
                break;
        }
        (*e)->PopLocalFrame(e, NULL);
        pthread_mutex_unlock(&g_jmu);
    }
    return arg;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    pthread_t t;
    g_vm = vm;
    for (int i = 0; i < CHUNK; i += 188)
        memcpy(memset(g_null + i, 0xff, 188), "\x47\x1f\xff\x10", 4);
    pthread_create(&t, NULL, engine, NULL);
    pthread_detach(t);
    return JNI_VERSION_1_6;
}

static void log_text(JNIEnv *e, jstring s)
{
    const char *p = (*e)->GetStringUTFChars(e, s, NULL);
    size_t n = strlen(p);
    fprintf(stderr, "%s%s", p, n && p[n - 1] == '\n' ? "" : "\n");
    (*e)->ReleaseStringUTFChars(e, s, p);
}

JNIEXPORT void JNICALL Java_melrarix_hyperplayer_Util_log0(JNIEnv *e, jclass c, jstring s)
{
    log_text(e, s);
}

JNIEXPORT void JNICALL Java_melrarix_hyperplayer_Native_log_1line(JNIEnv *e, jclass c, jstring s)
{
    log_text(e, s);
}

JNIEXPORT void JNICALL Java_melrarix_hyperplayer_EGLActivity_nativeInit(JNIEnv *e, jclass c)
{
    jinit(e);
    read_air(e);
    pthread_mutex_lock(&g_mu);
    g_ready = 1;
    pthread_cond_broadcast(&g_cv);
    pthread_mutex_unlock(&g_mu);
}

JNIEXPORT void JNICALL Java_melrarix_hyperplayer_EGLActivity_nativeQuit(JNIEnv *e, jclass c)
{
    close_dev(e);
    pthread_mutex_lock(&g_mu);
    g_file = g_paused = g_hw = g_sub = g_amode = g_dmode = 0;
    g_pos = g_dur = 0;
    pthread_mutex_unlock(&g_mu);
}

JNIEXPORT void JNICALL Java_melrarix_hyperplayer_EGLActivity_nativeEvent(JNIEnv *e, jclass c, jint type, jint code, jint hsb, jint lsb)
{
}

N(wait_1ready)(JNIEnv *e, jclass c)
{
    pthread_mutex_lock(&g_mu);
    while (! g_ready)
        pthread_cond_wait(&g_cv, &g_mu);
    pthread_mutex_unlock(&g_mu);
    return 0;
}

N(set_1devicefx)(JNIEnv *e, jclass c, jint flag)
{
    g_fx = flag;
    return 0;
}

N(open_1device)(JNIEnv *e, jclass c, jint mode)
{
    char cls[96], sig[100];
    jinit(e);
    read_air(e);
    pthread_mutex_lock(&g_mu);
    int wifi = g_fx & 2, open = g_rx != NULL, chip = g_chip[0] != 0;
    g_mode = mode;
    snprintf(cls, sizeof cls, "melrarix/hyperplayer/%c%sReceiver", toupper(g_chip[0]), chip ? g_chip + 1 : "");
    pthread_mutex_unlock(&g_mu);
    if (wifi)
    {
        int ip = g_egl ? (*e)->CallStaticIntMethod(e, g_egl, g_wifi_ip) : 0;
        if (exc(e))
            ip = 0;
        pthread_mutex_lock(&g_mu);
        g_wifi_open = ip != 0;
        pthread_mutex_unlock(&g_mu);
        return ip ? 0 : -1;
    }
    if (open)
        return 0;
    if (! chip)
        return -1;
    snprintf(sig, sizeof sig, "()L%s;", cls);
    pthread_mutex_lock(&g_jmu);
    jclass k = g_rx ? NULL : (*e)->FindClass(e, cls);
    if (! exc(e) && k)
    {
        jmethodID build = (*e)->GetStaticMethodID(e, k, "build", sig);
        jobject o = exc(e) ? NULL : (*e)->CallStaticObjectMethod(e, k, build);
        if (! exc(e) && o)
        {
            g_lock_ch = (*e)->GetMethodID(e, k, "lock_channel", "(IIII)I");
            g_pid = (*e)->GetMethodID(e, k, "pid_filter", "(III)I");
            g_rlock = (*e)->GetMethodID(e, k, "lock", "()[B");
            g_runlock = (*e)->GetMethodID(e, k, "unlock", "()I");
            g_rclose = (*e)->GetMethodID(e, k, "close", "()I");
            jclass sdk = exc(e) ? NULL : (*e)->FindClass(e, "com/api/It9300");
            g_air = exc(e) || ! sdk ? NULL : (*e)->GetStaticFieldID(e, sdk, "signal", "I");
            if (! exc(e) && g_air)
            {
                if (g_sdk)
                    (*e)->DeleteGlobalRef(e, g_sdk);
                g_sdk = (*e)->NewGlobalRef(e, sdk);
                pthread_mutex_lock(&g_mu);
                g_rx = (*e)->NewGlobalRef(e, o);
                g_mxl = strstr(cls, "Mxl691") != NULL;
                pthread_mutex_unlock(&g_mu);
            }
        }
    }
    int r = g_rx ? 0 : -1;
    pthread_mutex_unlock(&g_jmu);
    return r;
}

N(close_1device)(JNIEnv *e, jclass c)
{
    close_dev(e);
    return 0;
}

N(scan_1dvb)(JNIEnv *e, jclass c, jint mode, jint freq, jint bandw)
{
    int here = 0, n;
    pthread_mutex_lock(&g_mu);
    int open = (g_fx & 2) ? g_wifi_open : g_rx != NULL;
    for (int i = 0; i < g_nch; i ++)
        here |= near(&g_ch[i], mode, freq, bandw);
    g_nscan = 0;
    pthread_mutex_unlock(&g_mu);
    if (! open)
        return 0;
    if (here)
    {
        pthread_mutex_lock(&g_jmu);
        int r = lock_rx(e, mode, freq, bandw, 0);
        pthread_mutex_unlock(&g_jmu);
        if (r)
            return 0;
    }
    pthread_mutex_lock(&g_mu);
    for (int i = 0; i < g_nch; i ++)
        if (near(&g_ch[i], mode, freq, bandw) && g_ch[i].signal > 0)
        {
            g_scan[g_nscan] = g_ch[i];
            g_scan[g_nscan ++].bandw = bandw;
        }
    n = g_nscan;
    pthread_mutex_unlock(&g_mu);
    return n;
}

N(channel_1info)(JNIEnv *e, jclass c, jint i, jobject info, jshortArray name, jintArray probe)
{
    int pids[16], n;
    Chan ch;
    pthread_mutex_lock(&g_mu);
    int ok = i >= 0 && i < g_nscan;
    if (ok)
        ch = g_scan[i];
    pthread_mutex_unlock(&g_mu);
    if (! ok)
        return 0;
    seti(e, info, "channel_id", ch.sid);
    seti(e, info, "encrypted", ch.enc);
    seti(e, info, "dvb_mode", ch.mode);
    seti(e, info, "freq", ch.freq);
    seti(e, info, "bandw", ch.bandw);
    seti(e, info, "audio_only", ch.audio_only);
    seti(e, info, "video_width", ch.w);
    seti(e, info, "video_height", ch.h);
    seti(e, info, "schannel", 0);
    put16(e, name, ch.name);
    n = pids_of(&ch, pids);
    (*e)->SetIntArrayRegion(e, probe, 0, n, pids);
    return n;
}

N(native_1tune_1dvb)(JNIEnv *e, jclass c, jint mode, jint freq, jint bandw, jint plp, jint sid, jintArray video_pids)
{
    Chan ch;
    int found = 0, pids[16];
    jinit(e);
    if (! (g_fx & 2) && ! g_rx) /* a USB tune opens the dongle when nothing has yet */
        Java_melrarix_hyperplayer_Native_open_1device(e, c, mode);
    pthread_mutex_lock(&g_jmu);
    drop_ap(e);
    pthread_mutex_lock(&g_mu);
    g_playing = 0;
    pthread_mutex_unlock(&g_mu);
    int r = lock_rx(e, mode, freq, bandw, plp) ? -1 : 0;
    pthread_mutex_lock(&g_mu);
    for (int i = 0; i < g_nch && ! found; i ++)
        if (g_ch[i].sid == sid && near(&g_ch[i], mode, freq, bandw))
        {
            ch = g_ch[i];
            ch.bandw = bandw;
            found = 1;
        }
    pthread_mutex_unlock(&g_mu);
    if (! r && found)
    {
        if (g_rx)
        {
            int n = pids_of(&ch, pids);
            pid_filter(e, 0, -1, 0);
            for (int i = 0; i < n; i ++)
                pid_filter(e, i, 1, pids[i]);
            pid_filter(e, 0, -2, 0);
        }
        jobject a = g_egl ? (*e)->CallStaticObjectMethod(e, g_egl, g_build_ap, 48000, 16, 2, 4096) : NULL;
        if (! exc(e) && a)
        {
            jclass k = (*e)->GetObjectClass(e, a);
            g_aplock = (*e)->GetMethodID(e, k, "out_lock", "()[B");
            g_apunlock = (*e)->GetMethodID(e, k, "out_unlock", "()I");
            g_apclose = (*e)->GetMethodID(e, k, "close", "()I");
            if (! exc(e))
                g_ap = (*e)->NewGlobalRef(e, a);
        }
        pthread_mutex_lock(&g_mu);
        g_play = ch;
        g_playing = 1;
        g_lang = 0;
        pthread_mutex_unlock(&g_mu);
    }
    else
        r = -1;
    pthread_mutex_unlock(&g_jmu);
    return r;
}

N(native_1statistics)(JNIEnv *e, jclass c, jint i)
{
    pthread_mutex_lock(&g_mu);
    int s = g_play.signal, playing = g_playing;
    pthread_mutex_unlock(&g_mu);
    if (i == 6 || i == 7)
        return -1;
    if (! playing)
        return 0;
    switch (i)
    {
    case 0:
    case 1:
        return s;
    case 2:
        return s > 0;
    case 3:
        return (100 - s) * 10;
    case 5:
        return s - 100;
    }
    return -1;
}

JNIEXPORT jlong JNICALL Java_melrarix_hyperplayer_Native_last_1video_1time(JNIEnv *e, jclass c)
{
    pthread_mutex_lock(&g_mu);
    long long t = g_video;
    pthread_mutex_unlock(&g_mu);
    return t;
}

N(epg_1info)(JNIEnv *e, jclass c, jint sid, jint event, jobject info, jshortArray name, jshortArray desc)
{
    int n = 0, k = -1;
    Event v;
    pthread_mutex_lock(&g_mu);
    for (int i = 0; i < g_nev; i ++)
        if (g_ev[i].sid == sid && n ++ == event)
            k = i;
    if (k >= 0)
        v = g_ev[k];
    pthread_mutex_unlock(&g_mu);
    if (event == -1)
        return n;
    if (k < 0)
        return -1;
    seti(e, info, "time", (int) v.time);
    put16(e, name, v.title);
    put16(e, desc, "");
    return 0;
}

N(audio_1language)(JNIEnv *e, jclass c, jint i, jboolean get_type)
{
    int r = -1;
    pthread_mutex_lock(&g_mu);
    if (i == -1)
        r = g_playing ? g_play.nlang : 0;
    else if (g_playing && i >= 0 && i < g_play.nlang)
    {
        const unsigned char *l = (const unsigned char *) g_play.lang[i];
        if (get_type)
            g_lang = i, r = 0;
        else
            r = l[0] | l[1] << 8 | l[2] << 16 | l[3] << 24;
    }
    pthread_mutex_unlock(&g_mu);
    return r;
}

N(switch_1audio_1language)(JNIEnv *e, jclass c, jint i)
{
    return Java_melrarix_hyperplayer_Native_audio_1language(e, c, i, JNI_TRUE);
}

JNIEXPORT jlong JNICALL Java_melrarix_hyperplayer_Native_record(JNIEnv *e, jclass c, jstring path)
{
    const char *p = (*e)->GetStringUTFChars(e, path, NULL);
    jlong r = 0;
    pthread_mutex_lock(&g_mu);
    if (! strcmp(p, "/"))
        r = g_rec != NULL;
    else
    {
        if (g_rec)
            fclose(g_rec);
        g_rec = *p ? fopen(p, "wb") : NULL;
        if (g_rec)
            setvbuf(g_rec, NULL, _IONBF, 0);
        else if (*p)
            r = -1;
    }
    pthread_mutex_unlock(&g_mu);
    (*e)->ReleaseStringUTFChars(e, path, p);
    return r;
}

N(open_1file)(JNIEnv *e, jclass c, jstring path)
{
    struct stat st;
    const char *p = (*e)->GetStringUTFChars(e, path, NULL);
    int ok = ! stat(p, &st) && S_ISREG(st.st_mode) && ! access(p, R_OK);
    (*e)->ReleaseStringUTFChars(e, path, p);
    pthread_mutex_lock(&g_mu);
    g_file = ok;
    g_paused = 0;
    g_pos = 0;
    g_dur = ok ? st.st_size / 1504 : 0;
    pthread_mutex_unlock(&g_mu);
    return ok ? 0 : -1;
}

JNIEXPORT jlong JNICALL Java_melrarix_hyperplayer_Native_seek(JNIEnv *e, jclass c, jlong pts)
{
    pthread_mutex_lock(&g_mu);
    if (pts >= 0)
        g_pos = pts < g_dur ? pts : g_dur;
    long long r = pts == -2 ? g_dur : g_pos;
    pthread_mutex_unlock(&g_mu);
    return r;
}

N(play_1pause)(JNIEnv *e, jclass c, jint pause)
{
    pthread_mutex_lock(&g_mu);
    int r = g_file ? 0 : -1;
    g_paused = pause != 0;
    pthread_mutex_unlock(&g_mu);
    return r;
}

N(close_1file)(JNIEnv *e, jclass c)
{
    pthread_mutex_lock(&g_mu);
    g_file = 0;
    g_pos = g_dur = 0;
    pthread_mutex_unlock(&g_mu);
    return 0;
}

N(set_1subtitle_1enable)(JNIEnv *e, jclass c, jboolean enable)
{
    g_sub = enable;
    return 0;
}

N(set_1audio_1mode)(JNIEnv *e, jclass c, jint mode)
{
    g_amode = mode;
    return 0;
}

N(set_1display_1mode)(JNIEnv *e, jclass c, jint mode)
{
    g_dmode = mode;
    return 0;
}

N(set_1hw_1decoder)(JNIEnv *e, jclass c, jint module)
{
    if (module < 0)
        return g_hw;
    g_hw = module;
    return 0;
}

N(snapshot)(JNIEnv *e, jclass c, jstring path)
{
    return -1;
}

JNIEXPORT void JNICALL Java_melrarix_hyperplayer_Native_set_1lock(JNIEnv *e, jclass c, jint key)
{
}
