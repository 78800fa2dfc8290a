/*
 * Native stand-in for iroh_kmp (not the real library): declarations shared by its files. The
 * types follow the ABI that the Kotlin bindings in src/main/java declare through JNA: RustBuffer,
 * ForeignBytes, the call status and the future continuation callback. Values inside buffers are
 * big-endian, as the Kotlin converters write them.
 */
#ifndef IROH_KMP_STUB_H
#define IROH_KMP_STUB_H

#include <pthread.h>
#include <stddef.h>
#include <stdint.h>

#define EXPORT __attribute__((visibility("default")))

typedef struct {
    int64_t capacity;
    int64_t len;
    uint8_t *data;
} RustBuffer;

typedef struct {
    int32_t len;
    const uint8_t *data;
} ForeignBytes;

typedef struct {
    int8_t code;
    RustBuffer error_buf;
} RustCallStatus;

typedef void (*ContinuationCallback)(int64_t data, int8_t poll_result);

/* One lock and one condition guard all endpoint, connection, stream and future state. */
extern pthread_mutex_t g_mu;
extern pthread_cond_t g_cond;

/* Buffers: all memory handed to Kotlin comes from malloc and goes back through rb_free. */
RustBuffer rb_alloc(size_t size);
void rb_free(RustBuffer buf);

/* Growable writer of big-endian values; w_finish hands its bytes over as a RustBuffer. */
typedef struct {
    uint8_t *data;
    size_t len, cap;
} Writer;
void w_bytes(Writer *w, const void *src, size_t n);
void w_u8(Writer *w, uint8_t v);
void w_u16(Writer *w, uint16_t v);
void w_u32(Writer *w, uint32_t v);
void w_u64(Writer *w, uint64_t v);
void w_blob(Writer *w, const void *src, size_t n); /* i32 length, then the bytes */
void w_str(Writer *w, const char *s);
void w_opt_str(Writer *w, const char *s);           /* i8 0, or i8 1 and the string */
RustBuffer w_finish(Writer *w);

/* Reader over a byte range; a read past the end sets err and yields zeros. */
typedef struct {
    const uint8_t *p;
    size_t len, pos;
    int err;
} Reader;
Reader r_init(const uint8_t *p, size_t len);
const uint8_t *r_take(Reader *r, size_t n);
uint8_t r_u8(Reader *r);
uint16_t r_u16(Reader *r);
uint32_t r_u32(Reader *r);
uint64_t r_u64(Reader *r);
uint8_t *r_blob(Reader *r, size_t *n); /* malloc'd copy of an i32-prefixed byte string */
char *r_str(Reader *r);                /* the same, NUL-terminated */

/* Lists of strings, as sequences of strings are encoded. */
typedef struct {
    char **v;
    int n;
} StrList;
StrList r_strlist(Reader *r);
void w_strlist(Writer *w, const StrList *l);
void strlist_add(StrList *l, const char *s);
StrList strlist_copy(const StrList *l);
void strlist_free(StrList *l);

/* Top-level arguments: a String is its raw UTF-8, a ByteArray is i32-prefixed. Both free buf. */
char *rb_take_str(RustBuffer buf);
uint8_t *rb_take_bytes(RustBuffer buf, size_t *n, int *ok);
RustBuffer rb_from_str(const char *s);
RustBuffer rb_from_blob(const void *src, size_t n);

/* Errors: IrohException.Generic (code 1) with a formatted message. */
void set_error(RustCallStatus *st, const char *fmt, ...) __attribute__((format(printf, 2, 3)));
RustBuffer error_buf(const char *msg);

/* Reference-counted objects, handed to Kotlin as pointers. */
typedef struct Obj {
    int refs;
    void (*destroy)(struct Obj *o);
} Obj;
void obj_init(Obj *o, void (*destroy)(Obj *));
void *obj_retain(void *o);
void obj_release(void *o);

/*
 * Futures. An operation embeds Future first; run does the work on a thread of its own, dropping
 * the operation's arguments is drop's job. A finished future holds either an error or its result.
 */
typedef struct Future Future;
struct Future {
    int refs; /* Kotlin's handle and the worker thread */
    int ready, cancelled;
    ContinuationCallback cb;
    int64_t cb_data;
    RustBuffer err;
    int failed;
    RustBuffer buf;
    int has_buf;
    void *ptr;
    int64_t num;
    void (*run)(Future *f);
    void (*drop)(Future *f);
};
void *future_new(size_t size, void (*run)(Future *), void (*drop)(Future *));
int64_t future_start(Future *f);
/* Each of these finishes the future once; later calls are ignored. Call without g_mu. */
void future_fail(Future *f, const char *fmt, ...) __attribute__((format(printf, 2, 3)));
void future_done(Future *f);
void future_buf(Future *f, RustBuffer buf);
void future_ptr(Future *f, void *obj);
/* Waits on g_cond (held) until cond holds or the future is cancelled; returns !cancelled. */
#define WAIT_FOR(f, cond)                                          \
    ({                                                             \
        while (!(cond) && !(f)->cancelled) pthread_cond_wait(&g_cond, &g_mu); \
        !(f)->cancelled;                                           \
    })

/* Keys and hex. */
int ed25519_public(const uint8_t secret[32], uint8_t public_out[32]);
int ed25519_sign_raw(const uint8_t secret[32], const uint8_t *data, size_t n, uint8_t sig[64]);
int ed25519_verify_raw(const uint8_t public_key[32], const uint8_t *data, size_t n,
                       const uint8_t *sig, size_t sig_len);
int random_bytes(uint8_t *out, size_t n);
void hex_encode(const uint8_t *src, size_t n, char *out);
int hex_decode(const char *hex, uint8_t *out, size_t n);

/* EndpointAddr: the id, an optional relay URL and the direct addresses. */
typedef struct {
    char *id;
    char *relay;
    StrList direct;
} Addr;
int addr_read(Reader *r, Addr *a);
void addr_write(Writer *w, const Addr *a);
void addr_free(Addr *a);
char *ticket_encode(const Addr *a, char *err, size_t errlen);
int ticket_decode(const char *ticket, Addr *a, char *err, size_t errlen);

#endif
