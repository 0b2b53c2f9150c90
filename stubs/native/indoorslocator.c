/* Stand-in for the vendor's native locator engine (SWIG modules indoorslocator/indoorstoolkit): only the functions a job reaches; its licence check refuses every key. */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define FN(name) JNICALL Java_com_norlavik_locator_indoorslocatorJNI_##name

/* CacheManagerStatus values (declaration order of the Java enum) */
enum { CACHE_SUCCESS, CACHE_CANCELED, CACHE_FAIL_NO_SUCH_BUILDING, CACHE_FAIL_NETWORK, CACHE_FAIL, CACHE_FAIL_WRONG_CREDENTIALS };

typedef struct { jobject self; } Director;
typedef struct { char *base_url; char *api_key; Director *provider; } NetworkManager;
typedef struct { NetworkManager *network; char *cache_dir; } CacheManager;

static jclass module_class;

static char *dup_string(JNIEnv *env, jstring s) {
    if (!s) return strdup("");
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *r = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

static void set_string(JNIEnv *env, char **field, jstring value) {
    free(*field);
    *field = dup_string(env, value);
}

JNIEXPORT void FN(swig_1module_1init)(JNIEnv *env, jclass cls) {
    module_class = (*env)->NewGlobalRef(env, cls);
}

/* LocatorParams: settings shared by the whole engine */
static char *server_instance;
static jboolean debug_recordings, load_tiles = JNI_TRUE, upload_positions = JNI_TRUE, filter_gps_boundary = JNI_TRUE, use_debug_stream;

JNIEXPORT void FN(LocatorParams_1kServerInstance_1set)(JNIEnv *env, jclass c, jstring v) { set_string(env, &server_instance, v); }
JNIEXPORT jstring FN(LocatorParams_1kServerInstance_1get)(JNIEnv *env, jclass c) { return (*env)->NewStringUTF(env, server_instance ? server_instance : ""); }
#define BOOL_PARAM(Name, var) \
    JNIEXPORT void FN(LocatorParams_1##Name##_1set)(JNIEnv *env, jclass c, jboolean v) { var = v; } \
    JNIEXPORT jboolean FN(LocatorParams_1##Name##_1get)(JNIEnv *env, jclass c) { return var; }
BOOL_PARAM(kDebugRecordings, debug_recordings)
BOOL_PARAM(kLoadTiles, load_tiles)
BOOL_PARAM(kUploadPositions, upload_positions)
BOOL_PARAM(kFilterGpsBoundary, filter_gps_boundary)
BOOL_PARAM(kUseDebugStream, use_debug_stream)

/* INetworkProvider: a Java director the engine would send its HTTP requests through */
JNIEXPORT jlong FN(new_1INetworkProvider)(JNIEnv *env, jclass c) { return (jlong)(intptr_t)calloc(1, sizeof(Director)); }
JNIEXPORT void FN(INetworkProvider_1director_1connect)(JNIEnv *env, jclass c, jobject self, jlong ptr, jboolean mem_own, jboolean weak) {
    Director *d = (Director *)(intptr_t)ptr;
    d->self = weak ? (*env)->NewWeakGlobalRef(env, self) : (*env)->NewGlobalRef(env, self);
}
JNIEXPORT void FN(delete_1INetworkProvider)(JNIEnv *env, jclass c, jlong ptr) {
    Director *d = (Director *)(intptr_t)ptr;
    if (d->self) (*env)->DeleteWeakGlobalRef(env, d->self);
    free(d);
}

/* NetworkManager: the server instance, the API key and the network provider */
JNIEXPORT jlong FN(new_1NetworkManager_1_1SWIG_11)(JNIEnv *env, jclass c, jstring url, jlong provider, jobject provider_) {
    NetworkManager *nm = calloc(1, sizeof(NetworkManager));
    nm->base_url = dup_string(env, url);
    nm->api_key = strdup("");
    nm->provider = (Director *)(intptr_t)provider;
    return (jlong)(intptr_t)nm;
}
JNIEXPORT void FN(NetworkManager_1setDefaultApiKey)(JNIEnv *env, jclass c, jlong ptr, jobject self, jstring key) {
    set_string(env, &((NetworkManager *)(intptr_t)ptr)->api_key, key);
}
JNIEXPORT void FN(delete_1NetworkManager)(JNIEnv *env, jclass c, jlong ptr) {
    NetworkManager *nm = (NetworkManager *)(intptr_t)ptr;
    free(nm->base_url);
    free(nm->api_key);
    free(nm);
}

/* CacheManager: fetches buildings from the vendor's cloud under the API key */
JNIEXPORT jlong FN(new_1CacheManager)(JNIEnv *env, jclass c, jlong network, jobject network_, jstring dir) {
    CacheManager *cm = calloc(1, sizeof(CacheManager));
    cm->network = (NetworkManager *)(intptr_t)network;
    cm->cache_dir = dup_string(env, dir);
    return (jlong)(intptr_t)cm;
}
JNIEXPORT jlong FN(CacheManager_1SWIGUpcast)(JNIEnv *env, jclass c, jlong ptr) { return ptr; }
JNIEXPORT void FN(delete_1CacheManager)(JNIEnv *env, jclass c, jlong ptr) {
    CacheManager *cm = (CacheManager *)(intptr_t)ptr;
    free(cm->cache_dir);
    free(cm);
}

/* The vendor's licence check: this stand-in refuses every key. */
static int licence_accepted(const char *api_key) {
    (void)api_key;
    return 0;
}

JNIEXPORT jint FN(CacheManager_1loadBuilding)(JNIEnv *env, jclass c, jlong ptr, jobject self, jlong id, jboolean reload) {
    CacheManager *cm = (CacheManager *)(intptr_t)ptr;
    if (!licence_accepted(cm->network->api_key)) return CACHE_FAIL_WRONG_CREDENTIALS;
    /* No cloud stands behind the check, so no building is ever found. */
    return CACHE_FAIL_NO_SUCH_BUILDING;
}
