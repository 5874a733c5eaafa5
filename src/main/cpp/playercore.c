/* JNI glue between me.mibelix.phplayer.player.PlayerCore and libmpv: one mpv handle. */
#include <jni.h>
#include <locale.h>
#include <pthread.h>
#include <stdlib.h>
#include <EGL/egl.h>
#include <mpv/client.h>
#include <mpv/render_gl.h>

#define JNI(name) Java_me_mibelix_phplayer_player_PlayerCore_##name

static JavaVM *vm;
static mpv_handle *mpv;
static mpv_render_context *render;
static jobject surface;
static int width, height;

/* destroy waits until the event thread has left mpv_wait_event. */
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t left = PTHREAD_COND_INITIALIZER;
static int waiting;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *jvm, void *reserved) {
    vm = jvm;
    return JNI_VERSION_1_6;
}

JNIEXPORT void JNICALL JNI(create)(JNIEnv *env, jclass cls) {
    /* mpv refuses to start under any numeric locale but "C". */
    setlocale(LC_NUMERIC, "C");
    mpv = mpv_create();
}

JNIEXPORT void JNICALL JNI(init)(JNIEnv *env, jclass cls) {
    if (mpv) mpv_initialize(mpv);
}

JNIEXPORT void JNICALL JNI(destroy)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    mpv_handle *h = mpv;
    mpv = NULL;
    if (h && waiting) mpv_wakeup(h);
    while (waiting) pthread_cond_wait(&left, &lock);
    pthread_mutex_unlock(&lock);
    if (h) mpv_terminate_destroy(h);
}

static void on_update(void *ctx) {
    JNIEnv *env;
    (*vm)->AttachCurrentThreadAsDaemon(vm, (void **) &env, NULL);
    jclass cls = (*env)->GetObjectClass(env, surface);
    (*env)->CallVoidMethod(env, surface, (*env)->GetMethodID(env, cls, "update", "()V"));
    (*env)->DeleteLocalRef(env, cls);
}

static void *get_proc_address(void *ctx, const char *name) {
    return (void *) eglGetProcAddress(name);
}

JNIEXPORT void JNICALL JNI(initGL)(JNIEnv *env, jclass cls, jobject view) {
    if (!mpv || render) return;
    mpv_opengl_init_params gl = {.get_proc_address = get_proc_address};
    mpv_render_param params[] = {
            {MPV_RENDER_PARAM_API_TYPE, MPV_RENDER_API_TYPE_OPENGL},
            {MPV_RENDER_PARAM_OPENGL_INIT_PARAMS, &gl},
            {MPV_RENDER_PARAM_INVALID, NULL}};
    if (mpv_render_context_create(&render, mpv, params) < 0) {
        render = NULL;
        return;
    }
    surface = (*env)->NewGlobalRef(env, view);
    mpv_render_context_set_update_callback(render, on_update, NULL);
}

JNIEXPORT void JNICALL JNI(destroyGL)(JNIEnv *env, jclass cls) {
    if (render) mpv_render_context_free(render);
    render = NULL;
    if (surface) (*env)->DeleteGlobalRef(env, surface);
    surface = NULL;
}

JNIEXPORT void JNICALL JNI(draw)(JNIEnv *env, jclass cls) {
    if (!render) return;
    mpv_opengl_fbo fbo = {.fbo = 0, .w = width, .h = height};
    int flip = 1;
    mpv_render_param params[] = {
            {MPV_RENDER_PARAM_OPENGL_FBO, &fbo},
            {MPV_RENDER_PARAM_FLIP_Y, &flip},
            {MPV_RENDER_PARAM_INVALID, NULL}};
    mpv_render_context_render(render, params);
}

JNIEXPORT void JNICALL JNI(resize)(JNIEnv *env, jclass cls, jint w, jint h) {
    width = w;
    height = h;
}

JNIEXPORT jint JNICALL JNI(receiveEvent)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    mpv_handle *h = mpv;
    waiting = h != NULL;
    pthread_mutex_unlock(&lock);
    if (!h) return MPV_EVENT_NONE;
    int id = mpv_wait_event(h, -1)->event_id;
    pthread_mutex_lock(&lock);
    waiting = 0;
    pthread_cond_broadcast(&left);
    pthread_mutex_unlock(&lock);
    return id;
}

JNIEXPORT void JNICALL JNI(observeProperty)(JNIEnv *env, jclass cls, jstring property, jint format) {
    if (!mpv) return;
    const char *name = (*env)->GetStringUTFChars(env, property, NULL);
    mpv_observe_property(mpv, 0, name, format);
    (*env)->ReleaseStringUTFChars(env, property, name);
}

JNIEXPORT jint JNICALL JNI(setOption)(JNIEnv *env, jclass cls, jstring name, jstring value) {
    if (!mpv) return MPV_ERROR_UNINITIALIZED;
    const char *n = (*env)->GetStringUTFChars(env, name, NULL);
    const char *v = (*env)->GetStringUTFChars(env, value, NULL);
    int result = mpv_set_option_string(mpv, n, v);
    (*env)->ReleaseStringUTFChars(env, name, n);
    (*env)->ReleaseStringUTFChars(env, value, v);
    return result;
}

JNIEXPORT void JNICALL JNI(command)(JNIEnv *env, jclass cls, jobjectArray cmd) {
    if (!mpv) return;
    jsize count = (*env)->GetArrayLength(env, cmd);
    jstring strings[count];
    const char *args[count + 1];
    for (jsize i = 0; i < count; i++) {
        strings[i] = (*env)->GetObjectArrayElement(env, cmd, i);
        args[i] = (*env)->GetStringUTFChars(env, strings[i], NULL);
    }
    args[count] = NULL;
    mpv_command(mpv, args);
    for (jsize i = 0; i < count; i++) {
        (*env)->ReleaseStringUTFChars(env, strings[i], args[i]);
        (*env)->DeleteLocalRef(env, strings[i]);
    }
}

/* Reads a property in this format; negative where mpv has no value, and data then stays as it was. */
static int get_property(JNIEnv *env, jstring property, mpv_format format, void *data) {
    if (!mpv) return MPV_ERROR_UNINITIALIZED;
    const char *name = (*env)->GetStringUTFChars(env, property, NULL);
    int result = mpv_get_property(mpv, name, format, data);
    (*env)->ReleaseStringUTFChars(env, property, name);
    return result;
}

static void set_property(JNIEnv *env, jstring property, mpv_format format, void *data) {
    if (!mpv) return;
    const char *name = (*env)->GetStringUTFChars(env, property, NULL);
    mpv_set_property(mpv, name, format, data);
    (*env)->ReleaseStringUTFChars(env, property, name);
}

JNIEXPORT jstring JNICALL JNI(getPropertyString)(JNIEnv *env, jclass cls, jstring property) {
    char *value = NULL;
    if (get_property(env, property, MPV_FORMAT_STRING, &value) < 0) return NULL;
    jstring result = (*env)->NewStringUTF(env, value);
    mpv_free(value);
    return result;
}

JNIEXPORT jobject JNICALL JNI(getPropertyBoolean)(JNIEnv *env, jclass cls, jstring property) {
    int value = 0;
    get_property(env, property, MPV_FORMAT_FLAG, &value);
    jclass boolean = (*env)->FindClass(env, "java/lang/Boolean");
    jmethodID valueOf = (*env)->GetStaticMethodID(env, boolean, "valueOf", "(Z)Ljava/lang/Boolean;");
    return (*env)->CallStaticObjectMethod(env, boolean, valueOf, (jboolean) (value != 0));
}

JNIEXPORT jobject JNICALL JNI(getPropertyInt)(JNIEnv *env, jclass cls, jstring property) {
    int64_t value = 0;
    get_property(env, property, MPV_FORMAT_INT64, &value);
    jclass integer = (*env)->FindClass(env, "java/lang/Integer");
    jmethodID valueOf = (*env)->GetStaticMethodID(env, integer, "valueOf", "(I)Ljava/lang/Integer;");
    return (*env)->CallStaticObjectMethod(env, integer, valueOf, (jint) value);
}

JNIEXPORT void JNICALL JNI(setPropertyString)(JNIEnv *env, jclass cls, jstring property, jstring value) {
    const char *v = (*env)->GetStringUTFChars(env, value, NULL);
    set_property(env, property, MPV_FORMAT_STRING, &v);
    (*env)->ReleaseStringUTFChars(env, value, v);
}

JNIEXPORT void JNICALL JNI(setPropertyBoolean)(JNIEnv *env, jclass cls, jstring property, jobject value) {
    jclass boolean = (*env)->FindClass(env, "java/lang/Boolean");
    int flag = (*env)->CallBooleanMethod(env, value, (*env)->GetMethodID(env, boolean, "booleanValue", "()Z"));
    set_property(env, property, MPV_FORMAT_FLAG, &flag);
}

JNIEXPORT void JNICALL JNI(setPropertyInt)(JNIEnv *env, jclass cls, jstring property, jobject value) {
    jclass integer = (*env)->FindClass(env, "java/lang/Integer");
    int64_t v = (*env)->CallIntMethod(env, value, (*env)->GetMethodID(env, integer, "intValue", "()I"));
    set_property(env, property, MPV_FORMAT_INT64, &v);
}
