/* Stand-in for the native filter library "test-lib" of ELSS: each filter passes a position through unchanged unless its own rule applies, using ArcGISDataState for the map data. */
#include <jni.h>

#define FN(name) JNICALL Java_com_esri_elss_ELSS_##name

/* How near (metres) a floor transition must be for a change of floor to be believed. */
#define FLOOR_TRANSITION_RADIUS_M 10.0
/* Size (metres) of the area around the position in which pathways, floor transitions and dead zones are fetched. */
#define QUERY_AREA_M 25.0

static jobject data_state;
static jboolean deadzone_enabled = JNI_TRUE, floor_change_enabled = JNI_TRUE, path_snap_enabled = JNI_TRUE, verbose;
static jobject last_point;

static double get_double(JNIEnv *env, jobject o, const char *name) {
    jclass c = (*env)->GetObjectClass(env, o);
    return (*env)->CallDoubleMethod(env, o, (*env)->GetMethodID(env, c, name, "()D"));
}

static int get_floor(JNIEnv *env, jobject p) {
    jclass c = (*env)->GetObjectClass(env, p);
    return (*env)->CallIntMethod(env, p, (*env)->GetMethodID(env, c, "getFloorLevel", "()I"));
}

static jobject point_info(JNIEnv *env, jobject like, double lon, double lat, int floor) {
    jclass c = (*env)->GetObjectClass(env, like);
    return (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "(DDI)V"), lon, lat, floor);
}

JNIEXPORT void FN(initFilterManager)(JNIEnv *env, jobject self, jobject data) {
    data_state = (*env)->NewGlobalRef(env, data);
}

JNIEXPORT void FN(deinitFilterManager)(JNIEnv *env, jobject self) {
    if (data_state) (*env)->DeleteGlobalRef(env, data_state);
    if (last_point) (*env)->DeleteGlobalRef(env, last_point);
    data_state = last_point = NULL;
}

/* contextType: 2 stationary, 1 any other */
JNIEXPORT jobject FN(applyFilters)(JNIEnv *env, jobject self, jobject point, jint contextType) {
    if (!data_state) return point;
    jclass ds = (*env)->GetObjectClass(env, data_state);
    jobject out = point;

    /* Fetch the pathways, floor transitions and dead zones around the position. */
    jclass qc = (*env)->FindClass(env, "com/esri/elss/QueryInput");
    jobject query = (*env)->NewObject(env, qc, (*env)->GetMethodID(env, qc, "<init>", "()V"));
    (*env)->CallVoidMethod(env, query, (*env)->GetMethodID(env, qc, "setUserPosition", "(Lcom/esri/elss/PointInfo;)V"), point);
    jclass ac = (*env)->FindClass(env, "com/esri/elss/QueryAreaSize");
    jmethodID area = (*env)->GetMethodID(env, ac, "<init>", "(D)V");
    const char *setters[] = {"setPathwaysQA", "setFloorTransitionsQA", "setDeadzonesQA"};
    for (int i = 0; i < 3; i++)
        (*env)->CallVoidMethod(env, query, (*env)->GetMethodID(env, qc, setters[i], "(Lcom/esri/elss/QueryAreaSize;)V"),
            (*env)->NewObject(env, ac, area, QUERY_AREA_M));
    (*env)->CallBooleanMethod(env, data_state, (*env)->GetMethodID(env, ds, "queryFilterData", "(Lcom/esri/elss/QueryInput;I)Z"), query, 0);

    /* Dead zone: a position that enters a dead zone is held at its edge. */
    if (deadzone_enabled && last_point) {
        jobject r = (*env)->CallObjectMethod(env, data_state,
            (*env)->GetMethodID(env, ds, "checkDeadzoneIntersection", "(Lcom/esri/elss/PointInfo;Lcom/esri/elss/PointInfo;)Lcom/esri/elss/DeadzoneIntersectionResult;"),
            last_point, out);
        jclass rc = (*env)->GetObjectClass(env, r);
        if ((*env)->CallBooleanMethod(env, r, (*env)->GetMethodID(env, rc, "isInsideDeadzone", "()Z"))) {
            jobject edge = (*env)->CallObjectMethod(env, r, (*env)->GetMethodID(env, rc, "getEdgePoint", "()Lcom/esri/elss/PointInfo;"));
            if (edge) out = edge;
        }
    }

    /* Floor change: a new floor counts only near a floor transition of the previous floor. */
    if (floor_change_enabled && last_point && get_floor(env, out) != get_floor(env, last_point)) {
        double radius = (*env)->CallDoubleMethod(env, data_state, (*env)->GetMethodID(env, ds, "fromMeters", "(D)D"), FLOOR_TRANSITION_RADIUS_M);
        double d = (*env)->CallDoubleMethod(env, data_state, (*env)->GetMethodID(env, ds, "distanceToClosestFloorTransition", "(ILcom/esri/elss/PointInfo;)D"),
            get_floor(env, last_point), out);
        if (d > radius)
            out = point_info(env, out, get_double(env, out, "getLongitude"), get_double(env, out, "getLatitude"), get_floor(env, last_point));
    }

    /* Path snap: a moving position is snapped onto the closest pathway. */
    if (path_snap_enabled && contextType != 2) {
        jobject snapped = (*env)->CallObjectMethod(env, data_state,
            (*env)->GetMethodID(env, ds, "snapToClosestPathway", "(Lcom/esri/elss/PointInfo;)Lcom/esri/elss/PointInfo;"), out);
        if (snapped) out = snapped;
    }

    if (last_point) (*env)->DeleteGlobalRef(env, last_point);
    last_point = (*env)->NewGlobalRef(env, out);
    return out;
}

JNIEXPORT jboolean FN(isDeadzoneFilterEnabled)(JNIEnv *env, jobject self) { return deadzone_enabled; }
JNIEXPORT jboolean FN(isFloorChangeFilterEnabled)(JNIEnv *env, jobject self) { return floor_change_enabled; }
JNIEXPORT jboolean FN(isPathSnapFilterEnabled)(JNIEnv *env, jobject self) { return path_snap_enabled; }
JNIEXPORT jboolean FN(isVerboseLoggingEnabled)(JNIEnv *env, jobject self) { return verbose; }
JNIEXPORT void FN(setDeadzoneFilterEnabled)(JNIEnv *env, jobject self, jboolean v) { deadzone_enabled = v; }
JNIEXPORT void FN(setFloorChangeFilterEnabled)(JNIEnv *env, jobject self, jboolean v) { floor_change_enabled = v; }
JNIEXPORT void FN(setPathSnapFilterEnabled)(JNIEnv *env, jobject self, jboolean v) { path_snap_enabled = v; }
JNIEXPORT void FN(setVerboseLoggingEnabled)(JNIEnv *env, jobject self, jboolean v) { verbose = v; }
