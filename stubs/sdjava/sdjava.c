/*
 * Stand-in for SDJava, the hearing-aid SDK's native library, and for the hearing aid behind it.
 * The real library and device can't be had here; this implements every native method of the
 * com.quarivik binding against simulated devices, so that the plugin's code runs unchanged.
 *
 * The simulated model:
 *   library id 7112, product id 0 (the first product of the asset 7112.library);
 *   volume 0..15 (starts at 8), program memories kNvmMemory0..kNvmMemory4 (starts on 0),
 *   battery level 95 %, tone frequency 125..8000 Hz and tone level 20..90 dB.
 * A device is made on the first use of its id (the port given to
 * createWirelessCommunicationInterface) and keeps its state for the process: bond table, link,
 * pairing mode, volume, current program, tone, and the values stored in each memory (factory
 * defaults of the library until written). A new device is unbonded and in pairing mode.
 *
 * Library file format, one entry a line ('#' starts a comment):
 *   product NAME / program PARAMETER DEFAULT MIN MAX / system PARAMETER DEFAULT MIN MAX / key TEXT
 *
 * Every Java object returned is tied to a native object through a registry keyed by its identity
 * hash. One lock guards all state. Reads, writes and initialisation run on a worker thread that
 * touches only C state, in steps of STEP_MS; getEvent waits on a condition variable.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define SDJAVA_VERSION 10200
#define LIBRARY_ID 7112
#define PRODUCT_ID 0
#define PROGRAMS 5
#define VOLUME_MIN 0
#define VOLUME_MAX 15
#define VOLUME_START 8
#define BATTERY_START 95
#define TONE_HZ_MIN 125
#define TONE_HZ_MAX 8000
#define TONE_DB_MIN 20
#define TONE_DB_MAX 90
#define STEP_MS 40
#define PARAMS_PER_STEP 20
#define INIT_STEPS 5

/* MemorySlot ordinals */
enum { SLOT_ACTIVE, SLOT_SYS_ACTIVE, SLOT_SYS_NVM, SLOT_UNSPECIFIED, SLOT_NVM0 };
static const char *slot_names[] = {"kActiveMemory", "kSystemActiveMemory", "kSystemNvmMemory",
    "kUnspecifiedMemory", "kNvmMemory0", "kNvmMemory1", "kNvmMemory2", "kNvmMemory3", "kNvmMemory4"};
/* EventType ordinals */
enum { EV_CONNECTION, EV_BATTERY, EV_AUX, EV_MIC, EV_VOLUME, EV_MEMORY };
static const char *event_names[] = {"kConnectionEvent", "kBatteryEvent", "kAuxAttenuationEvent",
    "kMicAttenuationEvent", "kVolumeEvent", "kMemoryEvent"};

enum { K_MANAGER = 1, K_HANDLER, K_EVENT, K_ADAPTOR, K_INFO, K_LIBRARY, K_DEFLIST, K_DEF, K_PRODUCT,
       K_MEMLIST, K_MEMORY, K_PARAMLIST, K_PARAM, K_RESULT, K_WIRELESS, K_MANUFACTURING };
static const char *class_names[] = {NULL, "com/quarivik/ProductManager", "com/quarivik/EventHandler",
    "com/quarivik/Event", "com/quarivik/CommunicationAdaptor", "com/quarivik/DeviceInfo",
    "com/quarivik/Library", "com/quarivik/ProductDefinitionList", "com/quarivik/ProductDefinition",
    "com/quarivik/Product", "com/quarivik/ParameterMemoryList", "com/quarivik/ParameterMemory",
    "com/quarivik/ParameterList", "com/quarivik/Parameter", "com/quarivik/AsyncResult",
    "com/quarivik/WirelessControl", "com/quarivik/Manufacturing"};

typedef struct obj {
    int kind, released, hash;
    jobject peer;
    struct obj *chain;
} obj;

typedef struct { int n; int *v; } store;

struct adaptor;
typedef struct device {
    char id[128];
    struct adaptor *link;
    int bonded, pairing, volume, program, battery, tone_on, tone_hz, tone_db;
    store nvm[PROGRAMS], sys, active, sys_active;
    struct device *next;
} device;

typedef struct event { obj o; int type; char data[300]; struct event *next; } event;
typedef struct handler { obj o; event *head, *tail; pthread_cond_t cond; } handler;
typedef struct manager { obj o; handler h; } manager;
typedef struct adaptor { obj o; device *dev; handler *handler; int mute, verify; } adaptor;
typedef struct info { obj o; int library_id, product_id; } info;

typedef struct pdef { char name[64]; int def, min, max; } pdef;
typedef struct proddef { obj o; char name[64]; int nprog, nsys; pdef *prog, *sys; } proddef;
struct library;
typedef struct deflist { obj o; struct library *lib; } deflist;
typedef struct library { obj o; int haskey, n; proddef **defs; deflist list; } library;

struct memory;
typedef struct param { obj o; struct memory *m; int index; } param;
typedef struct paramlist { obj o; struct memory *m; } paramlist;
typedef struct memory { obj o; int n; const pdef *defs; int *values; param *params; paramlist list; } memory;
struct product;
typedef struct memlist { obj o; struct product *p; } memlist;
typedef struct product {
    obj o;
    memory prog[PROGRAMS], sys;
    memlist list;
    int current;
    device *dev;
} product;

enum { OP_INIT, OP_READ, OP_WRITE };
typedef struct op {
    obj o;
    int what, slot, max, value, finished, canceled;
    product *p;
    adaptor *ad;
    char error[200];
} op;

typedef struct wireless { obj o; adaptor *ad; } wireless;
typedef struct manufacturing { obj o; adaptor *ad; } manufacturing;

static pthread_mutex_t g = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t g_done = PTHREAD_COND_INITIALIZER;
static jclass g_system;
static jmethodID g_identity;
static obj *registry[4096];
static device *devices;
static manager *the_manager;

#define LOCK pthread_mutex_lock(&g)
#define UNLOCK pthread_mutex_unlock(&g)

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) return JNI_ERR;
    g_system = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "java/lang/System"));
    g_identity = (*env)->GetStaticMethodID(env, g_system, "identityHashCode", "(Ljava/lang/Object;)I");
    return JNI_VERSION_1_6;
}

static void ark(JNIEnv *env, const char *fmt, ...) {
    char msg[300];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(msg, sizeof msg, fmt, ap);
    va_end(ap);
    if (!(*env)->ExceptionCheck(env)) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "arklib/core/ArkException"), msg);
    }
}

static void *alloc(size_t size, int kind) {
    obj *o = calloc(1, size);
    o->kind = kind;
    return o;
}

static int identity(JNIEnv *env, jobject jo) {
    return (*env)->CallStaticIntMethod(env, g_system, g_identity, jo);
}

/* The Java object of a native one, made and registered on first use. */
static jobject peer(JNIEnv *env, void *native) {
    obj *o = native;
    if (!o->peer) {
        jclass c = (*env)->FindClass(env, class_names[o->kind]);
        jobject local = (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "()V"));
        if (!local) return NULL;
        o->peer = (*env)->NewGlobalRef(env, local);
        o->hash = identity(env, local);
        obj **bucket = &registry[(unsigned) o->hash % 4096];
        o->chain = *bucket;
        *bucket = o;
        return local;
    }
    return (*env)->NewLocalRef(env, o->peer);
}

/* The native object of a Java one; throws when it is unknown or released. */
static void *self(JNIEnv *env, jobject jo, int kind) {
    if (!jo) {
        ark(env, "%s expected, got null", class_names[kind]);
        return NULL;
    }
    int hash = identity(env, jo);
    for (obj *o = registry[(unsigned) hash % 4096]; o; o = o->chain) {
        if (o->hash == hash && o->kind == kind && (*env)->IsSameObject(env, o->peer, jo)) {
            if (o->released) {
                ark(env, "%s was released", class_names[kind]);
                return NULL;
            }
            return o;
        }
    }
    ark(env, "%s unknown to SDJava", class_names[kind]);
    return NULL;
}

static jobject enum_constant(JNIEnv *env, const char *cls, const char *name) {
    char sig[80];
    snprintf(sig, sizeof sig, "L%s;", cls);
    jclass c = (*env)->FindClass(env, cls);
    return (*env)->GetStaticObjectField(env, c, (*env)->GetStaticFieldID(env, c, name, sig));
}

static int ordinal(JNIEnv *env, jobject constant) {
    jclass c = (*env)->GetObjectClass(env, constant);
    return (*env)->CallIntMethod(env, constant, (*env)->GetMethodID(env, c, "ordinal", "()I"));
}

/* ---- simulated devices ---- */

static device *device_of(const char *id) {
    device *d;
    for (d = devices; d; d = d->next) {
        if (!strcmp(d->id, id)) return d;
    }
    d = calloc(1, sizeof *d);
    snprintf(d->id, sizeof d->id, "%s", id);
    d->pairing = 1;
    d->volume = VOLUME_START;
    d->battery = BATTERY_START;
    d->next = devices;
    devices = d;
    return d;
}

static void store_put(store *s, const int *v, int n) {
    s->v = realloc(s->v, n * sizeof *v);
    memcpy(s->v, v, n * sizeof *v);
    s->n = n;
}

/* Copies stored values, or the factory defaults when nothing of this layout was stored. */
static void store_get(const store *s, memory *m) {
    for (int i = 0; i < m->n; i++) {
        m->values[i] = s->n == m->n ? s->v[i] : m->defs[i].def;
    }
}

static void push_event(adaptor *ad, int type, const char *field, int value) {
    if (!ad || !ad->handler) return;
    event *e = alloc(sizeof *e, K_EVENT);
    e->type = type;
    snprintf(e->data, sizeof e->data, "{\"Event\":[{\"DeviceID\":\"%s\"},{\"%s\":%d}]}",
             ad->dev->id, field, value);
    handler *h = ad->handler;
    if (h->tail) h->tail->next = e; else h->head = e;
    h->tail = e;
    pthread_cond_broadcast(&h->cond);
}

static int linked(JNIEnv *env, adaptor *ad) {
    if (!ad) {
        ark(env, "no communication adaptor set");
        return 0;
    }
    if (ad->dev->link != ad) {
        ark(env, "device %s is not linked", ad->dev->id);
        return 0;
    }
    return 1;
}

/* ---- ProductManager, EventHandler, Event ---- */

JNIEXPORT jobject JNICALL Java_com_quarivik_ProductManager_getInstance(JNIEnv *env, jclass cls) {
    LOCK;
    if (!the_manager) {
        the_manager = alloc(sizeof *the_manager, K_MANAGER);
        the_manager->h.o.kind = K_HANDLER;
        pthread_cond_init(&the_manager->h.cond, NULL);
    }
    jobject r = peer(env, the_manager);
    UNLOCK;
    return r;
}

JNIEXPORT jint JNICALL Java_com_quarivik_ProductManager_getVersion(JNIEnv *env, jobject jo) {
    LOCK;
    self(env, jo, K_MANAGER);
    UNLOCK;
    return SDJAVA_VERSION;
}

JNIEXPORT jobject JNICALL Java_com_quarivik_ProductManager_getEventHandler(JNIEnv *env, jobject jo) {
    LOCK;
    manager *m = self(env, jo, K_MANAGER);
    jobject r = m ? peer(env, &m->h) : NULL;
    UNLOCK;
    return r;
}

JNIEXPORT jobject JNICALL Java_com_quarivik_ProductManager_getWirelessControl(JNIEnv *env, jobject jo) {
    LOCK;
    jobject r = self(env, jo, K_MANAGER) ? peer(env, alloc(sizeof(wireless), K_WIRELESS)) : NULL;
    UNLOCK;
    return r;
}

JNIEXPORT jobject JNICALL Java_com_quarivik_ProductManager_getManufacturing(JNIEnv *env, jobject jo) {
    LOCK;
    jobject r = self(env, jo, K_MANAGER) ? peer(env, alloc(sizeof(manufacturing), K_MANUFACTURING)) : NULL;
    UNLOCK;
    return r;
}

JNIEXPORT jobject JNICALL Java_com_quarivik_ProductManager_createWirelessCommunicationInterface(
        JNIEnv *env, jobject jo, jstring port) {
    if (!port) {
        ark(env, "no port given");
        return NULL;
    }
    const char *id = (*env)->GetStringUTFChars(env, port, NULL);
    LOCK;
    jobject r = NULL;
    if (self(env, jo, K_MANAGER)) {
        adaptor *ad = alloc(sizeof *ad, K_ADAPTOR);
        ad->dev = device_of(id);
        r = peer(env, ad);
    }
    UNLOCK;
    (*env)->ReleaseStringUTFChars(env, port, id);
    return r;
}

JNIEXPORT jobject JNICALL Java_com_quarivik_EventHandler_getEvent(JNIEnv *env, jobject jo) {
    LOCK;
    handler *h = self(env, jo, K_HANDLER);
    jobject r = NULL;
    if (h) {
        while (!h->head) pthread_cond_wait(&h->cond, &g);
        event *e = h->head;
        h->head = e->next;
        if (!h->head) h->tail = NULL;
        r = peer(env, e);
    }
    UNLOCK;
    return r;
}

JNIEXPORT jobject JNICALL Java_com_quarivik_Event_getType(JNIEnv *env, jobject jo) {
    LOCK;
    event *e = self(env, jo, K_EVENT);
    int type = e ? e->type : -1;
    UNLOCK;
    return type < 0 ? NULL : enum_constant(env, "arklib/core/EventType", event_names[type]);
}

JNIEXPORT jstring JNICALL Java_com_quarivik_Event_getData(JNIEnv *env, jobject jo) {
    LOCK;
    event *e = self(env, jo, K_EVENT);
    jstring r = e ? (*env)->NewStringUTF(env, e->data) : NULL;
    UNLOCK;
    return r;
}

/* ---- CommunicationAdaptor, DeviceInfo ---- */

JNIEXPORT void JNICALL Java_com_quarivik_CommunicationAdaptor_deInit(JNIEnv *env, jobject jo) {
    LOCK;
    adaptor *ad = self(env, jo, K_ADAPTOR);
    if (ad && ad->dev->link == ad) ad->dev->link = NULL;
    UNLOCK;
}

JNIEXPORT void JNICALL Java_com_quarivik_CommunicationAdaptor_setEventHandler(JNIEnv *env, jobject jo,
                                                                              jobject jh) {
    LOCK;
    adaptor *ad = self(env, jo, K_ADAPTOR);
    handler *h = ad ? self(env, jh, K_HANDLER) : NULL;
    if (h) ad->handler = h;
    UNLOCK;
}

JNIEXPORT jobject JNICALL Java_com_quarivik_CommunicationAdaptor_detectDevice(JNIEnv *env, jobject jo) {
    LOCK;
    adaptor *ad = self(env, jo, K_ADAPTOR);
    jobject r = NULL;
    if (ad && linked(env, ad)) {
        info *i = alloc(sizeof *i, K_INFO);
        i->library_id = LIBRARY_ID;
        i->product_id = PRODUCT_ID;
        r = peer(env, i);
    }
    UNLOCK;
    return r;
}

JNIEXPORT void JNICALL Java_com_quarivik_CommunicationAdaptor_clearBondTableOnDevice(JNIEnv *env, jobject jo) {
    LOCK;
    adaptor *ad = self(env, jo, K_ADAPTOR);
    if (ad && linked(env, ad)) ad->dev->bonded = 0;
    UNLOCK;
}

JNIEXPORT void JNICALL Java_com_quarivik_CommunicationAdaptor_setMuteDuringCommunication(JNIEnv *env, jobject jo,
                                                                                         jboolean on) {
    LOCK;
    adaptor *ad = self(env, jo, K_ADAPTOR);
    if (ad) ad->mute = on;
    UNLOCK;
}

JNIEXPORT void JNICALL Java_com_quarivik_CommunicationAdaptor_setVerifyNvmWrites(JNIEnv *env, jobject jo,
                                                                                 jboolean on) {
    LOCK;
    adaptor *ad = self(env, jo, K_ADAPTOR);
    if (ad) ad->verify = on;
    UNLOCK;
}

/* Pairing mode drops the link; the next connect bonds the host again. */
JNIEXPORT void JNICALL Java_com_quarivik_CommunicationAdaptor_enterPairingMode(JNIEnv *env, jobject jo) {
    LOCK;
    adaptor *ad = self(env, jo, K_ADAPTOR);
    if (ad && linked(env, ad)) {
        ad->dev->pairing = 1;
        ad->dev->link = NULL;
        ad->dev->tone_on = 0;
        push_event(ad, EV_CONNECTION, "ConnectionState", 1);
    }
    UNLOCK;
}

JNIEXPORT void JNICALL Java_com_quarivik_CommunicationAdaptor_connect(JNIEnv *env, jobject jo) {
    LOCK;
    adaptor *ad = self(env, jo, K_ADAPTOR);
    if (ad) {
        device *d = ad->dev;
        if (!d->bonded && !d->pairing) {
            ark(env, "device %s is not bonded to this host and not in pairing mode", d->id);
        } else {
            d->bonded = 1;
            d->pairing = 0;
            d->link = ad;
            push_event(ad, EV_CONNECTION, "ConnectionState", 3);
        }
    }
    UNLOCK;
}

JNIEXPORT void JNICALL Java_com_quarivik_CommunicationAdaptor_disconnect(JNIEnv *env, jobject jo) {
    LOCK;
    adaptor *ad = self(env, jo, K_ADAPTOR);
    if (ad && linked(env, ad)) {
        ad->dev->link = NULL;
        ad->dev->tone_on = 0;
        push_event(ad, EV_CONNECTION, "ConnectionState", 1);
    }
    UNLOCK;
}

JNIEXPORT jboolean JNICALL Java_com_quarivik_CommunicationAdaptor_checkDevice(JNIEnv *env, jobject jo) {
    LOCK;
    adaptor *ad = self(env, jo, K_ADAPTOR);
    jboolean r = ad && ad->dev->link == ad;
    UNLOCK;
    return r;
}

JNIEXPORT void JNICALL Java_com_quarivik_CommunicationAdaptor_closeDevice(JNIEnv *env, jobject jo) {
    LOCK;
    adaptor *ad = self(env, jo, K_ADAPTOR);
    if (ad && ad->dev->link == ad) {
        ad->dev->link = NULL;
        ad->dev->tone_on = 0;
    }
    UNLOCK;
}

JNIEXPORT jint JNICALL Java_com_quarivik_DeviceInfo_getLibraryId(JNIEnv *env, jobject jo) {
    LOCK;
    info *i = self(env, jo, K_INFO);
    jint r = i ? i->library_id : 0;
    UNLOCK;
    return r;
}

JNIEXPORT jint JNICALL Java_com_quarivik_DeviceInfo_getProductId(JNIEnv *env, jobject jo) {
    LOCK;
    info *i = self(env, jo, K_INFO);
    jint r = i ? i->product_id : 0;
    UNLOCK;
    return r;
}

/* ---- Library, product definitions ---- */

static int add_pdef(pdef **list, int *n, const char *name, int def, int min, int max) {
    if (min > max || def < min || def > max) return 0;
    *list = realloc(*list, (*n + 1) * sizeof **list);
    pdef *d = &(*list)[(*n)++];
    snprintf(d->name, sizeof d->name, "%s", name);
    d->def = def;
    d->min = min;
    d->max = max;
    return 1;
}

JNIEXPORT jobject JNICALL Java_com_quarivik_ProductManager_loadLibraryFromFile(JNIEnv *env, jobject jo,
                                                                               jstring jpath) {
    if (!jpath) {
        ark(env, "no library path given");
        return NULL;
    }
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    LOCK;
    jobject r = NULL;
    FILE *f = self(env, jo, K_MANAGER) ? fopen(path, "r") : NULL;
    if (!f) {
        ark(env, "cannot open library %s", path);
    } else {
        library *lib = alloc(sizeof *lib, K_LIBRARY);
        lib->list.o.kind = K_DEFLIST;
        lib->list.lib = lib;
        char line[512], word[16], name[64];
        int number = 0, ok = 1, def, min, max;
        while (ok && fgets(line, sizeof line, f)) {
            number++;
            char *hash = strchr(line, '#');
            if (hash) *hash = 0;
            proddef *cur = lib->n ? lib->defs[lib->n - 1] : NULL;
            if (sscanf(line, "%15s", word) != 1) {
                continue;
            } else if (!strcmp(word, "key")) {
                lib->haskey = 1;
            } else if (!strcmp(word, "product") && sscanf(line, "%*s %63s", name) == 1) {
                proddef *d = alloc(sizeof *d, K_DEF);
                snprintf(d->name, sizeof d->name, "%s", name);
                lib->defs = realloc(lib->defs, (lib->n + 1) * sizeof *lib->defs);
                lib->defs[lib->n++] = d;
            } else if (cur && (!strcmp(word, "program") || !strcmp(word, "system"))
                       && sscanf(line, "%*s %63s %d %d %d", name, &def, &min, &max) == 4) {
                ok = word[0] == 'p' ? add_pdef(&cur->prog, &cur->nprog, name, def, min, max)
                                    : add_pdef(&cur->sys, &cur->nsys, name, def, min, max);
            } else {
                ok = 0;
            }
        }
        fclose(f);
        if (ok) {
            r = peer(env, lib);
        } else {
            ark(env, "library %s: line %d is malformed", path, number);
        }
    }
    UNLOCK;
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    return r;
}

JNIEXPORT jboolean JNICALL Java_com_quarivik_Library_isHasKey(JNIEnv *env, jobject jo) {
    LOCK;
    library *lib = self(env, jo, K_LIBRARY);
    jboolean r = lib && lib->haskey;
    UNLOCK;
    return r;
}

JNIEXPORT jobject JNICALL Java_com_quarivik_Library_getProducts(JNIEnv *env, jobject jo) {
    LOCK;
    library *lib = self(env, jo, K_LIBRARY);
    jobject r = lib ? peer(env, &lib->list) : NULL;
    UNLOCK;
    return r;
}

JNIEXPORT jint JNICALL Java_com_quarivik_ProductDefinitionList_getCount(JNIEnv *env, jobject jo) {
    LOCK;
    deflist *l = self(env, jo, K_DEFLIST);
    jint r = l ? l->lib->n : 0;
    UNLOCK;
    return r;
}

JNIEXPORT jobject JNICALL Java_com_quarivik_ProductDefinitionList_getItem(JNIEnv *env, jobject jo, jint index) {
    LOCK;
    deflist *l = self(env, jo, K_DEFLIST);
    jobject r = NULL;
    if (l && (index < 0 || index >= l->lib->n)) {
        ark(env, "no product definition %d", index);
    } else if (l) {
        r = peer(env, l->lib->defs[index]);
    }
    UNLOCK;
    return r;
}

static void memory_init(memory *m, const pdef *defs, int n) {
    m->o.kind = K_MEMORY;
    m->list.o.kind = K_PARAMLIST;
    m->list.m = m;
    m->n = n;
    m->defs = defs;
    m->values = calloc(n ? n : 1, sizeof *m->values);
    m->params = calloc(n ? n : 1, sizeof *m->params);
    for (int i = 0; i < n; i++) {
        m->values[i] = defs[i].def;
        m->params[i].o.kind = K_PARAM;
        m->params[i].m = m;
        m->params[i].index = i;
    }
}

JNIEXPORT jobject JNICALL Java_com_quarivik_ProductDefinition_createProduct(JNIEnv *env, jobject jo) {
    LOCK;
    proddef *d = self(env, jo, K_DEF);
    jobject r = NULL;
    if (d) {
        product *p = alloc(sizeof *p, K_PRODUCT);
        for (int i = 0; i < PROGRAMS; i++) memory_init(&p->prog[i], d->prog, d->nprog);
        memory_init(&p->sys, d->sys, d->nsys);
        p->list.o.kind = K_MEMLIST;
        p->list.p = p;
        r = peer(env, p);
    }
    UNLOCK;
    return r;
}

/* ---- Product and its memories and parameters ---- */

JNIEXPORT void JNICALL Java_com_quarivik_Product_deInit(JNIEnv *env, jobject jo) {
    LOCK;
    product *p = self(env, jo, K_PRODUCT);
    if (p) p->o.released = 1;
    UNLOCK;
}

JNIEXPORT void JNICALL Java_com_quarivik_Product_setCurrentMemory(JNIEnv *env, jobject jo, jint index) {
    LOCK;
    product *p = self(env, jo, K_PRODUCT);
    if (p && (index < 0 || index >= PROGRAMS)) {
        ark(env, "no program memory %d", index);
    } else if (p) {
        p->current = index;
    }
    UNLOCK;
}

JNIEXPORT jobject JNICALL Java_com_quarivik_Product_getMemories(JNIEnv *env, jobject jo) {
    LOCK;
    product *p = self(env, jo, K_PRODUCT);
    jobject r = p ? peer(env, &p->list) : NULL;
    UNLOCK;
    return r;
}

JNIEXPORT jobject JNICALL Java_com_quarivik_Product_getSystemMemory(JNIEnv *env, jobject jo) {
    LOCK;
    product *p = self(env, jo, K_PRODUCT);
    jobject r = p ? peer(env, &p->sys) : NULL;
    UNLOCK;
    return r;
}

JNIEXPORT jobject JNICALL Java_com_quarivik_ParameterMemoryList_getItem(JNIEnv *env, jobject jo, jint index) {
    LOCK;
    memlist *l = self(env, jo, K_MEMLIST);
    jobject r = NULL;
    if (l && (index < 0 || index >= PROGRAMS)) {
        ark(env, "no program memory %d", index);
    } else if (l) {
        r = peer(env, &l->p->prog[index]);
    }
    UNLOCK;
    return r;
}

JNIEXPORT jobject JNICALL Java_com_quarivik_ParameterMemory_getParameters(JNIEnv *env, jobject jo) {
    LOCK;
    memory *m = self(env, jo, K_MEMORY);
    jobject r = m ? peer(env, &m->list) : NULL;
    UNLOCK;
    return r;
}

JNIEXPORT jobject JNICALL Java_com_quarivik_ParameterList_getById(JNIEnv *env, jobject jo, jstring jid) {
    if (!jid) {
        ark(env, "no parameter id given");
        return NULL;
    }
    const char *id = (*env)->GetStringUTFChars(env, jid, NULL);
    LOCK;
    paramlist *l = self(env, jo, K_PARAMLIST);
    jobject r = NULL;
    if (l) {
        int i = 0;
        while (i < l->m->n && strcmp(l->m->defs[i].name, id)) i++;
        if (i == l->m->n) {
            ark(env, "no parameter %s in this memory", id);
        } else {
            r = peer(env, &l->m->params[i]);
        }
    }
    UNLOCK;
    (*env)->ReleaseStringUTFChars(env, jid, id);
    return r;
}

JNIEXPORT jint JNICALL Java_com_quarivik_Parameter_getValue(JNIEnv *env, jobject jo) {
    LOCK;
    param *p = self(env, jo, K_PARAM);
    jint r = p ? p->m->values[p->index] : 0;
    UNLOCK;
    return r;
}

JNIEXPORT void JNICALL Java_com_quarivik_Parameter_setValue(JNIEnv *env, jobject jo, jint value) {
    LOCK;
    param *p = self(env, jo, K_PARAM);
    if (p) {
        const pdef *d = &p->m->defs[p->index];
        if (value < d->min || value > d->max) {
            ark(env, "%s: %d is outside %d..%d", d->name, value, d->min, d->max);
        } else {
            p->m->values[p->index] = value;
        }
    }
    UNLOCK;
}

/* ---- asynchronous operations ---- */

/* Moves values between the product and the device; called under the lock when an op ends. */
static void transfer(op *o) {
    product *p = o->p;
    device *d = o->ad->dev;
    memory *m = o->slot == SLOT_SYS_NVM || o->slot == SLOT_SYS_ACTIVE ? &p->sys
              : o->slot == SLOT_ACTIVE ? &p->prog[p->current] : &p->prog[o->slot - SLOT_NVM0];
    store *s = o->slot == SLOT_SYS_NVM ? &d->sys
             : o->slot == SLOT_SYS_ACTIVE ? &d->sys_active
             : o->slot == SLOT_ACTIVE ? &d->active : &d->nvm[o->slot - SLOT_NVM0];
    if (o->what == OP_WRITE) {
        store_put(s, m->values, m->n);
    } else if (s->n == 0 && o->slot == SLOT_ACTIVE) {
        store_get(&d->nvm[d->program], m);   /* the device runs its current program as stored */
    } else if (s->n == 0 && o->slot == SLOT_SYS_ACTIVE) {
        store_get(&d->sys, m);
    } else {
        store_get(s, m);
    }
}

static void *run_op(void *arg) {
    op *o = arg;
    for (;;) {
        usleep(STEP_MS * 1000);
        LOCK;
        if (o->canceled) {
            pthread_cond_broadcast(&g_done);
            UNLOCK;
            return NULL;
        }
        if (o->ad->dev->link != o->ad) {
            snprintf(o->error, sizeof o->error, "device %s: link lost", o->ad->dev->id);
            o->finished = 1;
        } else if (++o->value == o->max) {
            if (o->what == OP_INIT) o->p->dev = o->ad->dev; else transfer(o);
            o->finished = 1;
        }
        int done = o->finished;
        if (done) pthread_cond_broadcast(&g_done);
        UNLOCK;
        if (done) return NULL;
    }
}

static jobject begin(JNIEnv *env, jobject jp, jobject jad, jobject jslot, int what) {
    int slot = jslot ? ordinal(env, jslot) : -1;
    LOCK;
    product *p = self(env, jp, K_PRODUCT);
    adaptor *ad = p && what == OP_INIT ? self(env, jad, K_ADAPTOR) : NULL;
    if (!p || (what == OP_INIT && !ad)) {
        UNLOCK;
        return NULL;
    }
    if (what != OP_INIT && !jslot) {
        ark(env, "no memory slot given");
        UNLOCK;
        return NULL;
    }
    op *o = alloc(sizeof *o, K_RESULT);
    o->what = what;
    o->slot = slot;
    o->p = p;
    if (what == OP_INIT && ad->dev->link != ad) {
        snprintf(o->error, sizeof o->error, "device %s is not linked", ad->dev->id);
    } else if (what == OP_INIT) {
        o->ad = ad;
        o->max = INIT_STEPS;
    } else if (!p->dev || !p->dev->link) {
        snprintf(o->error, sizeof o->error, p->dev ? "device %s is not linked" : "device not initialised",
                 p->dev ? p->dev->id : "");
    } else if (slot == SLOT_UNSPECIFIED) {
        snprintf(o->error, sizeof o->error, "memory %s can't be transferred", slot_names[slot]);
    } else {
        o->ad = p->dev->link;
        int n = slot == SLOT_SYS_NVM || slot == SLOT_SYS_ACTIVE ? p->sys.n : p->prog[0].n;
        o->max = (n + PARAMS_PER_STEP - 1) / PARAMS_PER_STEP + 1;
        if (what == OP_WRITE && o->ad->verify) o->max *= 2;
    }
    if (o->error[0]) {
        o->finished = 1;
    } else {
        pthread_t t;
        pthread_create(&t, NULL, run_op, o);
        pthread_detach(t);
    }
    jobject r = peer(env, o);
    UNLOCK;
    return r;
}

JNIEXPORT jobject JNICALL Java_com_quarivik_Product_beginInitializeDevice(JNIEnv *env, jobject jo, jobject jad) {
    return begin(env, jo, jad, NULL, OP_INIT);
}

JNIEXPORT jobject JNICALL Java_com_quarivik_Product_beginReadParameters(JNIEnv *env, jobject jo, jobject slot) {
    return begin(env, jo, NULL, slot, OP_READ);
}

JNIEXPORT jobject JNICALL Java_com_quarivik_Product_beginWriteParameters(JNIEnv *env, jobject jo, jobject slot) {
    return begin(env, jo, NULL, slot, OP_WRITE);
}

JNIEXPORT void JNICALL Java_com_quarivik_AsyncResult_deInit(JNIEnv *env, jobject jo) {
    LOCK;
    op *o = self(env, jo, K_RESULT);
    if (o) {
        o->canceled = !o->finished;
        o->o.released = 1;
    }
    UNLOCK;
}

JNIEXPORT void JNICALL Java_com_quarivik_AsyncResult_cancel(JNIEnv *env, jobject jo) {
    LOCK;
    op *o = self(env, jo, K_RESULT);
    if (o && !o->finished) o->canceled = 1;
    UNLOCK;
}

JNIEXPORT jboolean JNICALL Java_com_quarivik_AsyncResult_isIsCanceled(JNIEnv *env, jobject jo) {
    LOCK;
    op *o = self(env, jo, K_RESULT);
    jboolean r = o && o->canceled;
    UNLOCK;
    return r;
}

JNIEXPORT jboolean JNICALL Java_com_quarivik_AsyncResult_isIsFinished(JNIEnv *env, jobject jo) {
    LOCK;
    op *o = self(env, jo, K_RESULT);
    jboolean r = o && o->finished;
    UNLOCK;
    return r;
}

/* Waits for the end of the operation; throws when it failed or was cancelled. */
JNIEXPORT void JNICALL Java_com_quarivik_AsyncResult_getResult(JNIEnv *env, jobject jo) {
    LOCK;
    op *o = self(env, jo, K_RESULT);
    while (o && !o->finished && !o->canceled) pthread_cond_wait(&g_done, &g);
    if (o && o->canceled) {
        ark(env, "operation cancelled");
    } else if (o && o->error[0]) {
        ark(env, "%s", o->error);
    }
    UNLOCK;
}

JNIEXPORT jint JNICALL Java_com_quarivik_AsyncResult_getProgressMaximum(JNIEnv *env, jobject jo) {
    LOCK;
    op *o = self(env, jo, K_RESULT);
    jint r = o ? o->max : 0;
    UNLOCK;
    return r;
}

JNIEXPORT jint JNICALL Java_com_quarivik_AsyncResult_getProgressValue(JNIEnv *env, jobject jo) {
    LOCK;
    op *o = self(env, jo, K_RESULT);
    jint r = o ? o->value : 0;
    UNLOCK;
    return r;
}

/* ---- WirelessControl ---- */

JNIEXPORT void JNICALL Java_com_quarivik_WirelessControl_deInit(JNIEnv *env, jobject jo) {
    LOCK;
    wireless *w = self(env, jo, K_WIRELESS);
    if (w) w->o.released = 1;
    UNLOCK;
}

JNIEXPORT void JNICALL Java_com_quarivik_WirelessControl_setCommunicationAdaptor(JNIEnv *env, jobject jo,
                                                                                 jobject jad) {
    LOCK;
    wireless *w = self(env, jo, K_WIRELESS);
    adaptor *ad = w ? self(env, jad, K_ADAPTOR) : NULL;
    if (ad) w->ad = ad;
    UNLOCK;
}

JNIEXPORT jint JNICALL Java_com_quarivik_WirelessControl_getVolume(JNIEnv *env, jobject jo) {
    LOCK;
    wireless *w = self(env, jo, K_WIRELESS);
    jint r = w && linked(env, w->ad) ? w->ad->dev->volume : 0;
    UNLOCK;
    return r;
}

JNIEXPORT void JNICALL Java_com_quarivik_WirelessControl_setVolume(JNIEnv *env, jobject jo, jint volume) {
    LOCK;
    wireless *w = self(env, jo, K_WIRELESS);
    if (w && linked(env, w->ad)) {
        if (volume < VOLUME_MIN || volume > VOLUME_MAX) {
            ark(env, "volume %d is outside %d..%d", volume, VOLUME_MIN, VOLUME_MAX);
        } else {
            w->ad->dev->volume = volume;
            push_event(w->ad, EV_VOLUME, "VolumeLevel", volume);
        }
    }
    UNLOCK;
}

JNIEXPORT jobject JNICALL Java_com_quarivik_WirelessControl_getCurrentMemory(JNIEnv *env, jobject jo) {
    LOCK;
    wireless *w = self(env, jo, K_WIRELESS);
    int slot = w && linked(env, w->ad) ? SLOT_NVM0 + w->ad->dev->program : -1;
    UNLOCK;
    return slot < 0 ? NULL : enum_constant(env, "arklib/core/MemorySlot", slot_names[slot]);
}

/* Switching program loads its stored values into the active memory. */
JNIEXPORT void JNICALL Java_com_quarivik_WirelessControl_setCurrentMemory(JNIEnv *env, jobject jo, jobject jslot) {
    int slot = jslot ? ordinal(env, jslot) : -1;
    LOCK;
    wireless *w = self(env, jo, K_WIRELESS);
    if (w && linked(env, w->ad)) {
        if (slot < SLOT_NVM0) {
            ark(env, "%s is not a program memory", slot < 0 ? "null" : slot_names[slot]);
        } else {
            device *d = w->ad->dev;
            d->program = slot - SLOT_NVM0;
            d->active.n = 0;
            push_event(w->ad, EV_MEMORY, "CurrentMemory", d->program);
        }
    }
    UNLOCK;
}

JNIEXPORT jint JNICALL Java_com_quarivik_WirelessControl_getBatteryLevel(JNIEnv *env, jobject jo) {
    LOCK;
    wireless *w = self(env, jo, K_WIRELESS);
    jint r = w && linked(env, w->ad) ? w->ad->dev->battery : 0;
    UNLOCK;
    return r;
}

/* ---- Manufacturing ---- */

JNIEXPORT void JNICALL Java_com_quarivik_Manufacturing_deInit(JNIEnv *env, jobject jo) {
    LOCK;
    manufacturing *m = self(env, jo, K_MANUFACTURING);
    if (m) m->o.released = 1;
    UNLOCK;
}

JNIEXPORT void JNICALL Java_com_quarivik_Manufacturing_initializeDevice(JNIEnv *env, jobject jo, jobject jad) {
    LOCK;
    manufacturing *m = self(env, jo, K_MANUFACTURING);
    adaptor *ad = m ? self(env, jad, K_ADAPTOR) : NULL;
    if (ad && linked(env, ad)) m->ad = ad;
    UNLOCK;
}

JNIEXPORT void JNICALL Java_com_quarivik_Manufacturing_generateTone(JNIEnv *env, jobject jo, jint volume,
                                                                    jint frequency) {
    LOCK;
    manufacturing *m = self(env, jo, K_MANUFACTURING);
    if (m && linked(env, m->ad)) {
        if (volume < TONE_DB_MIN || volume > TONE_DB_MAX) {
            ark(env, "tone level %d dB is outside %d..%d", volume, TONE_DB_MIN, TONE_DB_MAX);
        } else if (frequency < TONE_HZ_MIN || frequency > TONE_HZ_MAX) {
            ark(env, "tone frequency %d Hz is outside %d..%d", frequency, TONE_HZ_MIN, TONE_HZ_MAX);
        } else {
            device *d = m->ad->dev;
            d->tone_on = 1;
            d->tone_db = volume;
            d->tone_hz = frequency;
        }
    }
    UNLOCK;
}

JNIEXPORT void JNICALL Java_com_quarivik_Manufacturing_stopTone(JNIEnv *env, jobject jo) {
    LOCK;
    manufacturing *m = self(env, jo, K_MANUFACTURING);
    if (m && linked(env, m->ad)) m->ad->dev->tone_on = 0;
    UNLOCK;
}
