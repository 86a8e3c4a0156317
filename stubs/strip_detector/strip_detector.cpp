// Plain stand-in for the native strip_detector library: the real engine and its calibration
// data are not here. Built with g++ against Debian's OpenCV (core, imgproc).
//
// What it computes, all from its input:
// - StripDetector: blur test (variance of the Laplacian), exposure test (share of near-white
//   pixels), and a scan that compares the camera rect with the pads reference mask
//   (1 - normalised correlation of grey levels and of Sobel gradient magnitudes, plus the
//   share of pixels whose Otsu threshold disagrees with the mask).
// - StripProcessor: splits the strip into N equal segments and reports, per pad, the circular
//   mean hue of its saturated pixels, the share of them near that hue, and the hue coherence.
// - ErrorProvider: fixed error texts and "E<type>.<code>" formatting.

#include <jni.h>

#include <opencv2/core.hpp>
#include <opencv2/imgproc.hpp>

#include <algorithm>
#include <cmath>
#include <cstdio>
#include <string>
#include <utility>
#include <vector>

namespace {

typedef std::vector<std::pair<std::string, std::string>> Figures;

struct Scanner {
    cv::Mat pads, white, initial;  // references (pads: 8-bit gray; white, initial: 8-bit BGR)
    float matchingTreshold = 0, consistenceMaskTreshold = 0;
    float score = 0, consistence = 0, edge = 0, combined = 0;
    float blur = 0, exposure = 0, dpi = 0;
    bool fromPreview = false;
    cv::Rect scanRect, matchRect;
    cv::Mat debug[5];
};

// The Java StripProcessor holds no handle, so there is one global state: the last created.
struct Processor {
    int mode = 0, algorithm = 0;
    bool lighting = false, shadow = false, crossinfluence = false;
    float dpi = 0;
    int error = 0, missingPad = -1;
    std::vector<float> values, qualities, coherences;
    cv::Mat debug[5];
};

Processor g_processor;

std::string fmt(const char* format, double a)
{
    char buf[64];
    std::snprintf(buf, sizeof(buf), format, a);
    return buf;
}

std::string rectText(const cv::Rect& r)
{
    return std::to_string(r.x) + "," + std::to_string(r.y) + "," +
           std::to_string(r.width) + "," + std::to_string(r.height);
}

jobjectArray toStringArray(JNIEnv* env, const std::vector<std::string>& lines)
{
    jobjectArray arr = env->NewObjectArray((jsize)lines.size(), env->FindClass("java/lang/String"), nullptr);
    for (size_t i = 0; i < lines.size(); i++) {
        jstring s = env->NewStringUTF(lines[i].c_str());
        env->SetObjectArrayElement(arr, (jsize)i, s);
        env->DeleteLocalRef(s);
    }
    return arr;
}

// Clamps (x, y, w, h) to the image; parts outside are cut off.
cv::Rect clampRect(const cv::Mat& img, jlong x, jlong y, jlong w, jlong h)
{
    jlong x0 = std::max<jlong>(x, 0), y0 = std::max<jlong>(y, 0);
    jlong x1 = std::min<jlong>(x + w, img.cols), y1 = std::min<jlong>(y + h, img.rows);
    if (x1 <= x0 || y1 <= y0)
        return cv::Rect();
    return cv::Rect((int)x0, (int)y0, (int)(x1 - x0), (int)(y1 - y0));
}

// The clamped rect of the RGBA image at rgbRef (a view), or an empty Mat.
cv::Mat roiOf(jlong rgbRef, jlong x, jlong y, jlong w, jlong h, cv::Rect& r)
{
    r = cv::Rect();
    if (rgbRef == 0)
        return cv::Mat();
    const cv::Mat& img = *reinterpret_cast<cv::Mat*>(rgbRef);
    r = clampRect(img, x, y, w, h);
    return r.empty() ? cv::Mat() : img(r);
}

cv::Mat grayOf(const cv::Mat& rgba)
{
    cv::Mat gray;
    cv::cvtColor(rgba, gray, cv::COLOR_RGBA2GRAY);
    return gray;
}

// Normalised correlation of two equal-size images; 0 when either has no variance or for NaN.
double correlation(const cv::Mat& a, const cv::Mat& b)
{
    cv::Scalar ma, sa, mb, sb;
    cv::meanStdDev(a, ma, sa);
    cv::meanStdDev(b, mb, sb);
    if (sa[0] == 0 || sb[0] == 0)
        return 0;
    cv::Mat r;
    cv::matchTemplate(a, b, r, cv::TM_CCOEFF_NORMED);
    double c = r.at<float>(0, 0);
    return std::isnan(c) ? 0 : c;
}

cv::Mat gradientMagnitude(const cv::Mat& gray)
{
    cv::Mat dx, dy, mag;
    cv::Sobel(gray, dx, CV_32F, 1, 0);
    cv::Sobel(gray, dy, CV_32F, 0, 1);
    cv::magnitude(dx, dy, mag);
    return mag;
}

Scanner* scannerOf(JNIEnv* env, jobject thiz)
{
    jfieldID f = env->GetFieldID(env->GetObjectClass(thiz), "mNativeScanner", "J");
    return reinterpret_cast<Scanner*>(env->GetLongField(thiz, f));
}

Figures scannerFigures(const Scanner* s)
{
    if (!s)
        return Figures();
    return {{"score", fmt("%.4f", s->score)}, {"consistence", fmt("%.4f", s->consistence)},
            {"edge", fmt("%.4f", s->edge)}, {"combined", fmt("%.4f", s->combined)},
            {"blur", fmt("%.2f", s->blur)}, {"exposure", fmt("%.4f", s->exposure)},
            {"dpi", fmt("%.2f", s->dpi)}, {"preview", s->fromPreview ? "true" : "false"},
            {"scanRect", rectText(s->scanRect)}, {"rect", rectText(s->matchRect)}};
}

void copyDebug(const cv::Mat* debug, jint type, jlong outAddr)
{
    cv::Mat& out = *reinterpret_cast<cv::Mat*>(outAddr);
    if (debug && type >= 0 && type < 5 && !debug[type].empty())
        debug[type].copyTo(out);
    else
        out.release();
}

const char* errorMessage(int type, int code)
{
    static const char* colour[] = {"Success", "Pad colours do not match the palette", "Missing pads",
                                   "Inconsistent colours", "Pad coherence too low", "Palette background missing"};
    if (type == 1)
        return code == 40 ? "Capturing timed out: no strip was aligned in time" : "Unknown capturing error";
    if (type == 3)
        return code >= 0 && code <= 5 ? colour[code] : "Unknown colour-matching error";
    return "Unknown error";
}

std::string formattedCode(int type, int code)
{
    char buf[32];
    std::snprintf(buf, sizeof(buf), "E%d.%02d", type, code);
    return buf;
}

} // namespace

extern "C" {

// ---- StripDetector ----

JNIEXPORT jlong JNICALL Java_com_sytalix_cloroxpool_StripDetector_nativeCreateStripScanner(
    JNIEnv*, jobject, jlong pads, jlong white, jlong initial, jfloat matchingTreshold, jfloat consistenceMaskTreshold)
{
    Scanner* s = new Scanner();
    s->pads = reinterpret_cast<cv::Mat*>(pads)->clone();
    s->white = reinterpret_cast<cv::Mat*>(white)->clone();
    s->initial = reinterpret_cast<cv::Mat*>(initial)->clone();
    s->matchingTreshold = matchingTreshold;
    s->consistenceMaskTreshold = consistenceMaskTreshold;  // kept; the stand-in does not use it
    return reinterpret_cast<jlong>(s);
}

JNIEXPORT void JNICALL Java_com_sytalix_cloroxpool_StripDetector_nativeDestroy(JNIEnv* env, jobject thiz)
{
    delete scannerOf(env, thiz);
    env->SetLongField(thiz, env->GetFieldID(env->GetObjectClass(thiz), "mNativeScanner", "J"), 0);
}

JNIEXPORT jfloat JNICALL Java_com_sytalix_cloroxpool_StripDetector_nativeBlurTest(
    JNIEnv* env, jobject thiz, jlong x, jlong y, jlong w, jlong h, jlong rgbRef)
{
    cv::Rect r;
    cv::Mat roi = roiOf(rgbRef, x, y, w, h, r);
    if (roi.empty())
        return 0;
    cv::Mat lap;
    cv::Scalar mean, sd;
    cv::Laplacian(grayOf(roi), lap, CV_64F);
    cv::meanStdDev(lap, mean, sd);
    float blur = (float)(sd[0] * sd[0]);
    if (Scanner* s = scannerOf(env, thiz))
        s->blur = blur;
    return blur;
}

JNIEXPORT jfloat JNICALL Java_com_sytalix_cloroxpool_StripDetector_nativeExposureTest(
    JNIEnv* env, jobject thiz, jlong x, jlong y, jlong w, jlong h, jlong rgbRef, jfloat dpi)
{
    cv::Rect r;
    cv::Mat roi = roiOf(rgbRef, x, y, w, h, r);
    if (roi.empty())
        return 0;
    cv::Mat mask;
    cv::threshold(grayOf(roi), mask, 249, 255, cv::THRESH_BINARY);  // gray >= 250
    float exposure = (float)cv::countNonZero(mask) / (float)mask.total();
    if (Scanner* s = scannerOf(env, thiz)) {
        s->exposure = exposure;
        s->dpi = dpi;
        s->debug[4] = mask;
    }
    return exposure;
}

JNIEXPORT jlong JNICALL Java_com_sytalix_cloroxpool_StripDetector_nativeGetCurrentMat(
    JNIEnv*, jobject, jlong x, jlong y, jlong w, jlong h, jlong rgbRef)
{
    cv::Rect r;
    cv::Mat roi = roiOf(rgbRef, x, y, w, h, r);
    return reinterpret_cast<jlong>(new cv::Mat(roi.clone()));
}

JNIEXPORT jboolean JNICALL Java_com_sytalix_cloroxpool_StripDetector_nativeDeleteMat(JNIEnv*, jobject, jlong matAddr)
{
    if (matAddr == 0)
        return JNI_FALSE;
    delete reinterpret_cast<cv::Mat*>(matAddr);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_sytalix_cloroxpool_StripDetector_nativeScan(
    JNIEnv* env, jobject thiz, jlong x, jlong y, jlong w, jlong h, jfloat dpi, jlong outRGBAddr,
    jobject result, jlong rgbRef, jobject /* refine thresholds: unused */, jboolean readFromPreview)
{
    Scanner* s = scannerOf(env, thiz);
    cv::Rect r;
    cv::Mat roi = roiOf(rgbRef, x, y, w, h, r);
    if (!s || roi.empty())
        return JNI_FALSE;
    const cv::Mat& img = *reinterpret_cast<cv::Mat*>(rgbRef);

    cv::Mat gray = grayOf(roi), ref, refMask, otsu, agree;
    cv::resize(s->pads, ref, roi.size(), 0, 0, cv::INTER_AREA);
    cv::threshold(ref, refMask, 127, 255, cv::THRESH_BINARY);
    cv::threshold(gray, otsu, 0, 255, cv::THRESH_BINARY | cv::THRESH_OTSU);
    cv::compare(otsu, refMask, agree, cv::CMP_EQ);

    s->score = (float)(1 - correlation(gray, ref));
    s->consistence = 1 - (float)cv::countNonZero(agree) / (float)agree.total();
    s->edge = (float)(1 - correlation(gradientMagnitude(gray), gradientMagnitude(ref)));
    s->combined = (s->score + s->consistence + s->edge) / 3;
    s->dpi = dpi;
    s->fromPreview = readFromPreview;

    // Matched rect: the reference mask's bounding box, in image coordinates.
    cv::Rect local = cv::boundingRect(refMask);
    cv::Rect match = (local + r.tl()) & cv::Rect(0, 0, img.cols, img.rows);

    jclass rc = env->GetObjectClass(result);
    env->SetFloatField(result, env->GetFieldID(rc, "result", "F"), s->score);
    env->SetFloatField(result, env->GetFieldID(rc, "consistenceTest", "F"), s->consistence);
    env->SetFloatField(result, env->GetFieldID(rc, "edgeTest", "F"), s->edge);
    env->SetFloatField(result, env->GetFieldID(rc, "combined", "F"), s->combined);
    env->SetIntField(result, env->GetFieldID(rc, "rectX", "I"), match.x);
    env->SetIntField(result, env->GetFieldID(rc, "rectY", "I"), match.y);
    env->SetIntField(result, env->GetFieldID(rc, "rectWidth", "I"), match.width);
    env->SetIntField(result, env->GetFieldID(rc, "rectHeight", "I"), match.height);

    cv::Mat& out = *reinterpret_cast<cv::Mat*>(outRGBAddr);
    if (match.empty())
        out.release();
    else
        cv::cvtColor(img(match), out, cv::COLOR_RGBA2RGB);

    cv::Mat boxed;
    cv::cvtColor(roi, boxed, cv::COLOR_RGBA2RGB);
    cv::rectangle(boxed, local, cv::Scalar(255, 0, 0), 2);
    s->debug[0] = refMask;
    s->debug[1] = agree;
    s->debug[2] = otsu;
    s->debug[3] = boxed;

    s->scanRect = r;
    s->matchRect = match;
    return s->score < s->matchingTreshold ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_sytalix_cloroxpool_StripDetector_getDebugImageNative(
    JNIEnv* env, jobject thiz, jint type, jlong out)
{
    Scanner* s = scannerOf(env, thiz);
    copyDebug(s ? s->debug : nullptr, type, out);
}

JNIEXPORT jstring JNICALL Java_com_sytalix_cloroxpool_StripDetector_getString(JNIEnv* env, jobject thiz)
{
    std::string text;
    for (const auto& kv : scannerFigures(scannerOf(env, thiz)))
        text += (text.empty() ? "" : " ") + kv.first + "=" + kv.second;
    return env->NewStringUTF(text.c_str());
}

JNIEXPORT jobjectArray JNICALL Java_com_sytalix_cloroxpool_StripDetector_nativeGetDebugData(JNIEnv* env, jobject thiz)
{
    std::vector<std::string> lines;
    for (const auto& kv : scannerFigures(scannerOf(env, thiz)))
        lines.push_back(kv.first + ": " + kv.second);
    return toStringArray(env, lines);
}

// ---- StripProcessor ----

JNIEXPORT void JNICALL Java_com_sytalix_cloroxpool_StripProcessor_nativeCreateStripProcessor(JNIEnv*, jobject, jint mode)
{
    g_processor = Processor();
    g_processor.mode = mode;
}

JNIEXPORT void JNICALL Java_com_sytalix_cloroxpool_StripProcessor_nativeSetLightingGradientCompensationEnabled(
    JNIEnv*, jobject, jboolean enabled)
{
    g_processor.lighting = enabled;
}

JNIEXPORT void JNICALL Java_com_sytalix_cloroxpool_StripProcessor_nativeSetIndividualPadShadowCorrectionEnabled(
    JNIEnv*, jobject, jboolean enabled)
{
    g_processor.shadow = enabled;
}

JNIEXPORT void JNICALL Java_com_sytalix_cloroxpool_StripProcessor_nativeSetCrossinfluenceCompensationEnabled(
    JNIEnv*, jobject, jboolean enabled)
{
    g_processor.crossinfluence = enabled;
}

JNIEXPORT void JNICALL Java_com_sytalix_cloroxpool_StripProcessor_nativeSetCalibrationAlgorithm(JNIEnv*, jobject, jint type)
{
    g_processor.algorithm = type;
}

// The three arrays are outputs: values[], qualities[], coherences[] (same length N).
JNIEXPORT jint JNICALL Java_com_sytalix_cloroxpool_StripProcessor_nativeProcessImage(
    JNIEnv* env, jobject, jlong image, jlong x, jlong y, jlong w, jlong h, jfloat dpi,
    jfloatArray valuesOut, jfloatArray qualitiesOut, jfloatArray coherencesOut)
{
    Processor& p = g_processor;
    p.dpi = dpi;
    p.missingPad = -1;
    p.values.clear();
    p.qualities.clear();
    p.coherences.clear();
    for (cv::Mat& m : p.debug)
        m.release();

    const cv::Mat& src = *reinterpret_cast<cv::Mat*>(image);
    cv::Rect r = (w == 0 || h == 0) ? cv::Rect(0, 0, src.cols, src.rows) : clampRect(src, x, y, w, h);
    int n = env->GetArrayLength(valuesOut);
    bool upright = r.height >= r.width;
    int length = upright ? r.height : r.width;
    if (src.empty() || r.empty() || length < 2 * n)
        return p.error = 2;

    cv::Mat rgb, rgbF, hsv, mask;
    if (src.channels() == 4)
        cv::cvtColor(src(r), rgb, cv::COLOR_RGBA2RGB);
    else if (src.channels() == 1)
        cv::cvtColor(src(r), rgb, cv::COLOR_GRAY2RGB);
    else
        rgb = src(r).clone();
    rgb.convertTo(rgbF, CV_32F, 1.0 / 255);
    cv::cvtColor(rgbF, hsv, cv::COLOR_RGB2HSV);  // H 0..360, S and V 0..1
    std::vector<cv::Mat> ch;
    cv::split(hsv, ch);
    mask = (ch[1] >= 60 / 255.0f) & (ch[2] >= 40 / 255.0f);  // pad pixels
    cv::Mat cosH, sinH;
    cv::polarToCart(cv::Mat(), ch[0], cosH, sinH, true);  // unit vectors of the hue angles

    p.debug[0] = mask;
    p.debug[3] = 255 - mask;
    p.debug[2] = rgb.clone();
    p.debug[4] = rgb.clone();
    p.debug[4].setTo(cv::Scalar::all(0), mask);

    // N equal segments along the longer side, top (or left) first.
    for (int i = 0; i < n; i++) {
        int a = (int)((long long)i * length / n), b = (int)((long long)(i + 1) * length / n);
        cv::Rect seg = upright ? cv::Rect(0, a, r.width, b - a) : cv::Rect(a, 0, b - a, r.height);
        cv::Mat segMask = mask(seg);
        int count = cv::countNonZero(segMask);
        if (count < 0.02 * seg.area()) {
            p.missingPad = i;
            return p.error = 1;
        }
        // Circular statistics of the pad pixels' hues.
        cv::Scalar mc = cv::mean(cosH(seg), segMask), ms = cv::mean(sinH(seg), segMask);
        double mean = std::atan2(ms[0], mc[0]) * 180 / CV_PI;
        if (mean < 0)
            mean += 360;
        cv::Mat d = cv::abs(ch[0](seg) - mean);
        cv::Mat near = (cv::min(d, cv::Mat(360 - d)) <= 15) & segMask;
        p.values.push_back((float)mean);
        p.qualities.push_back((float)cv::countNonZero(near) / count);
        p.coherences.push_back((float)std::hypot(mc[0], ms[0]));
        p.debug[2](seg).setTo(cv::mean(rgb(seg), segMask), segMask);
    }

    env->SetFloatArrayRegion(valuesOut, 0, n, p.values.data());
    env->SetFloatArrayRegion(qualitiesOut, 0, n, p.qualities.data());
    env->SetFloatArrayRegion(coherencesOut, 0, n, p.coherences.data());
    return p.error = 0;
}

JNIEXPORT void JNICALL Java_com_sytalix_cloroxpool_StripProcessor_nativeGetDebugImage(
    JNIEnv*, jobject, jint type, jlong out)
{
    copyDebug(g_processor.debug, type, out);
}

JNIEXPORT jobjectArray JNICALL Java_com_sytalix_cloroxpool_StripProcessor_nativeGetDebugData(JNIEnv* env, jobject)
{
    const Processor& p = g_processor;
    std::vector<std::string> lines = {
        "mode: " + std::to_string(p.mode),
        "calibration algorithm: " + std::to_string(p.algorithm),
        std::string("lighting gradient compensation: ") + (p.lighting ? "on" : "off"),
        std::string("individual pad shadow correction: ") + (p.shadow ? "on" : "off"),
        std::string("crossinfluence compensation: ") + (p.crossinfluence ? "on" : "off"),
        "dpi: " + fmt("%.2f", p.dpi),
        "pads: " + std::to_string(p.values.size()),
    };
    for (size_t i = 0; i < p.values.size(); i++)
        lines.push_back("pad " + std::to_string(i) + ": value=" + fmt("%.2f", p.values[i]) +
                        " quality=" + fmt("%.4f", p.qualities[i]) + " coherence=" + fmt("%.4f", p.coherences[i]));
    std::string error = "error: " + std::to_string(p.error);
    if (p.missingPad >= 0)
        error += " (pad " + std::to_string(p.missingPad) + " missing)";
    lines.push_back(error);
    return toStringArray(env, lines);
}

// ---- ErrorProvider ----
// The error type comes first and the code second.

JNIEXPORT jstring JNICALL Java_com_sytalix_cloroxpool_shared_ErrorProvider_getErrorMessageNative(
    JNIEnv* env, jclass, jint type, jint code)
{
    return env->NewStringUTF(errorMessage(type, code));
}

JNIEXPORT jstring JNICALL Java_com_sytalix_cloroxpool_shared_ErrorProvider_getFormatedErrorCodeNative(
    JNIEnv* env, jclass, jint type, jint code)
{
    return env->NewStringUTF(formattedCode(type, code).c_str());
}

JNIEXPORT jstring JNICALL Java_com_sytalix_cloroxpool_shared_ErrorProvider_getConcatedErrorMessageNative(
    JNIEnv* env, jclass, jint type, jint code)
{
    return env->NewStringUTF((formattedCode(type, code) + ": " + errorMessage(type, code)).c_str());
}

} // extern "C"
