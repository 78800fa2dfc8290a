/*
 * Native stand-in for iroh_kmp (not the real library): the runtime the bindings rely on. Rust
 * buffers, the readers and writers of the big-endian encoding, errors, reference-counted objects,
 * and futures for all thirteen result kinds that UniffiLib declares.
 */
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include "iroh_kmp.h"

pthread_mutex_t g_mu = PTHREAD_MUTEX_INITIALIZER;
pthread_cond_t g_cond = PTHREAD_COND_INITIALIZER;

/* ---- buffers ---- */

RustBuffer rb_alloc(size_t size) {
    RustBuffer b = {(int64_t)size, (int64_t)size, malloc(size ? size : 1)};
    return b;
}

void rb_free(RustBuffer buf) { free(buf.data); }

EXPORT RustBuffer ffi_iroh_kmp_rustbuffer_alloc(int64_t size, RustCallStatus *st) {
    (void)st;
    return rb_alloc((size_t)size);
}

EXPORT RustBuffer ffi_iroh_kmp_rustbuffer_from_bytes(ForeignBytes bytes, RustCallStatus *st) {
    (void)st;
    RustBuffer b = rb_alloc((size_t)bytes.len);
    if (bytes.len > 0) memcpy(b.data, bytes.data, (size_t)bytes.len);
    return b;
}

EXPORT RustBuffer ffi_iroh_kmp_rustbuffer_reserve(RustBuffer buf, int64_t additional, RustCallStatus *st) {
    (void)st;
    int64_t need = buf.len + additional;
    if (need > buf.capacity) {
        buf.data = realloc(buf.data, need ? (size_t)need : 1);
        buf.capacity = need;
    }
    return buf;
}

EXPORT void ffi_iroh_kmp_rustbuffer_free(RustBuffer buf, RustCallStatus *st) {
    (void)st;
    rb_free(buf);
}

/* ---- writer ---- */

void w_bytes(Writer *w, const void *src, size_t n) {
    if (w->len + n > w->cap) {
        w->cap = (w->len + n) * 2 + 16;
        w->data = realloc(w->data, w->cap);
    }
    if (n) memcpy(w->data + w->len, src, n);
    w->len += n;
}

void w_u8(Writer *w, uint8_t v) { w_bytes(w, &v, 1); }

void w_u16(Writer *w, uint16_t v) {
    uint8_t b[2] = {v >> 8, v};
    w_bytes(w, b, 2);
}

void w_u32(Writer *w, uint32_t v) {
    uint8_t b[4] = {v >> 24, v >> 16, v >> 8, v};
    w_bytes(w, b, 4);
}

void w_u64(Writer *w, uint64_t v) {
    w_u32(w, (uint32_t)(v >> 32));
    w_u32(w, (uint32_t)v);
}

void w_blob(Writer *w, const void *src, size_t n) {
    w_u32(w, (uint32_t)n);
    w_bytes(w, src, n);
}

void w_str(Writer *w, const char *s) { w_blob(w, s, strlen(s)); }

void w_opt_str(Writer *w, const char *s) {
    w_u8(w, s != NULL);
    if (s) w_str(w, s);
}

RustBuffer w_finish(Writer *w) {
    RustBuffer b = rb_alloc(w->len);
    if (w->len) memcpy(b.data, w->data, w->len);
    free(w->data);
    w->data = NULL;
    w->len = w->cap = 0;
    return b;
}

/* ---- reader ---- */

Reader r_init(const uint8_t *p, size_t len) {
    Reader r = {p, len, 0, 0};
    return r;
}

const uint8_t *r_take(Reader *r, size_t n) {
    if (r->err || n > r->len - r->pos) {
        r->err = 1;
        return NULL;
    }
    const uint8_t *p = r->p + r->pos;
    r->pos += n;
    return p;
}

uint8_t r_u8(Reader *r) {
    const uint8_t *p = r_take(r, 1);
    return p ? p[0] : 0;
}

uint16_t r_u16(Reader *r) {
    const uint8_t *p = r_take(r, 2);
    return p ? (uint16_t)(p[0] << 8 | p[1]) : 0;
}

uint32_t r_u32(Reader *r) {
    const uint8_t *p = r_take(r, 4);
    return p ? (uint32_t)p[0] << 24 | (uint32_t)p[1] << 16 | (uint32_t)p[2] << 8 | p[3] : 0;
}

uint64_t r_u64(Reader *r) {
    uint64_t hi = r_u32(r);
    return hi << 32 | r_u32(r);
}

uint8_t *r_blob(Reader *r, size_t *n) {
    uint32_t len = r_u32(r);
    const uint8_t *p = r_take(r, len);
    if (!p) return NULL;
    uint8_t *out = malloc(len + 1);
    memcpy(out, p, len);
    out[len] = 0;
    *n = len;
    return out;
}

char *r_str(Reader *r) {
    size_t n;
    return (char *)r_blob(r, &n);
}

/* ---- string lists ---- */

void strlist_add(StrList *l, const char *s) {
    l->v = realloc(l->v, sizeof(char *) * (l->n + 1));
    l->v[l->n++] = strdup(s);
}

StrList r_strlist(Reader *r) {
    StrList l = {0};
    uint32_t n = r_u32(r);
    for (uint32_t i = 0; i < n && !r->err; i++) {
        char *s = r_str(r);
        if (!s) break;
        strlist_add(&l, s);
        free(s);
    }
    return l;
}

void w_strlist(Writer *w, const StrList *l) {
    w_u32(w, (uint32_t)l->n);
    for (int i = 0; i < l->n; i++) w_str(w, l->v[i]);
}

StrList strlist_copy(const StrList *l) {
    StrList c = {0};
    for (int i = 0; i < l->n; i++) strlist_add(&c, l->v[i]);
    return c;
}

void strlist_free(StrList *l) {
    for (int i = 0; i < l->n; i++) free(l->v[i]);
    free(l->v);
    l->v = NULL;
    l->n = 0;
}

/* ---- top-level arguments ---- */

char *rb_take_str(RustBuffer buf) {
    char *s = malloc((size_t)buf.len + 1);
    if (buf.len) memcpy(s, buf.data, (size_t)buf.len);
    s[buf.len] = 0;
    rb_free(buf);
    return s;
}

uint8_t *rb_take_bytes(RustBuffer buf, size_t *n, int *ok) {
    Reader r = r_init(buf.data, (size_t)buf.len);
    uint8_t *out = r_blob(&r, n);
    *ok = out != NULL;
    if (!out) {
        out = malloc(1);
        *n = 0;
    }
    rb_free(buf);
    return out;
}

RustBuffer rb_from_str(const char *s) {
    size_t n = strlen(s);
    RustBuffer b = rb_alloc(n);
    memcpy(b.data, s, n);
    return b;
}

RustBuffer rb_from_blob(const void *src, size_t n) {
    Writer w = {0};
    w_blob(&w, src, n);
    return w_finish(&w);
}

/* ---- errors ---- */

RustBuffer error_buf(const char *msg) {
    Writer w = {0};
    w_u32(&w, 1); /* IrohException.Generic */
    w_str(&w, msg);
    return w_finish(&w);
}

static RustBuffer error_bufv(const char *fmt, va_list ap) {
    char msg[512];
    vsnprintf(msg, sizeof msg, fmt, ap);
    return error_buf(msg);
}

void set_error(RustCallStatus *st, const char *fmt, ...) {
    va_list ap;
    va_start(ap, fmt);
    st->error_buf = error_bufv(fmt, ap);
    va_end(ap);
    st->code = 1;
}

/* ---- objects ---- */

void obj_init(Obj *o, void (*destroy)(Obj *)) {
    o->refs = 1;
    o->destroy = destroy;
}

void *obj_retain(void *o) {
    __atomic_add_fetch(&((Obj *)o)->refs, 1, __ATOMIC_SEQ_CST);
    return o;
}

void obj_release(void *o) {
    if (o && __atomic_sub_fetch(&((Obj *)o)->refs, 1, __ATOMIC_SEQ_CST) == 0) ((Obj *)o)->destroy(o);
}

/* ---- futures ---- */

void *future_new(size_t size, void (*run)(Future *), void (*drop)(Future *)) {
    Future *f = calloc(1, size);
    f->refs = 1;
    f->run = run;
    f->drop = drop;
    return f;
}

static void future_unref(Future *f) {
    pthread_mutex_lock(&g_mu);
    int left = --f->refs;
    pthread_mutex_unlock(&g_mu);
    if (left) return;
    if (f->has_buf) rb_free(f->buf);
    if (f->failed) rb_free(f->err);
    obj_release(f->ptr);
    if (f->drop) f->drop(f);
    free(f);
}

/*
 * Marks the future ready with its result, releases the operation's arguments (so that the objects
 * it was called on are let go before Kotlin resumes), and wakes a waiting poll.
 */
static void future_finish(Future *f, int failed, RustBuffer result, int has_buf, void *ptr) {
    pthread_mutex_lock(&g_mu);
    if (f->ready) {
        pthread_mutex_unlock(&g_mu);
        if (has_buf || failed) rb_free(result);
        obj_release(ptr);
        return;
    }
    f->ready = 1;
    f->failed = failed;
    if (failed) f->err = result;
    f->has_buf = has_buf;
    if (has_buf) f->buf = result;
    f->ptr = ptr;
    ContinuationCallback cb = f->cb;
    void (*drop)(Future *) = f->drop;
    f->cb = NULL;
    f->drop = NULL;
    pthread_mutex_unlock(&g_mu);
    if (drop) drop(f);
    if (cb) cb(f->cb_data, 0);
}

void future_fail(Future *f, const char *fmt, ...) {
    va_list ap;
    va_start(ap, fmt);
    RustBuffer err = error_bufv(fmt, ap);
    va_end(ap);
    future_finish(f, 1, err, 0, NULL);
}

void future_done(Future *f) {
    RustBuffer none = {0};
    future_finish(f, 0, none, 0, NULL);
}

void future_buf(Future *f, RustBuffer buf) { future_finish(f, 0, buf, 1, NULL); }

void future_ptr(Future *f, void *obj) {
    RustBuffer none = {0};
    future_finish(f, 0, none, 0, obj);
}

static void *future_worker(void *arg) {
    Future *f = arg;
    f->run(f);
    future_fail(f, "operation cancelled"); /* ignored when run finished the future */
    future_unref(f);
    return NULL;
}

int64_t future_start(Future *f) {
    pthread_t t;
    pthread_attr_t attr;
    pthread_attr_init(&attr);
    pthread_attr_setdetachstate(&attr, PTHREAD_CREATE_DETACHED);
    f->refs = 2;
    if (pthread_create(&t, &attr, future_worker, f) != 0) {
        f->refs = 1;
        future_fail(f, "could not start a thread");
    }
    pthread_attr_destroy(&attr);
    return (int64_t)(intptr_t)f;
}

static void future_poll(int64_t handle, ContinuationCallback cb, int64_t data) {
    Future *f = (Future *)(intptr_t)handle;
    pthread_mutex_lock(&g_mu);
    int now = f->ready || f->cancelled;
    if (!now) {
        f->cb = cb;
        f->cb_data = data;
    }
    pthread_mutex_unlock(&g_mu);
    if (now) cb(data, 0);
}

static void future_cancel(int64_t handle) {
    Future *f = (Future *)(intptr_t)handle;
    pthread_mutex_lock(&g_mu);
    f->cancelled = 1;
    ContinuationCallback cb = f->cb;
    f->cb = NULL;
    pthread_cond_broadcast(&g_cond);
    pthread_mutex_unlock(&g_mu);
    if (cb) cb(f->cb_data, 0);
}

/* Hands out the error, or returns the future so that the caller takes the result. */
static Future *future_complete(int64_t handle, RustCallStatus *st) {
    Future *f = (Future *)(intptr_t)handle;
    pthread_mutex_lock(&g_mu);
    Future *out = NULL;
    if (!f->ready) {
        st->code = 2;
        st->error_buf = rb_from_str(f->cancelled ? "future was cancelled" : "future is not ready");
    } else if (f->failed) {
        st->code = 1;
        st->error_buf = f->err;
        f->failed = 0;
    } else {
        out = f;
    }
    pthread_mutex_unlock(&g_mu);
    return out;
}

#define FUTURE_FNS(kind, type, take)                                                            \
    EXPORT void ffi_iroh_kmp_rust_future_poll_##kind(int64_t h, ContinuationCallback cb,         \
                                                     int64_t data) {                            \
        future_poll(h, cb, data);                                                               \
    }                                                                                           \
    EXPORT void ffi_iroh_kmp_rust_future_cancel_##kind(int64_t h) { future_cancel(h); }         \
    EXPORT void ffi_iroh_kmp_rust_future_free_##kind(int64_t h) {                               \
        future_unref((Future *)(intptr_t)h);                                                    \
    }                                                                                           \
    EXPORT type ffi_iroh_kmp_rust_future_complete_##kind(int64_t h, RustCallStatus *st) {       \
        Future *f = future_complete(h, st);                                                     \
        type out;                                                                               \
        memset(&out, 0, sizeof out);                                                            \
        if (f) take;                                                                            \
        return out;                                                                             \
    }

FUTURE_FNS(rust_buffer, RustBuffer, (out = f->buf, f->has_buf = 0))
FUTURE_FNS(pointer, void *, (out = f->ptr, f->ptr = NULL))
FUTURE_FNS(f64, double, out = (double)f->num)
FUTURE_FNS(f32, float, out = (float)f->num)
FUTURE_FNS(i64, int64_t, out = f->num)
FUTURE_FNS(u64, uint64_t, out = (uint64_t)f->num)
FUTURE_FNS(i32, int32_t, out = (int32_t)f->num)
FUTURE_FNS(u32, uint32_t, out = (uint32_t)f->num)
FUTURE_FNS(i16, int16_t, out = (int16_t)f->num)
FUTURE_FNS(u16, uint16_t, out = (uint16_t)f->num)
FUTURE_FNS(i8, int8_t, out = (int8_t)f->num)
FUTURE_FNS(u8, uint8_t, out = (uint8_t)f->num)

EXPORT void ffi_iroh_kmp_rust_future_poll_void(int64_t h, ContinuationCallback cb, int64_t data) {
    future_poll(h, cb, data);
}
EXPORT void ffi_iroh_kmp_rust_future_cancel_void(int64_t h) { future_cancel(h); }
EXPORT void ffi_iroh_kmp_rust_future_free_void(int64_t h) { future_unref((Future *)(intptr_t)h); }
EXPORT void ffi_iroh_kmp_rust_future_complete_void(int64_t h, RustCallStatus *st) {
    future_complete(h, st);
}
