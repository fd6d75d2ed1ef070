/*
 * Stand-in for libcorenew.so, the native stitching/HDR engine behind com.ixrarel.Core, com.ixrarel.DMDHDR,
 * RotatorManager, VRKitRotatorPlugin and VRkitRotatorManager. Plain state computed from the inputs: orientation
 * from the sensor data, one shot each 360/n degrees, the pictures kept and laid by yaw into an equirectangular
 * JPEG, HDR brackets averaged, rotator commands written to the GATT characteristic. Uses libjpeg.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <setjmp.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <jpeglib.h>

#define JF(r, n) JNIEXPORT r JNICALL Java_com_ixrarel_Core_##n
#define JH(r, n) JNIEXPORT r JNICALL Java_com_ixrarel_DMDHDR_##n
#define A JNIEnv *e, jclass c
#define D2R (M_PI / 180)
#define L pthread_mutex_lock(&mx)
#define U pthread_mutex_unlock(&mx)

static pthread_mutex_t mx = PTHREAD_RECURSIVE_MUTEX_INITIALIZER_NP;

/* ---- JPEG / NV21 pictures ---- */

typedef struct { unsigned char *px; int w, h; } img;
struct jerr { struct jpeg_error_mgr m; jmp_buf jb; };
static void jfail(j_common_ptr ci) { longjmp(((struct jerr *)ci->err)->jb, 1); }

/* Decodes a JPEG to RGB at 1/scale; 0 on success. */
static int jdec(const unsigned char *d, long n, int scale, img *o) {
    struct jpeg_decompress_struct ci;
    struct jerr je;
    o->px = NULL;
    if (!d || n <= 0) return -1;
    ci.err = jpeg_std_error(&je.m);
    je.m.error_exit = jfail;
    if (setjmp(je.jb)) { jpeg_destroy_decompress(&ci); free(o->px); o->px = NULL; return -1; }
    jpeg_create_decompress(&ci);
    jpeg_mem_src(&ci, d, n);
    jpeg_read_header(&ci, TRUE);
    ci.out_color_space = JCS_RGB;
    ci.scale_denom = scale;
    jpeg_start_decompress(&ci);
    o->w = ci.output_width;
    o->h = ci.output_height;
    o->px = malloc((size_t)o->w * o->h * 3);
    while (ci.output_scanline < ci.output_height) {
        JSAMPROW r = o->px + (size_t)ci.output_scanline * o->w * 3;
        jpeg_read_scanlines(&ci, &r, 1);
    }
    jpeg_finish_decompress(&ci);
    jpeg_destroy_decompress(&ci);
    return 0;
}

static int jenc(const char *path, const img *m) {
    struct jpeg_compress_struct ci;
    struct jerr je;
    FILE *f;
    if (!path || !m->px || !(f = fopen(path, "wb"))) return -1;
    ci.err = jpeg_std_error(&je.m);
    je.m.error_exit = jfail;
    if (setjmp(je.jb)) { jpeg_destroy_compress(&ci); fclose(f); return -1; }
    jpeg_create_compress(&ci);
    jpeg_stdio_dest(&ci, f);
    ci.image_width = m->w;
    ci.image_height = m->h;
    ci.input_components = 3;
    ci.in_color_space = JCS_RGB;
    jpeg_set_defaults(&ci);
    jpeg_set_quality(&ci, 90, TRUE);
    jpeg_start_compress(&ci, TRUE);
    while (ci.next_scanline < ci.image_height) {
        JSAMPROW r = m->px + (size_t)ci.next_scanline * m->w * 3;
        jpeg_write_scanlines(&ci, &r, 1);
    }
    jpeg_finish_compress(&ci);
    jpeg_destroy_compress(&ci);
    fclose(f);
    return 0;
}

static int clamp8(double v) { return v < 0 ? 0 : v > 255 ? 255 : (int)v; }

/* NV21 (Y plane, then interleaved V/U at half resolution); gray when the chroma is missing. */
static int nv21(const unsigned char *d, long n, int w, int h, img *o) {
    int chroma = n >= (long)w * h * 3 / 2;
    if (w <= 0 || h <= 0 || n < (long)w * h) return -1;
    o->w = w;
    o->h = h;
    o->px = malloc((size_t)w * h * 3);
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++) {
            const unsigned char *q = d + (long)w * h + (long)(y / 2) * w + (x & ~1);
            double Y = d[(long)y * w + x], V = chroma ? q[0] - 128 : 0, Uc = chroma ? q[1] - 128 : 0;
            unsigned char *p = o->px + ((size_t)y * w + x) * 3;
            p[0] = clamp8(Y + 1.402 * V);
            p[1] = clamp8(Y - 0.344 * Uc - 0.714 * V);
            p[2] = clamp8(Y + 1.772 * Uc);
        }
    return 0;
}

static char *jstr(JNIEnv *e, jstring s) {
    const char *u;
    char *r;
    if (!s) return NULL;
    u = (*e)->GetStringUTFChars(e, s, NULL);
    r = strdup(u);
    (*e)->ReleaseStringUTFChars(e, s, u);
    return r;
}

static unsigned char *jbytes(JNIEnv *e, jbyteArray a, long *n) {
    unsigned char *d;
    *n = a ? (*e)->GetArrayLength(e, a) : 0;
    if (*n <= 0) return NULL;
    d = malloc(*n);
    (*e)->GetByteArrayRegion(e, a, 0, *n, (jbyte *)d);
    return d;
}

/* ---- Core state ---- */

/* Horizontal field of view (portrait) of lens 0 phone camera, 1 wide clip-on, 2 fisheye clip-on, 3 ultrawide. */
static const double HFOV[] = {75, 100, 150, 110};
/* Overlap of neighbouring shots, in the order of DMD_Capture.ReducedShots. */
static const double OVERLAP[] = {.40, .20, .10, .07, .60, .65, .70, .75, .80};
#define ULTRAWIDE 3

static int lens, aspect = 1, reduced, landscape, rotatorMode, nshots = 8, hasM, hasField, ncc, allow8K;
static double M[9], G[9];   /* rows: device x, y, z axes in world (east, north, up) */
static double yawOff, field, f35, exposure, cap = 360;
static double perfect = 3, good = 8, stopLim = 20, safeLo, safeHi;
static int shooting, shots, pending, force, prep, noReset, panoH, stitched;
static double lastYaw, firstYaw, rr, pp, yy1, yy2;
static long forcedExp;
static char *engineDir, *savePath, *makPath;
static img logo;            /* decoded by setLogo; the stand-in reads JPEG logos */
static float logoLim[4];   /* min zenith, min nadir, max zenith, max nadir (degrees from the pole) */
typedef struct { unsigned char *d; long n; int w, h; double r, p, y1, y2; } pic;
static pic *pics;
static int npics;

static int li(void) { return lens >= 0 && lens <= 3 ? lens : 0; }
static void count(void) {
    int n = (int)ceil(360 / (HFOV[li()] * (1 - OVERLAP[reduced])) - 1e-6);
    nshots = n < 2 ? 2 : n;
}
static void fov(double *h, double *v) {
    double k = aspect == 1 ? 4.0 / 3 : 16.0 / 9, t;
    *h = HFOV[li()];
    *v = li() == 2 ? fmin(180, *h * k) : 2 * atan(tan(*h * D2R / 2) * k) / D2R;
    if (landscape) { t = *h; *h = *v; *v = t; }
}
static double norm360(double d) { return fmod(fmod(d, 360) + 360, 360); }
static double yawDeg(void) { return norm360(atan2(-M[6], -M[7]) / D2R + yawOff); }
static double rollDeg(void) { return atan2(M[2], M[5]) / D2R; }
static double pitchDeg(void) { return asin(fmax(-1, fmin(1, -M[8]))) / D2R; }
static int vertical(void) { return hasM && M[5] > fabs(M[2]) && M[5] > fabs(M[8]); }
static int horizontal(void) { return hasM && fabs(M[8]) > fabs(M[2]) && fabs(M[8]) > fabs(M[5]); }
static double stepDeg(void) { return 360.0 / nshots; }
static double covered(void) { return fmin(360, fmin(cap, shots * stepDeg())); }
static int reached(void) { return shots * stepDeg() >= cap - 1e-6; }
static double dist(void) { return fabs(fmod(yawDeg() - lastYaw + 540, 360) - 180); }
static void resetShooting(void) { shooting = shots = pending = force = prep = 0; yawOff = 0; }
static void freePics(void) {
    for (int i = 0; i < npics; i++) free(pics[i].d);
    free(pics);
    pics = NULL;
    npics = stitched = 0;
}

/* ---- orientation ---- */

JF(void, updateGyro)(A, jdoubleArray g, jdoubleArray r, jdoubleArray q) {
    double gy[3] = {0}, m[9] = {0}, n2 = 0;
    int same;
    if (g && (*e)->GetArrayLength(e, g) >= 3) (*e)->GetDoubleArrayRegion(e, g, 0, 3, gy);
    if (r && (*e)->GetArrayLength(e, r) >= 9) (*e)->GetDoubleArrayRegion(e, r, 0, 9, m);
    for (int i = 0; i < 9; i++) n2 += m[i] * m[i];
    L;
    same = !memcmp(m, G, sizeof m);
    memcpy(G, m, sizeof m);
    if (n2 > 1) { memcpy(M, m, sizeof m); hasM = 1; }
    /* The rotator timer feeds a yaw rate (rad/s about device y) every 10 ms with an unchanged matrix. */
    if (rotatorMode && same && gy[1] != 0) yawOff -= gy[1] * 0.01 / D2R;
    U;
}

JF(void, updateCompass)(A, jdoubleArray a, jdoubleArray mg, jint mode) {
    double g[3] = {0}, b[3] = {0}, u[3], h[3], n[3], lu, lh;
    if (a && (*e)->GetArrayLength(e, a) >= 3) (*e)->GetDoubleArrayRegion(e, a, 0, 3, g);
    if (mg && (*e)->GetArrayLength(e, mg) >= 3) (*e)->GetDoubleArrayRegion(e, mg, 0, 3, b);
    for (int i = 0; i < 3; i++) u[i] = -g[i];   /* g points down */
    h[0] = b[1] * u[2] - b[2] * u[1];
    h[1] = b[2] * u[0] - b[0] * u[2];
    h[2] = b[0] * u[1] - b[1] * u[0];
    lu = sqrt(u[0] * u[0] + u[1] * u[1] + u[2] * u[2]);
    lh = sqrt(h[0] * h[0] + h[1] * h[1] + h[2] * h[2]);
    L;
    field = sqrt(b[0] * b[0] + b[1] * b[1] + b[2] * b[2]);
    hasField = 1;
    if (mode && lu > 0 && lh > 0) {
        for (int i = 0; i < 3; i++) { u[i] /= lu; h[i] /= lh; }
        n[0] = u[1] * h[2] - u[2] * h[1];
        n[1] = u[2] * h[0] - u[0] * h[2];
        n[2] = u[0] * h[1] - u[1] * h[0];
        for (int i = 0; i < 3; i++) { M[i * 3] = h[i]; M[i * 3 + 1] = n[i]; M[i * 3 + 2] = u[i]; }
        hasM = 1;
    }
    U;
}

JF(jfloat, getRoll)(A) { return rollDeg(); }
JF(jfloat, getPitch)(A) { return pitchDeg(); }
JF(jfloat, getDirection)(A) { return yawDeg(); }
JF(jboolean, deviceVertical)(A) { return vertical(); }
JF(jboolean, deviceHorizontal)(A) { return horizontal(); }
/* The earth's field is about 25..65 uT. */
JF(jboolean, CompassInterference)(A) { return hasField && (field < 20 || field > 70); }

/* ---- lens and shot count ---- */

JF(void, setLens)(A, jint id, jint asp) { L; lens = id; aspect = asp; count(); U; }
JF(jboolean, setReducedShots__II)(A, jint mode, jint asp) {
    if (mode < 0 || mode > 8) return JNI_FALSE;
    L; reduced = mode; aspect = asp; count(); U;
    return JNI_TRUE;
}
JF(jboolean, setReducedShots__I)(A, jint mode) {
    if (mode < 0 || mode > 8) return JNI_FALSE;
    L; reduced = mode; count(); U;
    return JNI_TRUE;
}
JF(jint, getNBShots)(A) { return nshots; }
JF(jint, getUltrawideLensID)(A) { return ULTRAWIDE; }
JF(jboolean, isFisheyeLens)(A) { return li() == 2; }
JF(jboolean, isWhiteLabeled)(A) { return JNI_FALSE; }
JF(void, setRotatorMode)(A, jboolean on) { rotatorMode = on; }
JF(void, setF35)(A, jfloat f) { f35 = f; }
JF(void, setIsLandscapeShot)(A, jboolean b) { landscape = b; }

/* ---- shooting ---- */

JF(jint, getMaxFovX)(A, jint fovx) { cap = fovx > 0 && fovx < 360 ? fovx : 360; return (jint)cap; }
JF(void, startShooting)(A) { L; resetShooting(); shooting = 1; U; }
JF(jboolean, setIndicatorsLimit)(A, jdouble p, jdouble g, jdouble s) {
    if (!(0 < p && p < g && g < s)) return JNI_FALSE;
    perfect = p; good = g; stopLim = s;
    return JNI_TRUE;
}
JF(void, setSafeZoneBounds)(A, jdouble lo, jdouble hi) { safeLo = lo; safeHi = hi; }
JF(void, resetSafeZones)(A) { safeLo = safeHi = 0; }

/* First shot once upright; then each step (handheld) or on forceShoot (the rotator ends each step). */
JF(jboolean, canTakePhoto)(A) {
    int ok, upright;
    L;
    upright = vertical() && fabs(rollDeg()) <= stopLim && fabs(pitchDeg()) <= stopLim;
    ok = shooting && !pending && !reached()
            && (force || (upright && (shots == 0 || (!rotatorMode && dist() + 0.5 >= stepDeg()))));
    if (ok) pending = 1, force = prep = 0;
    U;
    return ok;
}
JF(void, forceShoot)(A) { L; if (!pending) force = 1; U; }
JF(void, takingPhoto)(A) { L; pending = 1; U; }

/* Edge events: entering the last 5 degrees before the next step, or turning back out of them. */
JF(jboolean, isPreparingToShoot)(A) {
    int r;
    L;
    r = shooting && shots > 0 && !pending && !prep && !reached()
            && dist() + 5 >= stepDeg() && dist() + 0.5 < stepDeg();
    if (r) prep = 1;
    U;
    return r;
}
JF(jboolean, cancelPreparingToShoot)(A) {
    int r;
    L;
    r = prep && !pending && dist() + 5 < stepDeg();
    if (r) prep = 0;
    U;
    return r;
}

static void bump(JNIEnv *e, const char *name) {
    jclass g = (*e)->FindClass(e, "com/welletor/dmd_lib/Globals");
    jfieldID f = g ? (*e)->GetStaticFieldID(e, g, name, "I") : NULL;
    if (f) (*e)->SetStaticIntField(e, g, f, (*e)->GetStaticIntField(e, g, f) + 1);
    else (*e)->ExceptionClear(e);
}

/* Records the shot's angles in radians: roll, pitch, yaw1 the heading, yaw2 the turn from the first shot. */
static void shot(JNIEnv *e, int front, long fe) {
    double y;
    L;
    y = norm360(yawDeg() + (front ? 180 : 0));
    if (shots == 0) firstYaw = y;
    rr = rollDeg() * D2R;
    pp = pitchDeg() * D2R;
    yy1 = y * D2R;
    yy2 = norm360(y - firstYaw) * D2R;
    lastYaw = yawDeg();
    shots++;
    pending = prep = 0;
    forcedExp = fe;
    U;
    bump(e, "mNumberShotImages");
    bump(e, "mNumberCarriedImages");
}
JF(void, photoReady)(A, jboolean front) { shot(e, front, 0); }
JF(void, photoReady1)(A, jboolean front, jlong fe) { shot(e, front, fe); }
JF(jdouble, getr)(A) { return rr; }
JF(jdouble, getp)(A) { return pp; }
JF(jdouble, gety1)(A) { return yy1; }
JF(jdouble, gety2)(A) { return yy2; }
JF(jint, getpicnbr)(A) { return shots; }

JF(jfloat, getPercentage)(A) { return covered() / cap * 100; }
JF(jdouble, getangle)(A) { return covered() * D2R; }
JF(jfloat, getFx)(A) { return covered(); }
JF(jboolean, getMaxFxReached)(A) { return shooting && reached(); }

/* Mean brightness of the picture, read at 1/8 scale. */
JF(void, readExposure)(A, jbyteArray a) {
    long n;
    unsigned char *d = jbytes(e, a, &n);
    img m;
    if (!jdec(d, n, 8, &m)) {
        double s = 0;
        for (long i = 0; i < (long)m.w * m.h * 3; i++) s += m.px[i];
        exposure = s / fmax(1, (double)m.w * m.h * 3);
        free(m.px);
    }
    free(d);
}

/* Fisheye pictures keep their non-HDR original too. */
JF(jboolean, exportNonHDR)(A) { return li() == 2; }

JF(void, printSDKLog)(A) {
    fprintf(stderr, "corenew: lens=%d shots=%d/%d covered=%.1f cap=%.0f yaw=%.1f roll=%.1f pitch=%.1f f35=%.1f "
            "exposure=%.1f forced=%ld pictures=%d limits=%.1f/%.1f/%.1f safe=%.2f..%.2f ncc=%d\n",
            lens, shots, nshots, covered(), cap, yawDeg(), rollDeg(), pitchDeg(), f35, exposure, forcedExp,
            npics, perfect, good, stopLim, safeLo, safeHi, ncc);
}

/* ---- engine life cycle and stitching ---- */

JF(void, init2)(A, jint level, jstring folder, jboolean k8, jint asp) {
    L;
    ncc = level;
    hasField = 0; /* a new session has seen no field yet */
    allow8K = k8;
    aspect = asp;
    free(engineDir);
    engineDir = jstr(e, folder);
    U;
}
/* Resets the shot state (not the pictures) unless disableReset asked to skip this once. */
JF(void, set)(A) { L; if (noReset) noReset = 0; else resetShooting(); U; }
JF(void, disableReset)(A) { noReset = 1; }
JF(void, clear)(A) { L; freePics(); resetShooting(); U; }
JF(jboolean, canUseSavePath)(A) { return engineDir != NULL; }
JF(void, setSavePath)(A, jstring p) { L; free(savePath); savePath = jstr(e, p); U; }
JF(void, initMak)(A, jstring p, jboolean flag) { L; free(makPath); makPath = jstr(e, p); U; }

JF(void, beginStitching)(A, jint h, jint fovxMax) {
    L;
    freePics();
    panoH = h;
    if (fovxMax > 0) cap = fmin(360, fovxMax);
    U;
}

JF(void, loadImage)(A, jbyteArray a, jint w, jint h, jdouble r, jdouble p, jdouble y1, jdouble y2) {
    long n;
    unsigned char *d = jbytes(e, a, &n);
    if (!d) return;
    L;
    pics = realloc(pics, sizeof(pic) * (npics + 1));
    pics[npics++] = (pic){d, n, w, h, r, p, y1, y2};
    U;
}

JF(void, finishStitching)(A) {
    jfieldID f;
    jobject cb;
    L; stitched = npics; U;
    f = (*e)->GetStaticFieldID(e, c, "circleCallback", "Lcom/welletor/dmd_lib/DMD_Capture$CircleDetectionCallback;");
    cb = f ? (*e)->GetStaticObjectField(e, c, f) : NULL;
    if (!f) (*e)->ExceptionClear(e);
    if (cb) {
        jmethodID m = (*e)->GetMethodID(e, (*e)->GetObjectClass(e, cb), "onCircleDetectionFinished", "(I)V");
        if (m) (*e)->CallVoidMethod(e, cb, m, (jint)(stitched > 0));
        else (*e)->ExceptionClear(e);
    }
}

JF(jfloat, getHeading)(A, jfloat dir) { return norm360(dir >= 0 ? dir : firstYaw); }

/* 0 (DMD_Capture.setLogo: -1) for data it can't read, keeping the logo set before. */
JF(jint, setLogo)(A, jbyteArray a, jfloat minZ, jfloat minN, jfloat maxZ, jfloat maxN) {
    long n;
    unsigned char *d = jbytes(e, a, &n);
    img lg;
    int bad = jdec(d, n, 1, &lg);
    free(d);
    if (bad) return 0;
    L;
    free(logo.px);
    logo = lg;
    logoLim[0] = minZ; logoLim[1] = minN; logoLim[2] = maxZ; logoLim[3] = maxN;
    U;
    return 1;
}

/* Each picture, turned upright, fills a slot of its field of view centred at its yaw2 (the first shot at the centre
 * unless a centre is given; -1 means none); spherical places it vertically by pitch and field of view, fill stretches its edge
 * rows to the poles. Logos cover the pole caps the pictures leave open, within the setLogo limits. */
static void equi(JNIEnv *e, jstring jpath, int H, int W, int maxW, double center, int lz, int ln, int sph, int fill) {
    char *path = jstr(e, jpath);
    double hf, vf, *best;
    img m, s;
    L;
    if (H <= 0) H = panoH > 0 ? panoH : 1024;
    if (W <= 0) W = 2 * H;
    if (maxW > 0 && W > maxW) { H = (int)fmax(1, (double)H * maxW / W); W = maxW; }
    m.w = W;
    m.h = H;
    m.px = calloc((size_t)W * H, 3);
    best = malloc(sizeof *best * W);
    for (int x = 0; x < W; x++) best[x] = 1e30;
    fov(&hf, &vf);
    if (center == -1) center = 0;
    for (int i = 0; i < npics; i++) {
        pic *q = &pics[i];
        if (q->h ? nv21(q->d, q->n, q->w, q->h, &s) : jdec(q->d, q->n, 1, &s)) continue;
        int rot = landscape ? s.w < s.h : s.w > s.h;
        int pw = rot ? s.h : s.w, ph = rot ? s.w : s.h;
        double sw = W * hf / 360, sh = sph ? H * vf / 180 : H;
        double x0 = W * (0.5 + (q->y2 - center) / (2 * M_PI)) - sw / 2, y0 = sph ? H * (0.5 - q->p / M_PI) - sh / 2 : 0;
        int ya = fill ? 0 : (int)fmax(0, y0), yb = fill ? H : (int)fmin(H, y0 + sh);
        for (int x = (int)floor(x0); x < (int)floor(x0 + sw); x++) {
            int u = (int)fmax(0, fmin(pw - 1, (x - x0) / sw * pw)), xw = (x % W + W) % W;
            double d = fabs(x + 0.5 - x0 - sw / 2);
            if (d >= best[xw]) continue;   /* overlaps go to the picture whose centre is nearest */
            best[xw] = d;
            for (int y = ya; y < yb; y++) {
                int v = (int)fmax(0, fmin(ph - 1, (y - y0) / sh * ph));
                int sx = rot ? v : u, sy = rot ? s.h - 1 - u : v;
                memcpy(m.px + ((size_t)y * W + xw) * 3, s.px + ((size_t)sy * s.w + sx) * 3, 3);
            }
        }
        free(s.px);
    }
    if ((lz || ln) && logo.px) {
        double open = sph ? fmax(0, 90 - vf / 2) : 0;
        for (int y = 0; y < H; y++) {
            double el = 90 - (y + 0.5) * 180 / H;
            int z = el > 0;
            double rad = fmin(fmax(open, logoLim[z ? 0 : 1]), logoLim[z ? 2 : 3]), r = (90 - fabs(el)) / rad;
            if (!(z ? lz : ln) || rad <= 0 || r > 1) continue;
            for (int x = 0; x < W; x++) {
                double a = 2 * M_PI * (x + 0.5) / W;
                int u = (int)fmax(0, fmin(logo.w - 1, (0.5 + 0.5 * r * sin(a)) * logo.w));
                int v = (int)fmax(0, fmin(logo.h - 1, (0.5 - 0.5 * r * cos(a)) * logo.h));
                memcpy(m.px + ((size_t)y * W + x) * 3, logo.px + ((size_t)v * logo.w + u) * 3, 3);
            }
        }
    }
    U;
    jenc(path, &m);
    free(m.px);
    free(best);
    free(path);
}

JF(void, genEqui)(A, jstring p, jint h, jint w, jint maxW, jfloat center, jboolean lz, jboolean ln, jboolean sph, jboolean fill) {
    equi(e, p, h, w, maxW, center, lz, ln, sph, fill);
}
JF(void, genEquiRect)(A, jstring p, jint h) { equi(e, p, h, 0, 0, -1, 0, 0, 0, 0); }
JF(void, genEquiRectNonHDR)(A, jstring p, jint h) { equi(e, p, h, 0, 0, -1, 0, 0, 0, 0); }

/* ---- DMDHDR ---- */

#define NB 16
static unsigned char *fr[NB];
static long frn[NB];
static int contexts, post;
static char *dbgPath;

static void freeFrames(void) { for (int i = 0; i < NB; i++) { free(fr[i]); fr[i] = NULL; } }

/* 5 brackets, so the reference frame index 3 exists. */
JH(jint, getBracketedCount)(A) { return 5; }
JH(jboolean, isHDRSupported)(A) { return JNI_TRUE; }
/* Handheld brackets need the post-processing (alignment) stage: off by default. */
JH(jboolean, handheldHDR)(A) { return post; }
JH(void, setEnablePostProcessing)(A, jboolean b) { post = b; }
JH(void, setDebugPath)(A, jstring p) { free(dbgPath); dbgPath = jstr(e, p); }
JH(void, createOpenGLContexts)(A, jint n) { contexts += n; }
JH(void, clearOpenGLContexts)(A, jint n) { contexts = contexts > n ? contexts - n : 0; }
JH(jint, init)(A) { freeFrames(); return 0; }
JH(jint, uninit)(A) { freeFrames(); return 0; }

/* Per bracket (exposure ns, ISO): 1/60 s at ISO 100 shifted by (i - middle) * stops EV, kept within the
 * compensation range and the exposure limit; what the limit cuts is made up by ISO up to its maximum. */
JH(jlongArray, getExposureAndISO)(A, jlong maxT, jlong maxFD, jlong maxS, jint lo, jint hi, jint n, jint stops) {
    jlongArray r;
    jlong *v;
    double lim = maxFD > 0 && maxFD < maxT ? maxFD : maxT;
    if (n <= 0) return (*e)->NewLongArray(e, 0);
    v = malloc(sizeof(jlong) * 2 * n);
    for (int i = 0; i < n; i++) {
        double ev = (i - (n - 1) / 2.0) * stops, t, iso = maxS > 0 ? fmin(100, maxS) : 100;
        if (lo < hi) ev = fmax(lo, fmin(hi, ev));
        t = 1e9 / 60 * pow(2, ev);
        if (lim > 0 && t > lim) { iso = maxS > 0 ? fmin(maxS, iso * t / lim) : iso * t / lim; t = lim; }
        v[2 * i] = (jlong)t;
        v[2 * i + 1] = (jlong)iso;
    }
    r = (*e)->NewLongArray(e, 2 * n);
    (*e)->SetLongArrayRegion(e, r, 0, 2 * n, v);
    free(v);
    return r;
}

JH(void, processInput)(A, jbyteArray a, jint len, jfloatArray rot, jfloatArray acc, jint idx) {
    long n;
    if (idx < 0 || idx >= NB) return;
    free(fr[idx]);
    fr[idx] = jbytes(e, a, &n);
    frn[idx] = len > 0 && len < n ? len : n;
}

/* Averages the kept frames of the first frame's size (stretched to the full range with post-processing) into
 * out; ori, when given, gets the reference frame (index 3, else the first) as it came. */
JH(void, HDR)(A, jstring jout, jstring jori, jint w, jint h, jlong memory, jint exifOri) {
    char *out = jstr(e, jout), *ori = jstr(e, jori);
    unsigned short *sum = NULL;
    img m = {0}, s;
    int k = 0, ref = -1;
    size_t nbytes = 0;
    for (int i = 0; i < NB; i++) {
        if (!fr[i] || jdec(fr[i], frn[i], 1, &s)) continue;
        if (ref < 0 || i == 3) ref = i;
        if (!k) { m.w = s.w; m.h = s.h; nbytes = (size_t)s.w * s.h * 3; sum = calloc(nbytes, sizeof *sum); }
        if (s.w == m.w && s.h == m.h) {
            for (size_t j = 0; j < nbytes; j++) sum[j] += s.px[j];
            k++;
        }
        free(s.px);
    }
    if (k) {
        int lo = 255 * NB, hi = 0;
        m.px = malloc(nbytes);
        for (size_t j = 0; j < nbytes; j++) {
            if (sum[j] < lo) lo = sum[j];
            if (sum[j] > hi) hi = sum[j];
        }
        for (size_t j = 0; j < nbytes; j++)
            m.px[j] = post && hi > lo ? (sum[j] - lo) * 255 / (hi - lo) : sum[j] / k;
        jenc(out, &m);
        free(m.px);
    }
    if (ori && ref >= 0) {
        FILE *f = fopen(ori, "wb");
        if (f) { fwrite(fr[ref], 1, frn[ref], f); fclose(f); }
    }
    free(sum);
    free(out);
    free(ori);
}

/* ---- rotator ---- */

JNIEXPORT jboolean JNICALL Java_com_welletor_dmd_1lib_RotatorManager_rotatorPluginEnabled(JNIEnv *e, jobject o) {
    return JNI_TRUE;
}

/* Command bytes: angle in hundredths of a degree (big-endian 16 bit), 1 clockwise / 0 not, speed code. */
static void sendCommand(JNIEnv *e, jobject o, jfloat angle, jboolean cw, jint speed) {
    jclass c = (*e)->GetObjectClass(e, o);
    jfieldID fg = (*e)->GetFieldID(e, c, "rotator", "Landroid/bluetooth/BluetoothGatt;");
    jfieldID fc = fg ? (*e)->GetFieldID(e, c, "rotatorCommander", "Landroid/bluetooth/BluetoothGattCharacteristic;") : NULL;
    jobject g, ch;
    jbyteArray cmd;
    int v = (int)lround(fmin(65535, fabs(angle) * 100));
    jbyte b[4] = {(jbyte)(v >> 8), (jbyte)(v & 255), (jbyte)(cw ? 1 : 0), (jbyte)speed};
    if (!fc) { (*e)->ExceptionClear(e); return; }
    g = (*e)->GetObjectField(e, o, fg);
    ch = (*e)->GetObjectField(e, o, fc);
    if (!g || !ch) return;
    cmd = (*e)->NewByteArray(e, 4);
    (*e)->SetByteArrayRegion(e, cmd, 0, 4, b);
    (*e)->CallBooleanMethod(e, ch, (*e)->GetMethodID(e, (*e)->GetObjectClass(e, ch), "setValue", "([B)Z"), cmd);
    if ((*e)->ExceptionCheck(e)) return;
    (*e)->CallBooleanMethod(e, g, (*e)->GetMethodID(e, (*e)->GetObjectClass(e, g), "writeCharacteristic",
            "(Landroid/bluetooth/BluetoothGattCharacteristic;)Z"), ch);
}

JNIEXPORT void JNICALL Java_com_welletor_dmd_1lib_VRKitRotatorPlugin_sendCommand(JNIEnv *e, jobject o, jfloat a, jboolean cw, jint s) {
    sendCommand(e, o, a, cw, s);
}
JNIEXPORT void JNICALL Java_com_welletor_dmd_1lib_VRkitRotatorManager_sendCommand(JNIEnv *e, jobject o, jfloat a, jboolean cw, jint s) {
    sendCommand(e, o, a, cw, s);
}
