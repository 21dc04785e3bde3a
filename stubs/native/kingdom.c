/*
 * Stand-in for the native game core (libkingdom.so). It implements every native method of
 * SDLActivity and SDLMain: each prints its name and arguments on one line of standard output
 * (through System.out, so the JVM's output carries it) and returns a default. nativeInit sets
 * SDLMain.mainInit and returns only after nativeQuit; mcSendItemRequest answers as an unpaid game
 * server would, with Received(0).
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>

#define PKG "com/elravo/cloudraiders/"
#define ACT(name) Java_com_elravo_cloudraiders_SDLActivity_##name
#define MAIN(name) Java_com_elravo_cloudraiders_SDLMain_##name

static pthread_mutex_t quit_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t quit_cond = PTHREAD_COND_INITIALIZER;
static long quit_count = 0;

static void out(JNIEnv *env, const char *fmt, ...)
{
    char line[4096];
    va_list args;
    va_start(args, fmt);
    vsnprintf(line, sizeof line, fmt, args);
    va_end(args);
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jobject stream = (*env)->GetStaticObjectField(env, sys,
        (*env)->GetStaticFieldID(env, sys, "out", "Ljava/io/PrintStream;"));
    jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, stream), "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, stream, println, (*env)->NewStringUTF(env, line));
}

/* Copies a Java string for printing; null prints as "null". */
static const char *str(JNIEnv *env, jstring s, char *buf, size_t size)
{
    if (s == NULL)
        return "null";
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(buf, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return buf;
}

#define S(n) char b##n[1024]
#define STR(n, s) str(env, s, b##n, sizeof b##n)

/* SDLActivity */
JNIEXPORT jint JNICALL ACT(nativeInit)(JNIEnv *env, jclass cls)
{
    out(env, "nativeInit()");
    pthread_mutex_lock(&quit_lock);
    long started = quit_count;
    pthread_mutex_unlock(&quit_lock);
    jclass main = (*env)->FindClass(env, PKG "SDLMain");
    (*env)->SetStaticBooleanField(env, main, (*env)->GetStaticFieldID(env, main, "mainInit", "Z"), JNI_TRUE);
    pthread_mutex_lock(&quit_lock);
    while (quit_count == started)
        pthread_cond_wait(&quit_cond, &quit_lock);
    pthread_mutex_unlock(&quit_lock);
    out(env, "nativeInit() returns");
    return 0;
}

JNIEXPORT void JNICALL ACT(nativeQuit)(JNIEnv *env, jclass cls)
{
    out(env, "nativeQuit()");
    pthread_mutex_lock(&quit_lock);
    quit_count++;
    pthread_cond_broadcast(&quit_cond);
    pthread_mutex_unlock(&quit_lock);
}

JNIEXPORT void JNICALL ACT(nativeExit)(JNIEnv *env, jclass cls, jint code) { out(env, "nativeExit(%d)", code); }
JNIEXPORT void JNICALL ACT(nativeRunAudioThread)(JNIEnv *env, jclass cls) { out(env, "nativeRunAudioThread()"); }
JNIEXPORT void JNICALL ACT(onNativeKeyDown)(JNIEnv *env, jclass cls, jint key) { out(env, "onNativeKeyDown(%d)", key); }
JNIEXPORT void JNICALL ACT(onNativeKeyUp)(JNIEnv *env, jclass cls, jint key) { out(env, "onNativeKeyUp(%d)", key); }
JNIEXPORT void JNICALL ACT(onNativeResize)(JNIEnv *env, jclass cls, jint x, jint y, jint format)
{
    out(env, "onNativeResize(%d, %d, 0x%x)", x, y, (unsigned) format);
}
JNIEXPORT void JNICALL ACT(onNativeAccel)(JNIEnv *env, jclass cls, jfloat x, jfloat y, jfloat z)
{
    out(env, "onNativeAccel(%g, %g, %g)", x, y, z);
}
JNIEXPORT void JNICALL ACT(onNativeTouch)(JNIEnv *env, jclass cls, jint dev, jfloat x, jfloat y, jfloat p, jint action, jint pointer)
{
    out(env, "onNativeTouch(%d, %g, %g, %g, %d, %d)", dev, x, y, p, action, pointer);
}

/* SDLMain */
JNIEXPORT void JNICALL MAIN(mcPauseEvent)(JNIEnv *env, jclass cls, jint v) { out(env, "mcPauseEvent(%d)", v); }
JNIEXPORT void JNICALL MAIN(mcScreenEvent)(JNIEnv *env, jclass cls, jint v) { out(env, "mcScreenEvent(%d)", v); }
JNIEXPORT void JNICALL MAIN(mcSetFlags)(JNIEnv *env, jclass cls, jint f, jint v) { out(env, "mcSetFlags(%d, %d)", f, v); }
JNIEXPORT void JNICALL MAIN(mcRenderRestore)(JNIEnv *env, jclass cls) { out(env, "mcRenderRestore()"); }
JNIEXPORT void JNICALL MAIN(mcRenderSuspend)(JNIEnv *env, jclass cls) { out(env, "mcRenderSuspend()"); }
JNIEXPORT void JNICALL MAIN(mcResize)(JNIEnv *env, jclass cls, jint w, jint h) { out(env, "mcResize(%d, %d)", w, h); }
JNIEXPORT void JNICALL MAIN(mcNativeTouch)(JNIEnv *env, jclass cls, jint action, jfloat x, jfloat y, jfloat p, jint pointer)
{
    out(env, "mcNativeTouch(%d, %g, %g, %g, %d)", action, x, y, p, pointer);
}
JNIEXPORT void JNICALL MAIN(mcSetUnobscuredRect)(JNIEnv *env, jclass cls, jint l, jint t, jint r, jint b)
{
    out(env, "mcSetUnobscuredRect(%d, %d, %d, %d)", l, t, r, b);
}
JNIEXPORT void JNICALL MAIN(mcNearbyEvent)(JNIEnv *env, jclass cls, jstring e, jstring a1, jstring a2, jstring a3)
{
    S(0); S(1); S(2); S(3);
    out(env, "mcNearbyEvent(%s, %s, %s, %s)", STR(0, e), STR(1, a1), STR(2, a2), STR(3, a3));
}
JNIEXPORT void JNICALL MAIN(mcNewIntent)(JNIEnv *env, jclass cls, jstring s) { S(0); out(env, "mcNewIntent(%s)", STR(0, s)); }
JNIEXPORT void JNICALL MAIN(mcTrimMemory)(JNIEnv *env, jclass cls, jint level) { out(env, "mcTrimMemory(%d)", level); }
JNIEXPORT void JNICALL MAIN(mcWebViewDismissed)(JNIEnv *env, jclass cls) { out(env, "mcWebViewDismissed()"); }
JNIEXPORT void JNICALL MAIN(mcWebViewLoaded)(JNIEnv *env, jclass cls, jstring url, jint ok)
{
    S(0);
    out(env, "mcWebViewLoaded(%s, %d)", STR(0, url), ok);
}
JNIEXPORT void JNICALL MAIN(mcWebViewRedirect)(JNIEnv *env, jclass cls, jstring url) { S(0); out(env, "mcWebViewRedirect(%s)", STR(0, url)); }
JNIEXPORT void JNICALL MAIN(mcNativeCloseWindow)(JNIEnv *env, jclass cls) { out(env, "mcNativeCloseWindow()"); }
JNIEXPORT void JNICALL MAIN(mcShareFBFeed)(JNIEnv *env, jclass cls, jstring url) { S(0); out(env, "mcShareFBFeed(%s)", STR(0, url)); }
JNIEXPORT void JNICALL MAIN(mcAddAction)(JNIEnv *env, jclass cls, jint c, jint v) { out(env, "mcAddAction(%d, %d)", c, v); }
JNIEXPORT void JNICALL MAIN(mcOnTextInput)(JNIEnv *env, jclass cls, jstring s) { S(0); out(env, "mcOnTextInput(%s)", STR(0, s)); }
JNIEXPORT void JNICALL MAIN(mcNativeBiling)(JNIEnv *env, jclass cls, jint c, jint a, jint b, jint d, jint e)
{
    out(env, "mcNativeBiling(%d, %d, %d, %d, %d)", c, a, b, d, e);
}
JNIEXPORT void JNICALL MAIN(mcNativeFbLikeClicked)(JNIEnv *env, jclass cls, jint b) { out(env, "mcNativeFbLikeClicked(%d)", b); }
JNIEXPORT void JNICALL MAIN(TWDidSignIn)(JNIEnv *env, jclass cls, jint s) { out(env, "TWDidSignIn(%d)", s); }
JNIEXPORT void JNICALL MAIN(TWOnResponse)(JNIEnv *env, jclass cls, jint id, jstring data, jint code)
{
    char buf[3500];
    out(env, "TWOnResponse(%d, %s, %d)", id, str(env, data, buf, sizeof buf), code);
}
JNIEXPORT void JNICALL MAIN(TwitterClosed)(JNIEnv *env, jclass cls) { out(env, "TwitterClosed()"); }
JNIEXPORT void JNICALL MAIN(onConnectionRetry)(JNIEnv *env, jclass cls) { out(env, "onConnectionRetry()"); }
JNIEXPORT void JNICALL MAIN(onConnectionRestart)(JNIEnv *env, jclass cls) { out(env, "onConnectionRestart()"); }
JNIEXPORT void JNICALL MAIN(onErrorRestart)(JNIEnv *env, jclass cls) { out(env, "onErrorRestart()"); }
JNIEXPORT void JNICALL MAIN(startTest)(JNIEnv *env, jclass cls, jint type) { out(env, "startTest(%d)", type); }
JNIEXPORT void JNICALL MAIN(runUpdateThread)(JNIEnv *env, jclass cls) { out(env, "runUpdateThread()"); }

/* The unpaid game server: never grants the item, answers Received(0) at once. */
JNIEXPORT void JNICALL MAIN(mcSendItemRequest)(JNIEnv *env, jclass cls, jstring request)
{
    char buf[3500];
    out(env, "mcSendItemRequest(%s)", str(env, request, buf, sizeof buf));
    jclass act = (*env)->FindClass(env, PKG "SDLActivity");
    jobject single = (*env)->GetStaticObjectField(env, act,
        (*env)->GetStaticFieldID(env, act, "mSingleton", "L" PKG "SDLActivity;"));
    if (single == NULL)
        return;
    jobject observer = (*env)->GetObjectField(env, single,
        (*env)->GetFieldID(env, act, "mItemObserver", "L" PKG "SDLActivity$ItemStateObserver;"));
    if (observer == NULL)
        return;
    jclass obs = (*env)->GetObjectClass(env, observer);
    jobject runner = (*env)->GetObjectField(env, observer,
        (*env)->GetFieldID(env, obs, "serverRunner", "L" PKG "SDLActivity$RunnableBillingInfo;"));
    if (runner == NULL)
        return;
    (*env)->CallVoidMethod(env, runner,
        (*env)->GetMethodID(env, (*env)->GetObjectClass(env, runner), "Received", "(I)V"), 0);
}
