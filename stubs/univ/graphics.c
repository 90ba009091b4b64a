/* Stand-in for the engine's colour maths behind Graphics.java (colour picker and display colours). */
#include "univ.h"
#include <math.h>
#include <stdlib.h>

#define PI 3.14159265358979323846

static double clamp01(double v) { return v < 0 ? 0 : v > 1 ? 1 : v; }

/* h in degrees, s and b in 0..1: opaque ARGB. */
static jint argb_from_hsb(double h, double s, double b)
{
    double r, g, bl;
    s = clamp01(s);
    b = clamp01(b);
    h = fmod(h, 360.0);
    if (h < 0) h += 360.0;
    double c = b * s, hp = h / 60.0, x = c * (1 - fabs(fmod(hp, 2.0) - 1)), m = b - c;
    switch ((int)hp) {
    case 0: r = c; g = x; bl = 0; break;
    case 1: r = x; g = c; bl = 0; break;
    case 2: r = 0; g = c; bl = x; break;
    case 3: r = 0; g = x; bl = c; break;
    case 4: r = x; g = 0; bl = c; break;
    default: r = c; g = 0; bl = x; break;
    }
    int R = (int)lround((r + m) * 255), G = (int)lround((g + m) * 255), B = (int)lround((bl + m) * 255);
    return (jint)(0xFF000000u | (unsigned)R << 16 | (unsigned)G << 8 | (unsigned)B);
}

/* Point in [-1,1]^2 (y downwards): hue is the angle (0 to the right, counterclockwise on screen),
 * saturation the radius (capped at 1) times maximumSaturation. */
static void hsb_from_point(double x, double y, double maxS, double *h, double *s)
{
    double r = sqrt(x * x + y * y);
    double a = (r > 0) ? atan2(-y, x) * 180.0 / PI : 0;
    if (a < 0) a += 360.0;
    *h = a;
    *s = (r > 1 ? 1 : r) * maxS;
}

JNIEXPORT jint JNICALL Java_com_zensanex_android_Graphics_AndroidColourFromHSB(
    JNIEnv *env, jclass cls, jdouble h, jdouble s, jdouble b)
{
    return argb_from_hsb(h, s, b);
}

JNIEXPORT jdoubleArray JNICALL Java_com_zensanex_android_Graphics_cHSBFromScaledPoint(
    JNIEnv *env, jclass cls, jdouble x, jdouble y, jdouble maxS, jdouble b)
{
    jdouble v[3];
    hsb_from_point(x, y, maxS, &v[0], &v[1]);
    v[2] = b;
    jdoubleArray a = (*env)->NewDoubleArray(env, 3);
    if (a) (*env)->SetDoubleArrayRegion(env, a, 0, 3, v);
    return a;
}

JNIEXPORT jdoubleArray JNICALL Java_com_zensanex_android_Graphics_cScaledPointFromHSB(
    JNIEnv *env, jclass cls, jdouble h, jdouble s, jdouble b, jdouble maxS)
{
    double r = maxS > 0 ? s / maxS : 0;
    if (r > 1) r = 1;
    if (r < 0) r = 0;
    jdouble v[2] = { r * cos(h * PI / 180.0), -r * sin(h * PI / 180.0) };
    jdoubleArray a = (*env)->NewDoubleArray(env, 2);
    if (a) (*env)->SetDoubleArrayRegion(env, a, 0, 2, v);
    return a;
}

JNIEXPORT jint JNICALL Java_com_zensanex_android_Graphics_cAndroidColourFromScaledPoint(
    JNIEnv *env, jclass cls, jdouble x, jdouble y, jdouble maxS, jdouble b)
{
    double h, s;
    hsb_from_point(x, y, maxS, &h, &s);
    return argb_from_hsb(h, s, b);
}

/* w*h ARGB pixels: transparent, except a ring `thickness` pixels wide just inside the ellipse that
 * bounds the picker (scaled radius 1), in each point's hue when rainbow, else grey. */
JNIEXPORT jintArray JNICALL Java_com_zensanex_android_Graphics_FontColourSelectionBoundaryData(
    JNIEnv *env, jclass cls, jint w, jint h, jint thickness, jboolean rainbow, jdouble b)
{
    if (w <= 0 || h <= 0) return (*env)->NewIntArray(env, 0);
    jint *p = calloc((size_t)w * h, sizeof(jint));
    if (!p) return NULL;
    jint grey = argb_from_hsb(0, 0, 0.5 * clamp01(b));
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++) {
            double px = x + 0.5 - w / 2.0, py = y + 0.5 - h / 2.0;
            double sx = px / (w / 2.0), sy = py / (h / 2.0), d = sqrt(sx * sx + sy * sy);
            if (d <= 0 || d > 1) continue;
            double inside = (1 - d) * sqrt(px * px + py * py) / d;   /* pixels in from the edge */
            if (inside >= thickness) continue;
            if (rainbow) {
                double hue, sat;
                hsb_from_point(sx, sy, 1, &hue, &sat);
                p[(size_t)y * w + x] = argb_from_hsb(hue, 1, b);
            } else
                p[(size_t)y * w + x] = grey;
        }
    jintArray a = (*env)->NewIntArray(env, w * h);
    if (a) (*env)->SetIntArrayRegion(env, a, 0, w * h, p);
    free(p);
    return a;
}
