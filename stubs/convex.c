/*
 * Stand-in for the native library `convex` and the hosted deployment behind it, neither of which
 * can be had here. The build compiles this file with gcc into the shared library that JNA loads.
 * It exports only the functions that the Kotlin bindings call, with the signatures that UniffiLib
 * declares, and keeps one deployment in memory per deployment URL for the life of the process.
 * The deployment's functions: messages:send (mutation), messages:list (query) and messages:clear
 * (action).
 */
#define _GNU_SOURCE
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct { uint64_t capacity, len; uint8_t *data; } RustBuffer;
typedef struct { int8_t code; RustBuffer error_buf; } RustCallStatus;
typedef void (*ContinuationCallback)(uint64_t data, int8_t poll_result);
typedef struct {
    void (*on_error)(uint64_t handle, RustBuffer message, RustBuffer value, void *out, RustCallStatus *status);
    void (*on_update)(uint64_t handle, RustBuffer value, void *out, RustCallStatus *status);
    void (*free)(uint64_t handle);
} SubscriberVTable;

/* One lock guards all state. It is recursive, since a subscriber may call back in from a push. */
static pthread_mutex_t lock = PTHREAD_RECURSIVE_MUTEX_INITIALIZER_NP;
#define LOCK pthread_mutex_lock(&lock)
#define UNLOCK pthread_mutex_unlock(&lock)

/* ---- Serialized values: numbers are big-endian; a string inside a buffer follows its length. */

typedef struct { uint8_t *data; size_t len, cap; } Out;
typedef struct { const uint8_t *p; } In;

static void put(Out *o, const void *src, size_t n) {
    if (o->len + n + 1 > o->cap) o->data = realloc(o->data, o->cap = (o->len + n + 1) * 2);
    memcpy(o->data + o->len, src, n);
    o->len += n;
    o->data[o->len] = 0;
}

static void put_text(Out *o, const char *s) { put(o, s, strlen(s)); }

static void put_i32(Out *o, uint32_t v) {
    uint8_t b[4] = { v >> 24, v >> 16, v >> 8, v };
    put(o, b, 4);
}

static void put_string(Out *o, const char *s) { put_i32(o, strlen(s)); put_text(o, s); }

static void put_optional_string(Out *o, const char *s) {
    put(o, s ? "\1" : "\0", 1);
    if (s) put_string(o, s);
}

static void put_json_string(Out *o, const char *s) {
    put_text(o, "\"");
    for (; *s; s++) {
        unsigned char c = *s;
        char esc[8];
        if (c == '"' || c == '\\') { esc[0] = '\\'; esc[1] = c; put(o, esc, 2); }
        else if (c < 0x20) { snprintf(esc, sizeof esc, "\\u%04x", c); put_text(o, esc); }
        else put(o, &c, 1);
    }
    put_text(o, "\"");
}

static void put_count(Out *o, size_t n) {
    char text[24];
    snprintf(text, sizeof text, "%zu", n);
    put_text(o, text);
}

/* Hands the bytes out as a buffer, which the Kotlin side frees. */
static RustBuffer out_buffer(Out *o) { return (RustBuffer){ o->cap, o->len, o->data }; }

static RustBuffer text_buffer(const char *s) {
    Out o = { 0 };
    put_text(&o, s);
    return out_buffer(&o);
}

static uint32_t get_i32(In *in) {
    uint32_t v = 0;
    for (int i = 0; i < 4; i++) v = v << 8 | *in->p++;
    return v;
}

static char *get_string(In *in) {
    uint32_t n = get_i32(in);
    char *s = malloc(n + 1);
    memcpy(s, in->p, n);
    s[n] = 0;
    in->p += n;
    return s;
}

/* Buffers handed in are this library's to free. */
static char *take_text(RustBuffer b) {
    char *s = malloc(b.len + 1);
    if (b.len) memcpy(s, b.data, b.len);
    s[b.len] = 0;
    free(b.data);
    return s;
}

typedef struct { uint32_t n; char **keys, **values; } Args;

static Args take_args(RustBuffer b) {
    In in = { b.data };
    Args a = { get_i32(&in) };
    a.keys = calloc(a.n + 1, sizeof(char *));
    a.values = calloc(a.n + 1, sizeof(char *));
    for (uint32_t i = 0; i < a.n; i++) {
        a.keys[i] = get_string(&in);
        a.values[i] = get_string(&in);
    }
    free(b.data);
    return a;
}

static void free_args(Args *a) {
    for (uint32_t i = 0; i < a->n; i++) { free(a->keys[i]); free(a->values[i]); }
    free(a->keys);
    free(a->values);
}

/* ---- The deployment */

typedef struct Subscription Subscription;
typedef struct Deployment {
    char *url;
    char **messages; /* each a JSON object, oldest first */
    size_t count;
    Subscription *subscriptions; /* the live ones */
    struct Deployment *next;
} Deployment;

typedef struct { long refs; Deployment *deployment; char *token; } Client;

struct Subscription {
    long refs; /* the deployment's list holds one while it is live */
    int live;
    Client *client;
    char *name;
    Args args;
    uint64_t subscriber;
    Subscription *next;
};

static Deployment *deployments;
static SubscriberVTable *vtable;

typedef enum { QUERY, MUTATION, ACTION } Kind;

/* A function's outcome: its JSON value, or an error message with the error's JSON data, if any. */
typedef struct { char *value, *error, *data; } Result;

static void notify(Deployment *d);

static Result run(Client *c, Kind kind, const char *name, Args *args) {
    Deployment *d = c->deployment;
    Result r = { 0 };
    Out o = { 0 };
    if (kind == QUERY && !strcmp(name, "messages:list")) {
        put_text(&o, "[");
        for (size_t i = 0; i < d->count; i++) {
            if (i) put_text(&o, ",");
            put_text(&o, d->messages[i]);
        }
        put_text(&o, "]");
        r.value = (char *)o.data;
    } else if (kind == MUTATION && !strcmp(name, "messages:send")) {
        uint32_t i = 0;
        while (i < args->n && strcmp(args->keys[i], "body")) i++;
        if (i == args->n) {
            r.error = strdup("body is required");
            r.data = strdup("\"body is required\"");
            return r;
        }
        put_text(&o, "{\"author\":");
        if (c->token) put_json_string(&o, c->token); else put_text(&o, "null");
        for (i = 0; i < args->n; i++) {
            put_text(&o, ",");
            put_json_string(&o, args->keys[i]);
            put_text(&o, ":");
            put_text(&o, args->values[i]);
        }
        put_text(&o, "}");
        d->messages = realloc(d->messages, (d->count + 1) * sizeof(char *));
        d->messages[d->count++] = (char *)o.data;
        Out count = { 0 };
        put_count(&count, d->count);
        r.value = (char *)count.data;
        notify(d);
    } else if (kind == ACTION && !strcmp(name, "messages:clear")) {
        put_count(&o, d->count);
        for (size_t i = 0; i < d->count; i++) free(d->messages[i]);
        d->count = 0;
        r.value = (char *)o.data;
        notify(d);
    } else {
        put_text(&o, "Could not find public function for '");
        put_text(&o, name);
        put_text(&o, "'");
        r.error = (char *)o.data;
    }
    return r;
}

/* The error buffer holds the message, then the optional data. */
static RustBuffer error_buffer(Result *r) {
    Out o = { 0 };
    put_string(&o, r->error);
    put_optional_string(&o, r->data);
    free(r->error);
    free(r->data);
    return out_buffer(&o);
}

static void push(Subscription *s) {
    Result r = run(s->client, QUERY, s->name, &s->args);
    RustCallStatus status = { 0 };
    char out;
    if (r.value) {
        vtable->on_update(s->subscriber, text_buffer(r.value), &out, &status);
    } else {
        Out data = { 0 };
        put_optional_string(&data, r.data);
        vtable->on_error(s->subscriber, text_buffer(r.error), out_buffer(&data), &out, &status);
    }
    free(r.value);
    free(r.error);
    free(r.data);
    if (status.code) {
        char *message = take_text(status.error_buf);
        fprintf(stderr, "convex stand-in: subscriber failed: %s\n", message);
        free(message);
    }
}

static void release_subscription(Subscription *s) {
    if (--s->refs) return;
    free(s->name);
    free_args(&s->args);
    free(s);
}

/* Ends the pushes and hands the subscriber back, so that the Kotlin side can drop it. */
static void cancel_subscription(Subscription *s) {
    if (!s->live) return;
    s->live = 0;
    Subscription **at = &s->client->deployment->subscriptions;
    while (*at != s) at = &(*at)->next;
    *at = s->next;
    vtable->free(s->subscriber);
    release_subscription(s);
}

/* Runs every live subscription again. Those that a push cancels are skipped. */
static void notify(Deployment *d) {
    size_t n = 0, i = 0;
    for (Subscription *s = d->subscriptions; s; s = s->next) n++;
    Subscription **all = malloc((n + 1) * sizeof *all);
    for (Subscription *s = d->subscriptions; s; s = s->next, i++) { all[i] = s; s->refs++; }
    for (i = 0; i < n; i++) {
        if (all[i]->live) push(all[i]);
        release_subscription(all[i]);
    }
    free(all);
}

static void release_client(Client *c) {
    if (--c->refs) return;
    for (Subscription *s = c->deployment->subscriptions, *next; s; s = next) {
        next = s->next;
        if (s->client == c) cancel_subscription(s);
    }
    free(c->token);
    free(c);
}

/* ---- Futures: each is ready when it is made, so a poll reports ready at once. */

typedef struct { RustBuffer value, error; Subscription *pointer; int failed, cancelled; } Future;

static uint64_t future(Future f) {
    Future *p = malloc(sizeof *p);
    *p = f;
    return (uintptr_t)p;
}

/* Reports a failure in the status, handing over the error buffer; returns whether it succeeded. */
static int complete(uint64_t handle, RustCallStatus *status) {
    Future *f = (Future *)(uintptr_t)handle;
    if (f->cancelled) {
        status->code = 2;
        status->error_buf = text_buffer("cancelled");
        return 0;
    }
    if (f->failed) {
        status->code = 1;
        status->error_buf = f->error;
        f->error = (RustBuffer){ 0 };
        return 0;
    }
    return 1;
}

static void future_free(uint64_t handle) {
    Future *f = (Future *)(uintptr_t)handle;
    LOCK;
    free(f->value.data);
    free(f->error.data);
    if (f->pointer) release_subscription(f->pointer);
    UNLOCK;
    free(f);
}

#define FUTURE_FAMILY(suffix) \
    void ffi_convex_rust_future_poll_##suffix(uint64_t handle, ContinuationCallback callback, uint64_t data) { \
        (void)handle; \
        callback(data, 0); \
    } \
    void ffi_convex_rust_future_cancel_##suffix(uint64_t handle) { ((Future *)(uintptr_t)handle)->cancelled = 1; } \
    void ffi_convex_rust_future_free_##suffix(uint64_t handle) { future_free(handle); }

FUTURE_FAMILY(rust_buffer)
FUTURE_FAMILY(void)
FUTURE_FAMILY(pointer)

RustBuffer ffi_convex_rust_future_complete_rust_buffer(uint64_t handle, RustCallStatus *status) {
    Future *f = (Future *)(uintptr_t)handle;
    RustBuffer value = { 0 };
    if (complete(handle, status)) { value = f->value; f->value = (RustBuffer){ 0 }; }
    return value;
}

void ffi_convex_rust_future_complete_void(uint64_t handle, RustCallStatus *status) { complete(handle, status); }

void *ffi_convex_rust_future_complete_pointer(uint64_t handle, RustCallStatus *status) {
    Future *f = (Future *)(uintptr_t)handle;
    Subscription *s = NULL;
    if (complete(handle, status)) { s = f->pointer; f->pointer = NULL; }
    return s;
}

/* ---- Buffers, checks and the vtable */

RustBuffer ffi_convex_rustbuffer_alloc(uint64_t size, RustCallStatus *status) {
    return (RustBuffer){ size, size, calloc(size ? size : 1, 1) };
}

void ffi_convex_rustbuffer_free(RustBuffer buf, RustCallStatus *status) { free(buf.data); }

uint32_t ffi_convex_uniffi_contract_version(void) { return 26; }
uint16_t uniffi_convex_checksum_method_mobileconvexclient_action(void) { return 37251; }
uint16_t uniffi_convex_checksum_method_mobileconvexclient_mutation(void) { return 10884; }
uint16_t uniffi_convex_checksum_method_mobileconvexclient_query(void) { return 52803; }
uint16_t uniffi_convex_checksum_method_mobileconvexclient_set_auth(void) { return 4419; }
uint16_t uniffi_convex_checksum_method_mobileconvexclient_subscribe(void) { return 28150; }
uint16_t uniffi_convex_checksum_method_querysubscriber_on_error(void) { return 61027; }
uint16_t uniffi_convex_checksum_method_querysubscriber_on_update(void) { return 19473; }
uint16_t uniffi_convex_checksum_method_subscriptionhandle_cancel(void) { return 44290; }
uint16_t uniffi_convex_checksum_constructor_mobileconvexclient_new(void) { return 9311; }

void uniffi_convex_fn_init_callback_vtable_querysubscriber(SubscriberVTable *v) { vtable = v; }

/* ---- The client: clone adds a reference; free and each method, which consumes its clone, drop one. */

void *uniffi_convex_fn_constructor_mobileconvexclient_new(RustBuffer deployment_url, RustBuffer client_id,
                                                          RustCallStatus *status) {
    char *url = take_text(deployment_url);
    free(client_id.data);
    LOCK;
    Deployment *d = deployments;
    while (d && strcmp(d->url, url)) d = d->next;
    if (d) {
        free(url);
    } else {
        d = calloc(1, sizeof *d);
        d->url = url;
        d->next = deployments;
        deployments = d;
    }
    Client *c = calloc(1, sizeof *c);
    c->refs = 1;
    c->deployment = d;
    UNLOCK;
    return c;
}

void *uniffi_convex_fn_clone_mobileconvexclient(Client *c, RustCallStatus *status) {
    LOCK;
    c->refs++;
    UNLOCK;
    return c;
}

void uniffi_convex_fn_free_mobileconvexclient(Client *c, RustCallStatus *status) {
    LOCK;
    release_client(c);
    UNLOCK;
}

static uint64_t call(Client *c, Kind kind, RustBuffer name, RustBuffer args) {
    char *n = take_text(name);
    Args a = take_args(args);
    LOCK;
    Result r = run(c, kind, n, &a);
    Future f = { 0 };
    if (r.value) f.value = text_buffer(r.value); else { f.failed = 1; f.error = error_buffer(&r); }
    free(r.value);
    release_client(c);
    UNLOCK;
    free(n);
    free_args(&a);
    return future(f);
}

uint64_t uniffi_convex_fn_method_mobileconvexclient_action(Client *c, RustBuffer name, RustBuffer args) {
    return call(c, ACTION, name, args);
}

uint64_t uniffi_convex_fn_method_mobileconvexclient_mutation(Client *c, RustBuffer name, RustBuffer args) {
    return call(c, MUTATION, name, args);
}

uint64_t uniffi_convex_fn_method_mobileconvexclient_query(Client *c, RustBuffer name, RustBuffer args) {
    return call(c, QUERY, name, args);
}

uint64_t uniffi_convex_fn_method_mobileconvexclient_set_auth(Client *c, RustBuffer token) {
    In in = { token.data };
    char *t = *in.p++ ? get_string(&in) : NULL;
    free(token.data);
    LOCK;
    free(c->token);
    c->token = t;
    release_client(c);
    UNLOCK;
    return future((Future){ 0 });
}

/* Pushes the query's result at once, then after each change of the deployment's data. */
uint64_t uniffi_convex_fn_method_mobileconvexclient_subscribe(Client *c, RustBuffer name, RustBuffer args,
                                                              void *subscriber) {
    Subscription *s = calloc(1, sizeof *s);
    s->refs = 2; /* the deployment's list, and the handle that the future resolves to */
    s->live = 1;
    s->client = c;
    s->name = take_text(name);
    s->args = take_args(args);
    s->subscriber = (uintptr_t)subscriber;
    LOCK;
    s->next = c->deployment->subscriptions;
    c->deployment->subscriptions = s;
    push(s);
    release_client(c);
    UNLOCK;
    return future((Future){ .pointer = s });
}

/* ---- The subscription handle */

void *uniffi_convex_fn_clone_subscriptionhandle(Subscription *s, RustCallStatus *status) {
    LOCK;
    s->refs++;
    UNLOCK;
    return s;
}

void uniffi_convex_fn_free_subscriptionhandle(Subscription *s, RustCallStatus *status) {
    LOCK;
    release_subscription(s);
    UNLOCK;
}

void uniffi_convex_fn_method_subscriptionhandle_cancel(Subscription *s, RustCallStatus *status) {
    LOCK;
    cancel_subscription(s);
    release_subscription(s);
    UNLOCK;
}
