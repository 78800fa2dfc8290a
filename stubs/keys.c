/*
 * Native stand-in for iroh_kmp (not the real library): Ed25519 keys and signatures through
 * OpenSSL, endpoint ids as lowercase hex of the public key, and tickets. A ticket here is this
 * stand-in's own format: the prefix "eptkt" and the hex of the EndpointAddr's bytes (the 32-byte
 * id, an optional relay URL and the direct addresses, each length-prefixed).
 */
#include <openssl/evp.h>
#include <openssl/rand.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include "iroh_kmp.h"

#define TICKET_PREFIX "eptkt"

/* ---- Ed25519 ---- */

int random_bytes(uint8_t *out, size_t n) { return RAND_bytes(out, (int)n) == 1; }

int ed25519_public(const uint8_t secret[32], uint8_t public_out[32]) {
    EVP_PKEY *key = EVP_PKEY_new_raw_private_key(EVP_PKEY_ED25519, NULL, secret, 32);
    size_t len = 32;
    int ok = key && EVP_PKEY_get_raw_public_key(key, public_out, &len) == 1;
    EVP_PKEY_free(key);
    return ok;
}

int ed25519_sign_raw(const uint8_t secret[32], const uint8_t *data, size_t n, uint8_t sig[64]) {
    EVP_PKEY *key = EVP_PKEY_new_raw_private_key(EVP_PKEY_ED25519, NULL, secret, 32);
    EVP_MD_CTX *ctx = EVP_MD_CTX_new();
    size_t len = 64;
    int ok = key && ctx && EVP_DigestSignInit(ctx, NULL, NULL, NULL, key) == 1 &&
             EVP_DigestSign(ctx, sig, &len, data, n) == 1;
    EVP_MD_CTX_free(ctx);
    EVP_PKEY_free(key);
    return ok;
}

int ed25519_verify_raw(const uint8_t public_key[32], const uint8_t *data, size_t n,
                       const uint8_t *sig, size_t sig_len) {
    EVP_PKEY *key = EVP_PKEY_new_raw_public_key(EVP_PKEY_ED25519, NULL, public_key, 32);
    EVP_MD_CTX *ctx = EVP_MD_CTX_new();
    int ok = key && ctx && EVP_DigestVerifyInit(ctx, NULL, NULL, NULL, key) == 1 &&
             EVP_DigestVerify(ctx, sig, sig_len, data, n) == 1;
    EVP_MD_CTX_free(ctx);
    EVP_PKEY_free(key);
    return ok;
}

/* ---- hex ---- */

void hex_encode(const uint8_t *src, size_t n, char *out) {
    static const char digits[] = "0123456789abcdef";
    for (size_t i = 0; i < n; i++) {
        out[2 * i] = digits[src[i] >> 4];
        out[2 * i + 1] = digits[src[i] & 15];
    }
    out[2 * n] = 0;
}

static int hex_digit(char c) {
    if (c >= '0' && c <= '9') return c - '0';
    if (c >= 'a' && c <= 'f') return c - 'a' + 10;
    if (c >= 'A' && c <= 'F') return c - 'A' + 10;
    return -1;
}

/* Decodes exactly n bytes from 2n hex digits; returns 0 on any other input. */
int hex_decode(const char *hex, uint8_t *out, size_t n) {
    if (strlen(hex) != 2 * n) return 0;
    for (size_t i = 0; i < n; i++) {
        int hi = hex_digit(hex[2 * i]), lo = hex_digit(hex[2 * i + 1]);
        if (hi < 0 || lo < 0) return 0;
        out[i] = (uint8_t)(hi << 4 | lo);
    }
    return 1;
}

/* ---- EndpointAddr ---- */

int addr_read(Reader *r, Addr *a) {
    memset(a, 0, sizeof *a);
    a->id = r_str(r);
    if (r_u8(r)) a->relay = r_str(r);
    a->direct = r_strlist(r);
    if (r->err || !a->id) {
        addr_free(a);
        return 0;
    }
    return 1;
}

void addr_write(Writer *w, const Addr *a) {
    w_str(w, a->id);
    w_opt_str(w, a->relay);
    w_strlist(w, &a->direct);
}

void addr_free(Addr *a) {
    free(a->id);
    free(a->relay);
    strlist_free(&a->direct);
    a->id = a->relay = NULL;
}

/* ---- tickets ---- */

static int ticket_bytes_encode(const Addr *a, Writer *w, char *err, size_t errlen) {
    uint8_t id[32];
    if (!hex_decode(a->id, id, 32)) {
        snprintf(err, errlen, "invalid endpoint id '%s': expected 64 hex digits", a->id);
        return 0;
    }
    w_bytes(w, id, 32);
    w_u8(w, a->relay != NULL);
    if (a->relay) {
        w_u16(w, (uint16_t)strlen(a->relay));
        w_bytes(w, a->relay, strlen(a->relay));
    }
    w_u16(w, (uint16_t)a->direct.n);
    for (int i = 0; i < a->direct.n; i++) {
        w_u16(w, (uint16_t)strlen(a->direct.v[i]));
        w_bytes(w, a->direct.v[i], strlen(a->direct.v[i]));
    }
    return 1;
}

static char *r_short_str(Reader *r) {
    uint16_t n = r_u16(r);
    const uint8_t *p = r_take(r, n);
    if (!p) return NULL;
    char *s = malloc(n + 1u);
    memcpy(s, p, n);
    s[n] = 0;
    return s;
}

static int ticket_bytes_decode(const uint8_t *b, size_t n, Addr *a, char *err, size_t errlen) {
    Reader r = r_init(b, n);
    memset(a, 0, sizeof *a);
    const uint8_t *id = r_take(&r, 32);
    if (id) {
        a->id = malloc(65);
        hex_encode(id, 32, a->id);
    }
    if (r_u8(&r)) a->relay = r_short_str(&r);
    uint16_t count = r_u16(&r);
    for (uint16_t i = 0; i < count && !r.err; i++) {
        char *s = r_short_str(&r);
        if (s) strlist_add(&a->direct, s);
        free(s);
    }
    if (r.err || r.pos != n) {
        snprintf(err, errlen, "invalid ticket: %s", r.err ? "truncated bytes" : "trailing bytes");
        addr_free(a);
        return 0;
    }
    return 1;
}

char *ticket_encode(const Addr *a, char *err, size_t errlen) {
    Writer w = {0};
    if (!ticket_bytes_encode(a, &w, err, errlen)) {
        free(w.data);
        return NULL;
    }
    char *t = malloc(strlen(TICKET_PREFIX) + 2 * w.len + 1);
    strcpy(t, TICKET_PREFIX);
    hex_encode(w.data, w.len, t + strlen(TICKET_PREFIX));
    free(w.data);
    return t;
}

/* Returns the ticket's bytes (malloc'd) or NULL with the reason in err. */
static uint8_t *ticket_to_bytes(const char *ticket, size_t *n, char *err, size_t errlen) {
    size_t plen = strlen(TICKET_PREFIX), len = strlen(ticket);
    if (strncmp(ticket, TICKET_PREFIX, plen) != 0) {
        snprintf(err, errlen, "invalid ticket: it does not start with '%s'", TICKET_PREFIX);
        return NULL;
    }
    if ((len - plen) % 2) {
        snprintf(err, errlen, "invalid ticket: odd number of hex digits");
        return NULL;
    }
    *n = (len - plen) / 2;
    uint8_t *b = malloc(*n + 1);
    if (!hex_decode(ticket + plen, b, *n)) {
        snprintf(err, errlen, "invalid ticket: not hex after the prefix");
        free(b);
        return NULL;
    }
    return b;
}

int ticket_decode(const char *ticket, Addr *a, char *err, size_t errlen) {
    size_t n;
    uint8_t *b = ticket_to_bytes(ticket, &n, err, errlen);
    int ok = b && ticket_bytes_decode(b, n, a, err, errlen);
    free(b);
    return ok;
}

/* ---- exported functions ---- */

EXPORT RustBuffer uniffi_iroh_kmp_fn_func_generate_ed25519_keypair(RustCallStatus *st) {
    uint8_t secret[32], pub[32];
    if (!random_bytes(secret, 32) || !ed25519_public(secret, pub)) {
        set_error(st, "could not generate a key pair");
        return rb_alloc(0);
    }
    Writer w = {0};
    w_blob(&w, secret, 32);
    w_blob(&w, pub, 32);
    return w_finish(&w);
}

/* Takes a ByteArray argument that must hold a 32-byte secret key. */
static int take_secret(RustBuffer buf, uint8_t secret[32], RustCallStatus *st) {
    size_t n;
    int ok;
    uint8_t *b = rb_take_bytes(buf, &n, &ok);
    if (!ok || n != 32) {
        set_error(st, "secret key must be 32 bytes, got %zu", n);
        free(b);
        return 0;
    }
    memcpy(secret, b, 32);
    free(b);
    return 1;
}

EXPORT RustBuffer uniffi_iroh_kmp_fn_func_ed25519_public_from_secret(RustBuffer secret_buf, RustCallStatus *st) {
    uint8_t secret[32], pub[32];
    if (!take_secret(secret_buf, secret, st)) return rb_alloc(0);
    if (!ed25519_public(secret, pub)) {
        set_error(st, "invalid secret key");
        return rb_alloc(0);
    }
    return rb_from_blob(pub, 32);
}

EXPORT RustBuffer uniffi_iroh_kmp_fn_func_ed25519_sign(RustBuffer secret_buf, RustBuffer data_buf, RustCallStatus *st) {
    uint8_t secret[32], sig[64];
    size_t n;
    int ok;
    uint8_t *data = rb_take_bytes(data_buf, &n, &ok);
    if (!take_secret(secret_buf, secret, st)) {
        free(data);
        return rb_alloc(0);
    }
    ok = ed25519_sign_raw(secret, data, n, sig);
    free(data);
    if (!ok) {
        set_error(st, "signing failed");
        return rb_alloc(0);
    }
    return rb_from_blob(sig, 64);
}

static int8_t verify_with(const uint8_t *pub, size_t pub_len, RustBuffer data_buf, RustBuffer sig_buf) {
    size_t n, sig_len;
    int ok1, ok2;
    uint8_t *data = rb_take_bytes(data_buf, &n, &ok1);
    uint8_t *sig = rb_take_bytes(sig_buf, &sig_len, &ok2);
    int8_t ok = pub && pub_len == 32 && ok1 && ok2 && ed25519_verify_raw(pub, data, n, sig, sig_len);
    free(data);
    free(sig);
    return ok;
}

EXPORT int8_t uniffi_iroh_kmp_fn_func_ed25519_verify(RustBuffer public_buf, RustBuffer data_buf, RustBuffer sig_buf,
                                                     RustCallStatus *st) {
    (void)st;
    size_t n;
    int ok;
    uint8_t *pub = rb_take_bytes(public_buf, &n, &ok);
    int8_t result = verify_with(ok ? pub : NULL, n, data_buf, sig_buf);
    free(pub);
    return result;
}

EXPORT int8_t uniffi_iroh_kmp_fn_func_verify_signature(RustBuffer id_buf, RustBuffer data_buf, RustBuffer sig_buf,
                                                       RustCallStatus *st) {
    (void)st;
    char *id = rb_take_str(id_buf);
    uint8_t pub[32];
    int ok = hex_decode(id, pub, 32);
    free(id);
    return verify_with(ok ? pub : NULL, 32, data_buf, sig_buf);
}

EXPORT RustBuffer uniffi_iroh_kmp_fn_func_ticket_from_endpoint_addr(RustBuffer addr_buf, RustCallStatus *st) {
    Reader r = r_init(addr_buf.data, (size_t)addr_buf.len);
    Addr a;
    int ok = addr_read(&r, &a);
    rb_free(addr_buf);
    if (!ok) {
        set_error(st, "invalid endpoint address");
        return rb_alloc(0);
    }
    char err[256];
    char *t = ticket_encode(&a, err, sizeof err);
    addr_free(&a);
    if (!t) {
        set_error(st, "%s", err);
        return rb_alloc(0);
    }
    RustBuffer out = rb_from_str(t);
    free(t);
    return out;
}

/* Decodes a String ticket argument; on failure sets the error and returns 0. */
static int take_ticket(RustBuffer ticket_buf, Addr *a, RustCallStatus *st) {
    char *ticket = rb_take_str(ticket_buf), err[256];
    int ok = ticket_decode(ticket, a, err, sizeof err);
    free(ticket);
    if (!ok) set_error(st, "%s", err);
    return ok;
}

EXPORT RustBuffer uniffi_iroh_kmp_fn_func_endpoint_addr_from_ticket(RustBuffer ticket_buf, RustCallStatus *st) {
    Addr a;
    if (!take_ticket(ticket_buf, &a, st)) return rb_alloc(0);
    Writer w = {0};
    addr_write(&w, &a);
    addr_free(&a);
    return w_finish(&w);
}

EXPORT RustBuffer uniffi_iroh_kmp_fn_func_endpoint_id_from_ticket(RustBuffer ticket_buf, RustCallStatus *st) {
    Addr a;
    if (!take_ticket(ticket_buf, &a, st)) return rb_alloc(0);
    RustBuffer out = rb_from_str(a.id);
    addr_free(&a);
    return out;
}

EXPORT RustBuffer uniffi_iroh_kmp_fn_func_ticket_bytes(RustBuffer ticket_buf, RustCallStatus *st) {
    char *ticket = rb_take_str(ticket_buf), err[256];
    size_t n;
    uint8_t *b = ticket_to_bytes(ticket, &n, err, sizeof err);
    Addr a;
    int ok = b && ticket_bytes_decode(b, n, &a, err, sizeof err);
    free(ticket);
    if (!ok) {
        free(b);
        set_error(st, "%s", err);
        return rb_alloc(0);
    }
    addr_free(&a);
    RustBuffer out = rb_from_blob(b, n);
    free(b);
    return out;
}

EXPORT RustBuffer uniffi_iroh_kmp_fn_func_ticket_from_bytes(RustBuffer bytes_buf, RustCallStatus *st) {
    size_t n;
    int ok;
    uint8_t *b = rb_take_bytes(bytes_buf, &n, &ok);
    char err[256] = "invalid ticket bytes";
    Addr a;
    if (!ok || !ticket_bytes_decode(b, n, &a, err, sizeof err)) {
        free(b);
        set_error(st, "%s", err);
        return rb_alloc(0);
    }
    free(b);
    char *t = ticket_encode(&a, err, sizeof err);
    addr_free(&a);
    RustBuffer out = rb_from_str(t);
    free(t);
    return out;
}
