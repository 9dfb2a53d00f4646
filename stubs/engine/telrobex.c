/*
 * Stand-in for the native game core (libtelrobex), which is not part of this project.
 * Every native of com.telrobex.JniApp reports its name and arguments through JniApp.log;
 * the queries answer plainly: autotestEnabled and appPreventSleep are false, requestIapSkus
 * gives the comma-separated SKUs of the system property telrobex.iapSkus (none by default).
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

static void report(JNIEnv *env, jclass app, const char *format, ...) {
    char message[2048];
    va_list args;
    va_start(args, format);
    vsnprintf(message, sizeof message, format, args);
    va_end(args);
    jmethodID log = (*env)->GetStaticMethodID(env, app, "log", "(Ljava/lang/String;)V");
    (*env)->CallStaticVoidMethod(env, app, log, (*env)->NewStringUTF(env, message));
}

/* a Java string as C text, in one of a few buffers so that a report can show several */
static const char *text(JNIEnv *env, jstring string) {
    static __thread char buffers[5][512];
    static __thread int next = 0;
    if (string == NULL)
        return "null";
    char *buffer = buffers[next++ % 5];
    const char *chars = (*env)->GetStringUTFChars(env, string, NULL);
    snprintf(buffer, sizeof buffers[0], "%s", chars);
    (*env)->ReleaseStringUTFChars(env, string, chars);
    return buffer;
}

#define NATIVE(type, name) JNIEXPORT type JNICALL Java_com_telrobex_JniApp_##name
#define BOOL(value) ((value) ? "true" : "false")

NATIVE(void, setDeviceInfo)(JNIEnv *env, jclass app, jstring model, jstring release, jint sdk, jfloat inches, jint lowMem) {
    report(env, app, "setDeviceInfo(%s, %s, %d, %.1f, %d)", text(env, model), text(env, release), sdk, inches, lowMem);
}

NATIVE(void, oneTimeInit)(JNIEnv *env, jclass app, jobject assets, jstring filesDir, jint width, jint height,
                          jstring lang, jstring locale, jstring country) {
    report(env, app, "oneTimeInit(%s, %s, %d, %d, %s, %s, %s)", assets ? "assets" : "null", text(env, filesDir),
           width, height, text(env, lang), text(env, locale), text(env, country));
}

NATIVE(void, update)(JNIEnv *env, jclass app) { report(env, app, "update()"); }
NATIVE(void, onAppSleep)(JNIEnv *env, jclass app) { report(env, app, "onAppSleep()"); }

NATIVE(jboolean, appPreventSleep)(JNIEnv *env, jclass app) {
    report(env, app, "appPreventSleep()");
    return JNI_FALSE;
}

NATIVE(void, touchBegan)(JNIEnv *env, jclass app, jint id, jfloat x, jfloat y) {
    report(env, app, "touchBegan(%d, %.1f, %.1f)", id, x, y);
}
NATIVE(void, touchMoved)(JNIEnv *env, jclass app, jint id, jfloat x, jfloat y) {
    report(env, app, "touchMoved(%d, %.1f, %.1f)", id, x, y);
}
NATIVE(void, touchEnded)(JNIEnv *env, jclass app, jint id, jfloat x, jfloat y) {
    report(env, app, "touchEnded(%d, %.1f, %.1f)", id, x, y);
}
NATIVE(void, touchCancelled)(JNIEnv *env, jclass app, jint id, jfloat x, jfloat y) {
    report(env, app, "touchCancelled(%d, %.1f, %.1f)", id, x, y);
}

NATIVE(void, onReplaceText)(JNIEnv *env, jclass app, jstring string) {
    report(env, app, "onReplaceText(%s)", text(env, string));
}
NATIVE(void, onDoneKeyPressed)(JNIEnv *env, jclass app, jboolean done) {
    report(env, app, "onDoneKeyPressed(%s)", BOOL(done));
}
NATIVE(jboolean, autotestEnabled)(JNIEnv *env, jclass app) {
    report(env, app, "autotestEnabled()");
    return JNI_FALSE;
}
NATIVE(void, autotestLogKeyboardEvent)(JNIEnv *env, jclass app, jstring string) {
    report(env, app, "autotestLogKeyboardEvent(%s)", text(env, string));
}

NATIVE(void, onNotificationRecvdWhileActive)(JNIEnv *env, jclass app, jstring id, jstring category, jstring title,
                                             jstring body, jboolean userClicked) {
    report(env, app, "onNotificationRecvdWhileActive(%s, %s, %s, %s, %s)", text(env, id), text(env, category),
           text(env, title), text(env, body), BOOL(userClicked));
}
NATIVE(void, onNotificationRecvdInBackground)(JNIEnv *env, jclass app, jstring id, jstring category, jstring title,
                                              jstring body, jboolean userClicked) {
    report(env, app, "onNotificationRecvdInBackground(%s, %s, %s, %s, %s)", text(env, id), text(env, category),
           text(env, title), text(env, body), BOOL(userClicked));
}

NATIVE(jobjectArray, requestIapSkus)(JNIEnv *env, jclass app) {
    report(env, app, "requestIapSkus()");
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty",
                                                      "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    jstring skus = (*env)->CallStaticObjectMethod(env, system, getProperty,
                                                  (*env)->NewStringUTF(env, "telrobex.iapSkus"),
                                                  (*env)->NewStringUTF(env, ""));
    if ((*env)->GetStringLength(env, skus) == 0)
        return (*env)->NewObjectArray(env, 0, (*env)->FindClass(env, "java/lang/String"), NULL);
    jmethodID split = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, skus), "split",
                                          "(Ljava/lang/String;)[Ljava/lang/String;");
    return (*env)->CallObjectMethod(env, skus, split, (*env)->NewStringUTF(env, ","));
}
NATIVE(void, amazonInAppPurchaseComplete)(JNIEnv *env, jclass app, jstring sku, jstring receiptId, jstring userId) {
    report(env, app, "amazonInAppPurchaseComplete(%s, %s, %s)", text(env, sku), text(env, receiptId), text(env, userId));
}
NATIVE(void, reportPurchaseResult)(JNIEnv *env, jclass app, jstring sku, jint result) {
    report(env, app, "reportPurchaseResult(%s, %d)", text(env, sku), result);
}

NATIVE(void, rewardedVideoHasChangedAvailability)(JNIEnv *env, jclass app, jboolean available) {
    report(env, app, "rewardedVideoHasChangedAvailability(%s)", BOOL(available));
}
NATIVE(void, didReceiveRewardForPlacement)(JNIEnv *env, jclass app, jstring placement, jstring reward, jint amount) {
    report(env, app, "didReceiveRewardForPlacement(%s, %s, %d)", text(env, placement), text(env, reward), amount);
}
NATIVE(void, rewardedVideoDidFailToShowWithError)(JNIEnv *env, jclass app, jstring description, jint code) {
    report(env, app, "rewardedVideoDidFailToShowWithError(%s, %d)", text(env, description), code);
}
NATIVE(void, rewardedVideoDidOpen)(JNIEnv *env, jclass app) { report(env, app, "rewardedVideoDidOpen()"); }
NATIVE(void, rewardedVideoDidClose)(JNIEnv *env, jclass app) { report(env, app, "rewardedVideoDidClose()"); }
NATIVE(void, didClickRewardedVideo)(JNIEnv *env, jclass app, jstring placement, jstring reward, jint amount) {
    report(env, app, "didClickRewardedVideo(%s, %s, %d)", text(env, placement), text(env, reward), amount);
}
