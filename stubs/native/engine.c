/*
 * Stand-in for the native engine library (libshomi): not the engine, which is not rebuilt here.
 * It implements the native methods the Java code calls. Each prints one line with the method's
 * name and its arguments through the JVM's System.out, which is how a run sees what the app
 * handed the engine, and answers as an engine that is up and handles nothing itself.
 *
 * Argument kinds in out(): i int, z boolean, f float or double, j long, s String, b byte[],
 * a Object[] of strings, o any other object.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

static void append(char *buf, size_t size, const char *text)
{
    size_t used = strlen(buf);
    snprintf(buf + used, size - used, "%s", text);
}

static void appendString(JNIEnv *env, char *buf, size_t size, jstring value)
{
    if (value == NULL) {
        append(buf, size, "null");
        return;
    }
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    append(buf, size, "\"");
    append(buf, size, chars);
    append(buf, size, "\"");
    (*env)->ReleaseStringUTFChars(env, value, chars);
}

static void out(JNIEnv *env, const char *name, const char *kinds, ...)
{
    char buf[4096] = "";
    char item[64];
    va_list args;
    va_start(args, kinds);
    append(buf, sizeof buf, name);
    append(buf, sizeof buf, "(");
    for (const char *k = kinds; *k; k++) {
        if (k != kinds)
            append(buf, sizeof buf, ", ");
        item[0] = 0;
        switch (*k) {
        case 'i': snprintf(item, sizeof item, "%d", va_arg(args, int)); break;
        case 'z': snprintf(item, sizeof item, "%s", va_arg(args, int) ? "true" : "false"); break;
        case 'f': snprintf(item, sizeof item, "%g", va_arg(args, double)); break;
        case 'j': snprintf(item, sizeof item, "%lld", (long long) va_arg(args, jlong)); break;
        case 's': appendString(env, buf, sizeof buf, va_arg(args, jstring)); break;
        case 'b': {
            jbyteArray bytes = va_arg(args, jbyteArray);
            if (bytes == NULL)
                snprintf(item, sizeof item, "null");
            else
                snprintf(item, sizeof item, "byte[%d]", (int) (*env)->GetArrayLength(env, bytes));
            break;
        }
        case 'a': {
            jobjectArray values = va_arg(args, jobjectArray);
            jsize count = values == NULL ? 0 : (*env)->GetArrayLength(env, values);
            append(buf, sizeof buf, "[");
            for (jsize n = 0; n < count; n++) {
                if (n > 0)
                    append(buf, sizeof buf, ", ");
                appendString(env, buf, sizeof buf, (jstring) (*env)->GetObjectArrayElement(env, values, n));
            }
            append(buf, sizeof buf, "]");
            break;
        }
        default: snprintf(item, sizeof item, "%s", va_arg(args, jobject) == NULL ? "null" : "object"); break;
        }
        append(buf, sizeof buf, item);
    }
    va_end(args);
    append(buf, sizeof buf, ")");

    jclass system = (*env)->FindClass(env, "java/lang/System");
    jfieldID field = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
    jobject stream = (*env)->GetStaticObjectField(env, system, field);
    jclass printStream = (*env)->GetObjectClass(env, stream);
    jmethodID println = (*env)->GetMethodID(env, printStream, "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, stream, println, (*env)->NewStringUTF(env, buf));
}

#define ACTIVITY(r, n) JNIEXPORT r JNICALL Java_com_ixnevel_uswish_CYIActivity_##n
#define GLADIATOR(r, n) JNIEXPORT r JNICALL Java_com_ixnevel_uswish_CYIGladiatorActivity_##n
#define SURFACE(r, n) JNIEXPORT r JNICALL Java_com_ixnevel_uswish_CYISurfaceView_##n
#define INPUT(n) JNIEXPORT void JNICALL Java_com_ixnevel_uswish_CYIInputConnection_##n
#define CAST(n) JNIEXPORT void JNICALL Java_com_ixnevel_uswish_googlecast_CYIGoogleCastManager_##n
#define WEB(r, n) JNIEXPORT r JNICALL Java_com_ixnevel_uswish_platform_CYIWebView_##n

/* CYIActivity */
ACTIVITY(jboolean, nativeOnCreate)(JNIEnv *e, jobject o, jstring internalPath, jstring externalPath, jint sdk, jstring version, jobject assets, jbyteArray state)
{ out(e, "nativeOnCreate", "ssisob", internalPath, externalPath, sdk, version, assets, state); return JNI_TRUE; }
ACTIVITY(void, nativeCopyAssets)(JNIEnv *e, jclass c, jstring internalPath, jstring externalPath, jobject assets, jstring version, jobjectArray userFiles)
{ out(e, "nativeCopyAssets", "ssosa", internalPath, externalPath, assets, version, userFiles); }
ACTIVITY(void, nativeOnStart)(JNIEnv *e, jobject o) { out(e, "nativeOnStart", ""); }
ACTIVITY(void, nativeOnResume)(JNIEnv *e, jobject o) { out(e, "nativeOnResume", ""); }
ACTIVITY(void, nativeOnPause)(JNIEnv *e, jobject o) { out(e, "nativeOnPause", ""); }
ACTIVITY(void, nativeOnStop)(JNIEnv *e, jobject o) { out(e, "nativeOnStop", ""); }
ACTIVITY(void, nativeOnDestroy)(JNIEnv *e, jobject o) { out(e, "nativeOnDestroy", ""); }
ACTIVITY(void, nativeUpdate)(JNIEnv *e, jobject o, jboolean updateOnly) { out(e, "nativeUpdate", "z", updateOnly); }
ACTIVITY(jboolean, nativeOnBackPressed)(JNIEnv *e, jobject o) { out(e, "nativeOnBackPressed", ""); return JNI_FALSE; }
ACTIVITY(void, nativeOnOrientationChanged)(JNIEnv *e, jobject o, jboolean portrait) { out(e, "nativeOnOrientationChanged", "z", portrait); }
ACTIVITY(jboolean, nativeSurfaceCreated)(JNIEnv *e, jobject o, jobject surface, jfloat xdpi, jfloat ydpi)
{ out(e, "nativeSurfaceCreated", "off", surface, xdpi, ydpi); return JNI_TRUE; }
ACTIVITY(void, nativeSurfaceChanged)(JNIEnv *e, jobject o, jobject surface, jint format, jint width, jint height, jfloat xdpi, jfloat ydpi)
{ out(e, "nativeSurfaceChanged", "oiiiff", surface, format, width, height, xdpi, ydpi); }
ACTIVITY(void, nativeSurfaceDestroyed)(JNIEnv *e, jobject o) { out(e, "nativeSurfaceDestroyed", ""); }
ACTIVITY(jbyteArray, nativeOnSaveInstanceState)(JNIEnv *e, jobject o) { out(e, "nativeOnSaveInstanceState", ""); return NULL; }
ACTIVITY(void, nativeOnLowMemory)(JNIEnv *e, jobject o, jint level) { out(e, "nativeOnLowMemory", "i", level); }

/* CYIGladiatorActivity */
GLADIATOR(void, nativeOnCreate)(JNIEnv *e, jobject o) { out(e, "nativeOnCreate", ""); }
GLADIATOR(void, nativeOnResume)(JNIEnv *e, jobject o) { out(e, "nativeOnResume", ""); }
GLADIATOR(void, nativeOnPause)(JNIEnv *e, jobject o) { out(e, "nativeOnPause", ""); }
GLADIATOR(void, nativeForceDraw)(JNIEnv *e, jobject o) { out(e, "nativeForceDraw", ""); }
GLADIATOR(jboolean, nativeOnBackButtonPressed)(JNIEnv *e, jobject o) { out(e, "nativeOnBackButtonPressed", ""); return JNI_FALSE; }
GLADIATOR(void, nativeDeepLinkReceived)(JNIEnv *e, jobject o, jstring uri) { out(e, "nativeDeepLinkReceived", "s", uri); }
GLADIATOR(void, nativeSocialOneTimeTokenObtained)(JNIEnv *e, jobject o, jstring token) { out(e, "nativeSocialOneTimeTokenObtained", "s", token); }
GLADIATOR(void, nativeDrmAuthorizationCompleted)(JNIEnv *e, jobject o, jboolean authorized) { out(e, "nativeDrmAuthorizationCompleted", "z", authorized); }
GLADIATOR(void, nativePostVideoMessageEvent)(JNIEnv *e, jobject o, jint code) { out(e, "nativePostVideoMessageEvent", "i", code); }
GLADIATOR(void, nativeUpdateVideoFrameSize)(JNIEnv *e, jobject o, jint width, jint height) { out(e, "nativeUpdateVideoFrameSize", "ii", width, height); }
GLADIATOR(void, nativeUpdateVideoFramerate)(JNIEnv *e, jobject o, jfloat v) { out(e, "nativeUpdateVideoFramerate", "f", v); }
GLADIATOR(void, nativeUpdateVideoBitrate)(JNIEnv *e, jobject o, jfloat v) { out(e, "nativeUpdateVideoBitrate", "f", v); }
GLADIATOR(void, nativeUpdateVideoBufferingTime)(JNIEnv *e, jobject o, jfloat v) { out(e, "nativeUpdateVideoBufferingTime", "f", v); }
GLADIATOR(void, nativeUpdateVideoBufferLength)(JNIEnv *e, jobject o, jfloat v) { out(e, "nativeUpdateVideoBufferLength", "f", v); }
GLADIATOR(void, nativeUpdateVideoBufferTime)(JNIEnv *e, jobject o, jfloat v) { out(e, "nativeUpdateVideoBufferTime", "f", v); }
GLADIATOR(void, nativeUpdateVideoTimeToStart)(JNIEnv *e, jobject o, jfloat v) { out(e, "nativeUpdateVideoTimeToStart", "f", v); }
GLADIATOR(void, nativeUpdateVideoTimeToLoad)(JNIEnv *e, jobject o, jfloat v) { out(e, "nativeUpdateVideoTimeToLoad", "f", v); }
GLADIATOR(void, nativeUpdateVideoTime)(JNIEnv *e, jobject o, jfloat v) { out(e, "nativeUpdateVideoTime", "f", v); }
GLADIATOR(void, nativeUpdateVideoAudioFormat)(JNIEnv *e, jobject o, jstring format) { out(e, "nativeUpdateVideoAudioFormat", "s", format); }
GLADIATOR(void, nativeReportVideoPlaybackError)(JNIEnv *e, jobject o, jstring code, jstring description)
{ out(e, "nativeReportVideoPlaybackError", "ss", code, description); }

/* CYISurfaceView and CYIInputConnection */
SURFACE(void, nativePasteText)(JNIEnv *e, jobject o, jstring text) { out(e, "nativePasteText", "s", text); }
SURFACE(void, nativeOnTouchEvent)(JNIEnv *e, jobject o, jfloat x, jfloat y, jint pointerId, jint action)
{ out(e, "nativeOnTouchEvent", "ffii", x, y, pointerId, action); }
SURFACE(jint, nativeGetInputType)(JNIEnv *e, jobject o) { out(e, "nativeGetInputType", ""); return 0; }
SURFACE(jint, nativeGetActionType)(JNIEnv *e, jobject o) { out(e, "nativeGetActionType", ""); return 0; }
SURFACE(void, nativeOnKeyEvent)(JNIEnv *e, jobject o, jint keyCode, jint unicode, jint action, jboolean shift, jboolean alt, jboolean ctrl, jboolean meta)
{ out(e, "nativeOnKeyEvent", "iiizzzz", keyCode, unicode, action, shift, alt, ctrl, meta); }
SURFACE(jboolean, nativeBackKeyPressedPreIME)(JNIEnv *e, jobject o) { out(e, "nativeBackKeyPressedPreIME", ""); return JNI_FALSE; }
INPUT(nativeSetComposingText)(JNIEnv *e, jobject o, jstring text, jint cursor) { out(e, "nativeSetComposingText", "si", text, cursor); }
INPUT(nativeCommitText)(JNIEnv *e, jobject o, jstring text, jint cursor) { out(e, "nativeCommitText", "si", text, cursor); }
INPUT(nativeSetComposingRegion)(JNIEnv *e, jobject o, jint start, jint end) { out(e, "nativeSetComposingRegion", "ii", start, end); }
INPUT(nativeDeleteSurroundingText)(JNIEnv *e, jobject o, jint left, jint right) { out(e, "nativeDeleteSurroundingText", "ii", left, right); }
INPUT(nativeFinishComposingText)(JNIEnv *e, jobject o) { out(e, "nativeFinishComposingText", ""); }

/* CYIGoogleCastManager */
CAST(nativeSetup)(JNIEnv *e, jobject o) { out(e, "nativeSetup", ""); }
CAST(nativeNotifyApplicationLaunched)(JNIEnv *e, jobject o) { out(e, "nativeNotifyApplicationLaunched", ""); }
CAST(nativeNotifyApplicationLaunchFailed)(JNIEnv *e, jobject o, jstring code) { out(e, "nativeNotifyApplicationLaunchFailed", "s", code); }
CAST(nativeNotifyApplicationDisconnected)(JNIEnv *e, jobject o, jstring code) { out(e, "nativeNotifyApplicationDisconnected", "s", code); }
CAST(nativeNotifyOnline)(JNIEnv *e, jobject o, jstring id, jstring name, jstring description)
{ out(e, "nativeNotifyOnline", "sss", id, name, description); }
CAST(nativeNotifyOffline)(JNIEnv *e, jobject o, jstring id) { out(e, "nativeNotifyOffline", "s", id); }
CAST(nativeNotifyConnected)(JNIEnv *e, jobject o, jstring id, jstring name) { out(e, "nativeNotifyConnected", "ss", id, name); }
CAST(nativeNotifyDisconnected)(JNIEnv *e, jobject o, jstring id) { out(e, "nativeNotifyDisconnected", "s", id); }
CAST(nativeNotifyConnectionFailed)(JNIEnv *e, jobject o, jstring id, jstring name, jstring result)
{ out(e, "nativeNotifyConnectionFailed", "sss", id, name, result); }
CAST(nativeNotifyConnectionSuspended)(JNIEnv *e, jobject o, jint cause) { out(e, "nativeNotifyConnectionSuspended", "i", cause); }
CAST(nativeNotifyConnectionRecovered)(JNIEnv *e, jobject o) { out(e, "nativeNotifyConnectionRecovered", ""); }
CAST(nativeNotifyTextControlMessageReceived)(JNIEnv *e, jobject o, jstring message) { out(e, "nativeNotifyTextControlMessageReceived", "s", message); }
CAST(nativeNotifyLoadMediaCompleted)(JNIEnv *e, jobject o, jint state, jint idleReason, jdouble rate, jlong position)
{ out(e, "nativeNotifyLoadMediaCompleted", "iifj", state, idleReason, rate, position); }
CAST(nativeNotifyStreamPositionUpdate)(JNIEnv *e, jobject o, jstring contentId, jlong position)
{ out(e, "nativeNotifyStreamPositionUpdate", "sj", contentId, position); }
CAST(nativeNotifyLoadMediaFailed)(JNIEnv *e, jobject o, jstring code) { out(e, "nativeNotifyLoadMediaFailed", "s", code); }
CAST(nativeNotifyMediaControlChannelUpdated)(JNIEnv *e, jobject o, jstring contentId, jint state, jint idleReason, jdouble rate, jlong position, jstring customData)
{ out(e, "nativeNotifyMediaControlChannelUpdated", "siifjs", contentId, state, idleReason, rate, position, customData); }
CAST(nativeNotifyVolumeChanged)(JNIEnv *e, jobject o, jdouble volume, jboolean muted) { out(e, "nativeNotifyVolumeChanged", "fz", volume, muted); }
CAST(nativeOnCastAvailabilityChanged)(JNIEnv *e, jobject o, jboolean present) { out(e, "nativeOnCastAvailabilityChanged", "z", present); }

/* CYIWebView and the platform bridges */
WEB(void, nativeSetup)(JNIEnv *e, jobject o) { out(e, "nativeSetup", ""); }
WEB(jboolean, nativeIsWebViewVisible)(JNIEnv *e, jobject o) { out(e, "nativeIsWebViewVisible", ""); return JNI_TRUE; }
WEB(void, nativePostWebViewMessageEvent)(JNIEnv *e, jobject o, jint event) { out(e, "nativePostWebViewMessageEvent", "i", event); }
WEB(void, nativeSetLastRequestUrl)(JNIEnv *e, jobject o, jstring url) { out(e, "nativeSetLastRequestUrl", "s", url); }
JNIEXPORT void JNICALL Java_com_ixnevel_uswish_network_CYINetworkInformationBridge_nativeNetworkStateEvent(JNIEnv *e, jobject o, jint state)
{ out(e, "nativeNetworkStateEvent", "i", state); }
JNIEXPORT void JNICALL Java_com_ixnevel_uswish_platform_CYIAudioVolumeBridge_nativeVolumeChangedEvent(JNIEnv *e, jobject o, jint volume)
{ out(e, "nativeVolumeChangedEvent", "i", volume); }
