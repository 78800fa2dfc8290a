/*
 * Native stand-in for iroh_kmp (not the real library): endpoints, connections, streams and
 * datagrams. Each connection is carried over one TCP socket on the loopback address instead of
 * QUIC, relays and hole punching. Frames are a type byte, a stream id (u64) and a payload length
 * (u32), then the payload. A handshake (HELLO with the ALPN and the dialer's id, WELCOME with the
 * listener's status and id, ACK) opens the connection; after it the frames open bi or uni
 * streams, carry data, finish, reset or stop them, carry datagrams and close the connection with a
 * code and a reason. A reader thread per connection applies incoming frames; each async method is
 * a future whose worker thread waits on g_cond for the data or event it needs.
 */
#define _GNU_SOURCE
#include <arpa/inet.h>
#include <errno.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>

#include "iroh_kmp.h"

enum { F_HELLO = 1, F_WELCOME, F_ACK, F_OPEN, F_DATA, F_FIN, F_RESET, F_STOP, F_DATAGRAM, F_CLOSE };

#define MAX_DATAGRAM 1200
#define MAX_FRAME (16u << 20)
#define CHUNK (64u << 10)
#define HANDSHAKE_TIMEOUT_S 2

#define PUSH(arr, n, v)                                         \
    do {                                                        \
        (arr) = realloc((arr), sizeof *(arr) * ((n) + 1));      \
        (arr)[(n)++] = (v);                                     \
    } while (0)
#define SHIFT(arr, n, out)                                      \
    do {                                                        \
        (out) = (arr)[0];                                       \
        memmove((arr), (arr) + 1, sizeof *(arr) * --(n));       \
    } while (0)

typedef struct {
    uint64_t id;
    int bi;
    uint8_t *rbuf; /* received and not yet read */
    size_t rlen;
    int fin, reset, stopped_local;
    uint64_t reset_code;
    int finished, reset_local, stopped;
    uint64_t stop_code;
    int32_t priority;
} Stream;

typedef struct {
    uint8_t *p;
    size_t n;
} Datagram;

typedef struct Endpoint Endpoint;

typedef struct {
    Obj o;
    Endpoint *ep; /* NULL once the endpoint is gone */
    int fd;
    pthread_t reader;
    int has_reader;
    pthread_mutex_t wmu;
    char *alpn;
    char remote_id[65];
    char peer[64];
    uint64_t stable_id, rtt_ms, next_bi, next_uni;
    Stream **streams;
    int nstreams;
    uint64_t *in_bi, *in_uni;
    int n_in_bi, n_in_uni;
    Datagram *dgrams;
    int ndgrams;
    int closed, closed_locally, lost;
    uint64_t close_code;
    char *close_reason;
} Conn;

typedef struct {
    Obj o;
    Conn *c;
    uint64_t id;
} StreamObj;

typedef struct Remote {
    char id[65];
    StrList addrs;
    struct Remote *next;
} Remote;

struct Endpoint {
    Obj o;
    uint8_t secret[32];
    char id[65];
    int lfd;
    pthread_t acceptor;
    int has_acceptor;
    char bound[64];
    StrList alpns, external;
    char *relay;
    int lookup, closed;
    uint64_t addr_gen;
    Conn **incoming;
    int nincoming;
    Conn **conns;
    int nconns;
    Remote *remotes;
    Endpoint *next_published;
};

static Endpoint *g_published; /* endpoints bound with address lookup, for connect_by_id */
static uint64_t g_next_stable_id = 1;

/* ---- sockets and frames ---- */

static int parse_sockaddr(const char *s, struct sockaddr_storage *ss, socklen_t *len) {
    char host[64];
    const char *port;
    int v6 = s[0] == '[';
    const char *end = v6 ? strchr(s, ']') : strrchr(s, ':');
    if (!end || (v6 && end[1] != ':')) return 0;
    const char *start = v6 ? s + 1 : s;
    if ((size_t)(end - start) >= sizeof host) return 0;
    memcpy(host, start, end - start);
    host[end - start] = 0;
    port = v6 ? end + 2 : end + 1;
    char *rest;
    long p = strtol(port, &rest, 10);
    if (!*port || *rest || p < 0 || p > 65535) return 0;
    memset(ss, 0, sizeof *ss);
    if (v6) {
        struct sockaddr_in6 *a = (struct sockaddr_in6 *)ss;
        a->sin6_family = AF_INET6;
        a->sin6_port = htons((uint16_t)p);
        *len = sizeof *a;
        return inet_pton(AF_INET6, host, &a->sin6_addr) == 1;
    }
    struct sockaddr_in *a = (struct sockaddr_in *)ss;
    a->sin_family = AF_INET;
    a->sin_port = htons((uint16_t)p);
    *len = sizeof *a;
    return inet_pton(AF_INET, host, &a->sin_addr) == 1;
}

static void format_sockaddr(const struct sockaddr_storage *ss, char *out, size_t n) {
    char host[INET6_ADDRSTRLEN];
    if (ss->ss_family == AF_INET6) {
        const struct sockaddr_in6 *a = (const struct sockaddr_in6 *)ss;
        inet_ntop(AF_INET6, &a->sin6_addr, host, sizeof host);
        snprintf(out, n, "[%s]:%u", host, ntohs(a->sin6_port));
    } else {
        const struct sockaddr_in *a = (const struct sockaddr_in *)ss;
        inet_ntop(AF_INET, &a->sin_addr, host, sizeof host);
        snprintf(out, n, "%s:%u", host, ntohs(a->sin_port));
    }
}

static int io_all(int fd, void *p, size_t n, int sending) {
    uint8_t *b = p;
    while (n) {
        ssize_t k = sending ? send(fd, b, n, MSG_NOSIGNAL) : recv(fd, b, n, 0);
        if (k < 0 && errno == EINTR) continue;
        if (k <= 0) return -1;
        b += k;
        n -= (size_t)k;
    }
    return 0;
}

static int send_frame(int fd, pthread_mutex_t *mu, uint8_t type, uint64_t id, const void *payload, size_t n) {
    Writer w = {0};
    w_u8(&w, type);
    w_u64(&w, id);
    w_blob(&w, payload, n);
    if (mu) pthread_mutex_lock(mu);
    int rc = io_all(fd, w.data, w.len, 1);
    if (mu) pthread_mutex_unlock(mu);
    free(w.data);
    return rc;
}

/* Reads one frame; the payload is malloc'd (with a spare NUL) and belongs to the caller. */
static int read_frame(int fd, uint8_t *type, uint64_t *id, uint8_t **payload, size_t *n) {
    uint8_t h[13];
    if (io_all(fd, h, sizeof h, 0) < 0) return -1;
    Reader r = r_init(h, sizeof h);
    *type = r_u8(&r);
    *id = r_u64(&r);
    *n = r_u32(&r);
    if (*n > MAX_FRAME) return -1;
    *payload = malloc(*n + 1);
    (*payload)[*n] = 0;
    if (io_all(fd, *payload, *n, 0) < 0) {
        free(*payload);
        return -1;
    }
    return 0;
}

static void set_timeout(int fd, int seconds) {
    struct timeval tv = {seconds, 0};
    setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
}

static double now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1e3 + ts.tv_nsec / 1e6;
}

static RustBuffer opt_u64(uint64_t v) {
    Writer w = {0};
    w_u8(&w, 1);
    w_u64(&w, v);
    return w_finish(&w);
}

/* Drops the reference a synchronous method was handed, once its result is built. */
static RustBuffer released(void *obj, RustBuffer result) {
    obj_release(obj);
    return result;
}

static RustBuffer strlist_buf(const StrList *l) {
    Writer w = {0};
    w_strlist(&w, l);
    return w_finish(&w);
}

/* ---- connections ---- */

static Stream *find_stream(Conn *c, uint64_t id) {
    for (int i = 0; i < c->nstreams; i++)
        if (c->streams[i]->id == id) return c->streams[i];
    return NULL;
}

static Stream *add_stream(Conn *c, uint64_t id, int bi) {
    Stream *s = calloc(1, sizeof *s);
    s->id = id;
    s->bi = bi;
    PUSH(c->streams, c->nstreams, s);
    return s;
}

/* The text closed() and closeReason() give; the caller frees it. */
static char *close_text(Conn *c) {
    char *t;
    if (c->lost) return strdup("connection lost");
    if (asprintf(&t, "closed %s with code %llu: %s", c->closed_locally ? "locally" : "by peer",
                 (unsigned long long)c->close_code, c->close_reason ? c->close_reason : "") < 0)
        return strdup("closed");
    return t;
}

static void conn_apply(Conn *c, uint8_t type, uint64_t id, uint8_t *p, size_t n) {
    Reader r = r_init(p, n);
    Stream *s = find_stream(c, id);
    switch (type) {
    case F_OPEN:
        if (s) break;
        add_stream(c, id, n > 0 && p[0]);
        if (n > 0 && p[0]) PUSH(c->in_bi, c->n_in_bi, id);
        else PUSH(c->in_uni, c->n_in_uni, id);
        break;
    case F_DATA:
        if (!s || s->stopped_local || s->reset) break;
        s->rbuf = realloc(s->rbuf, s->rlen + n + 1);
        memcpy(s->rbuf + s->rlen, p, n);
        s->rlen += n;
        break;
    case F_FIN:
        if (s) s->fin = 1;
        break;
    case F_RESET:
        if (!s) break;
        s->reset = 1;
        s->reset_code = r_u64(&r);
        s->rlen = 0;
        break;
    case F_STOP:
        if (!s) break;
        s->stopped = 1;
        s->stop_code = r_u64(&r);
        break;
    case F_DATAGRAM: {
        Datagram d = {malloc(n + 1), n};
        memcpy(d.p, p, n);
        PUSH(c->dgrams, c->ndgrams, d);
        break;
    }
    case F_CLOSE:
        if (c->closed) break;
        c->closed = 1;
        c->close_code = r_u64(&r);
        c->close_reason = strndup((const char *)p + (n >= 8 ? 8 : n), n >= 8 ? n - 8 : 0);
        break;
    }
}

static void *conn_reader(void *arg) {
    Conn *c = arg;
    uint8_t type, *p;
    uint64_t id;
    size_t n;
    while (read_frame(c->fd, &type, &id, &p, &n) == 0) {
        pthread_mutex_lock(&g_mu);
        conn_apply(c, type, id, p, n);
        pthread_cond_broadcast(&g_cond);
        pthread_mutex_unlock(&g_mu);
        free(p);
        if (type == F_CLOSE) {
            shutdown(c->fd, SHUT_WR);
            break;
        }
    }
    pthread_mutex_lock(&g_mu);
    if (!c->closed) c->closed = c->lost = 1;
    pthread_cond_broadcast(&g_cond);
    pthread_mutex_unlock(&g_mu);
    return NULL;
}

static int conn_send(Conn *c, uint8_t type, uint64_t id, const void *p, size_t n) {
    return send_frame(c->fd, &c->wmu, type, id, p, n);
}

static int conn_send_code(Conn *c, uint8_t type, uint64_t id, uint64_t code) {
    Writer w = {0};
    w_u64(&w, code);
    int rc = conn_send(c, type, id, w.data, w.len);
    free(w.data);
    return rc;
}

/* Closes the connection from this side, once: tells the peer the code and reason. */
static void conn_close(Conn *c, uint64_t code, const void *reason, size_t n) {
    pthread_mutex_lock(&g_mu);
    int was = c->closed;
    if (!was) {
        c->closed = c->closed_locally = 1;
        c->close_code = code;
        c->close_reason = strndup(reason, n);
        pthread_cond_broadcast(&g_cond);
    }
    pthread_mutex_unlock(&g_mu);
    if (was) return;
    Writer w = {0};
    w_u64(&w, code);
    w_bytes(&w, reason, n);
    conn_send(c, F_CLOSE, 0, w.data, w.len);
    free(w.data);
    shutdown(c->fd, SHUT_WR);
}

static void conn_destroy(Obj *o) {
    Conn *c = (Conn *)o;
    conn_close(c, 0, "connection dropped", 18);
    shutdown(c->fd, SHUT_RDWR);
    if (c->has_reader) pthread_join(c->reader, NULL);
    close(c->fd);
    pthread_mutex_lock(&g_mu);
    Endpoint *ep = c->ep;
    for (int i = 0; ep && i < ep->nconns; i++)
        if (ep->conns[i] == c) {
            memmove(ep->conns + i, ep->conns + i + 1, sizeof *ep->conns * (size_t)(ep->nconns - i - 1));
            ep->nconns--;
            break;
        }
    pthread_mutex_unlock(&g_mu);
    for (int i = 0; i < c->nstreams; i++) {
        free(c->streams[i]->rbuf);
        free(c->streams[i]);
    }
    for (int i = 0; i < c->ndgrams; i++) free(c->dgrams[i].p);
    free(c->streams);
    free(c->dgrams);
    free(c->in_bi);
    free(c->in_uni);
    free(c->alpn);
    free(c->close_reason);
    pthread_mutex_destroy(&c->wmu);
    free(c);
}

/* Wraps a socket whose handshake is done; c->ep is NULL if the endpoint closed meanwhile. */
static Conn *conn_new(Endpoint *ep, int fd, const char *alpn, const char *remote_id, int dialer,
                      uint64_t rtt_ms, const char *peer) {
    Conn *c = calloc(1, sizeof *c);
    obj_init(&c->o, conn_destroy);
    c->fd = fd;
    pthread_mutex_init(&c->wmu, NULL);
    c->alpn = strdup(alpn);
    snprintf(c->remote_id, sizeof c->remote_id, "%s", remote_id);
    snprintf(c->peer, sizeof c->peer, "%s", peer);
    c->rtt_ms = rtt_ms;
    c->next_bi = dialer ? 0 : 1;
    c->next_uni = dialer ? 2 : 3;
    int one = 1;
    setsockopt(fd, IPPROTO_TCP, TCP_NODELAY, &one, sizeof one);
    pthread_mutex_lock(&g_mu);
    c->stable_id = g_next_stable_id++;
    if (!ep->closed) {
        c->ep = ep;
        PUSH(ep->conns, ep->nconns, c);
    }
    pthread_mutex_unlock(&g_mu);
    c->has_reader = pthread_create(&c->reader, NULL, conn_reader, c) == 0;
    return c;
}

static StreamObj *stream_obj(Conn *c, uint64_t id);

/* Opens a stream from this side and tells the peer; NULL with err set on failure. */
static StreamObj *conn_open(Conn *c, int bi, char *err, size_t errlen) {
    pthread_mutex_lock(&g_mu);
    if (c->closed) {
        char *t = close_text(c);
        snprintf(err, errlen, "connection closed: %s", t);
        free(t);
        pthread_mutex_unlock(&g_mu);
        return NULL;
    }
    uint64_t *next = bi ? &c->next_bi : &c->next_uni;
    uint64_t id = *next;
    *next += 4;
    add_stream(c, id, bi);
    pthread_mutex_unlock(&g_mu);
    uint8_t kind = (uint8_t)bi;
    if (conn_send(c, F_OPEN, id, &kind, 1) < 0) {
        snprintf(err, errlen, "connection lost");
        return NULL;
    }
    return stream_obj(c, id);
}

/* ---- endpoints ---- */

static StrList endpoint_direct(Endpoint *ep) {
    StrList l = {0};
    strlist_add(&l, ep->bound);
    for (int i = 0; i < ep->external.n; i++) strlist_add(&l, ep->external.v[i]);
    return l;
}

static RustBuffer endpoint_addr_buf(Endpoint *ep) {
    Addr a = {ep->id, ep->relay, endpoint_direct(ep)};
    Writer w = {0};
    addr_write(&w, &a);
    strlist_free(&a.direct);
    return w_finish(&w);
}

static Remote *find_remote(Endpoint *ep, const char *id) {
    for (Remote *r = ep->remotes; r; r = r->next)
        if (strcmp(r->id, id) == 0) return r;
    return NULL;
}

static void remember_addr(Endpoint *ep, const char *id, const char *addr) {
    Remote *r = find_remote(ep, id);
    if (!r) {
        r = calloc(1, sizeof *r);
        snprintf(r->id, sizeof r->id, "%s", id);
        r->next = ep->remotes;
        ep->remotes = r;
    }
    for (int i = 0; i < r->addrs.n; i++)
        if (strcmp(r->addrs.v[i], addr) == 0) return;
    strlist_add(&r->addrs, addr);
}

static Conn *listener_handshake(Endpoint *ep, int fd) {
    uint8_t type, *p = NULL;
    uint64_t id;
    size_t n;
    set_timeout(fd, HANDSHAKE_TIMEOUT_S);
    if (read_frame(fd, &type, &id, &p, &n) < 0 || type != F_HELLO) {
        free(p);
        close(fd);
        return NULL;
    }
    Reader r = r_init(p, n);
    char *alpn = r_str(&r), *dialer_id = r_str(&r), msg[300] = "";
    int ok = !r.err;
    free(p);
    pthread_mutex_lock(&g_mu);
    if (ok) {
        ok = 0;
        for (int i = 0; i < ep->alpns.n; i++) ok |= strcmp(ep->alpns.v[i], alpn) == 0;
        if (!ok) snprintf(msg, sizeof msg, "ALPN '%s' is not accepted", alpn);
    }
    Writer w = {0};
    w_u8(&w, !ok);
    w_str(&w, ep->id);
    w_str(&w, msg);
    pthread_mutex_unlock(&g_mu);
    double t0 = now_ms();
    int sent = send_frame(fd, NULL, F_WELCOME, 0, w.data, w.len) == 0;
    free(w.data);
    p = NULL;
    if (!ok || !sent || read_frame(fd, &type, &id, &p, &n) < 0 || type != F_ACK) {
        free(p);
        free(alpn);
        free(dialer_id);
        close(fd);
        return NULL;
    }
    free(p);
    set_timeout(fd, 0);
    struct sockaddr_storage ss;
    socklen_t len = sizeof ss;
    char peer[64] = "";
    if (getpeername(fd, (struct sockaddr *)&ss, &len) == 0) format_sockaddr(&ss, peer, sizeof peer);
    Conn *c = conn_new(ep, fd, alpn, dialer_id, 0, (uint64_t)(now_ms() - t0 + 0.5), peer);
    pthread_mutex_lock(&g_mu);
    remember_addr(ep, dialer_id, peer);
    pthread_mutex_unlock(&g_mu);
    free(alpn);
    free(dialer_id);
    return c;
}

static void *endpoint_acceptor(void *arg) {
    Endpoint *ep = arg;
    for (;;) {
        int fd = accept(ep->lfd, NULL, NULL);
        if (fd < 0) {
            if (errno == EINTR || errno == ECONNABORTED) continue;
            break;
        }
        Conn *c = listener_handshake(ep, fd);
        if (!c) continue;
        pthread_mutex_lock(&g_mu);
        int queued = c->ep != NULL;
        if (queued) {
            PUSH(ep->incoming, ep->nincoming, c);
            pthread_cond_broadcast(&g_cond);
        }
        pthread_mutex_unlock(&g_mu);
        if (!queued) obj_release(c);
    }
    return NULL;
}

/* Dials the first reachable direct address of a and runs the dialer's handshake. */
static Conn *dial(Endpoint *ep, const Addr *a, const char *alpn, char *err, size_t errlen) {
    pthread_mutex_lock(&g_mu);
    int closed = ep->closed;
    for (int i = 0; i < a->direct.n; i++) remember_addr(ep, a->id, a->direct.v[i]);
    Writer hello = {0};
    w_str(&hello, alpn);
    w_str(&hello, ep->id);
    pthread_mutex_unlock(&g_mu);
    if (closed) {
        free(hello.data);
        snprintf(err, errlen, "endpoint is closed");
        return NULL;
    }
    int fd = -1;
    const char *used = NULL;
    for (int i = 0; i < a->direct.n && fd < 0; i++) {
        struct sockaddr_storage ss;
        socklen_t len;
        if (!parse_sockaddr(a->direct.v[i], &ss, &len)) continue;
        fd = socket(ss.ss_family, SOCK_STREAM | SOCK_CLOEXEC, 0);
        if (fd >= 0 && connect(fd, (struct sockaddr *)&ss, len) < 0) {
            close(fd);
            fd = -1;
        }
        used = a->direct.v[i];
    }
    if (fd < 0) {
        free(hello.data);
        snprintf(err, errlen, "could not connect to %s: nothing listens at its %d direct address(es)", a->id,
                 a->direct.n);
        return NULL;
    }
    set_timeout(fd, HANDSHAKE_TIMEOUT_S);
    double t0 = now_ms();
    uint8_t type, *p = NULL;
    uint64_t id;
    size_t n;
    int got = send_frame(fd, NULL, F_HELLO, 0, hello.data, hello.len) == 0 &&
              read_frame(fd, &type, &id, &p, &n) == 0 && type == F_WELCOME;
    uint64_t rtt = (uint64_t)(now_ms() - t0 + 0.5);
    free(hello.data);
    Reader r = r_init(p, got ? n : 0);
    uint8_t status = r_u8(&r);
    char *peer_id = r_str(&r), *msg = r_str(&r);
    free(p);
    if (!got || r.err) snprintf(err, errlen, "handshake with %s failed", a->id);
    else if (status) snprintf(err, errlen, "connection refused by %s: %s", a->id, msg);
    else if (strcmp(peer_id, a->id) != 0)
        snprintf(err, errlen, "reached endpoint %s instead of the expected %s", peer_id, a->id);
    int ok = got && !r.err && !status && strcmp(peer_id, a->id) == 0 && send_frame(fd, NULL, F_ACK, 0, "", 0) == 0;
    free(peer_id);
    free(msg);
    if (!ok) {
        close(fd);
        return NULL;
    }
    set_timeout(fd, 0);
    Conn *c = conn_new(ep, fd, alpn, a->id, 1, rtt, used);
    if (!c->ep) {
        obj_release(c);
        snprintf(err, errlen, "endpoint is closed");
        return NULL;
    }
    return c;
}

static void unpublish(Endpoint *ep) {
    for (Endpoint **e = &g_published; *e; e = &(*e)->next_published)
        if (*e == ep) {
            *e = ep->next_published;
            break;
        }
}

/* Closes the listener and every connection, once. */
static void endpoint_close(Endpoint *ep) {
    pthread_mutex_lock(&g_mu);
    if (ep->closed) {
        pthread_mutex_unlock(&g_mu);
        return;
    }
    ep->closed = 1;
    unpublish(ep);
    int nconns = ep->nconns, nincoming = ep->nincoming;
    Conn **conns = malloc(sizeof *conns * (size_t)(nconns + 1)), **incoming = ep->incoming;
    for (int i = 0; i < nconns; i++) conns[i] = obj_retain(ep->conns[i]);
    ep->incoming = NULL;
    ep->nincoming = 0;
    pthread_cond_broadcast(&g_cond);
    pthread_mutex_unlock(&g_mu);
    shutdown(ep->lfd, SHUT_RDWR);
    if (ep->has_acceptor) pthread_join(ep->acceptor, NULL);
    close(ep->lfd);
    for (int i = 0; i < nconns; i++) {
        conn_close(conns[i], 0, "endpoint shut down", 18);
        obj_release(conns[i]);
    }
    for (int i = 0; i < nincoming; i++) obj_release(incoming[i]);
    free(conns);
    free(incoming);
}

static void endpoint_destroy(Obj *o) {
    Endpoint *ep = (Endpoint *)o;
    endpoint_close(ep);
    pthread_mutex_lock(&g_mu);
    for (int i = 0; i < ep->nconns; i++) ep->conns[i]->ep = NULL;
    pthread_mutex_unlock(&g_mu);
    while (ep->remotes) {
        Remote *r = ep->remotes;
        ep->remotes = r->next;
        strlist_free(&r->addrs);
        free(r);
    }
    free(ep->conns);
    strlist_free(&ep->alpns);
    strlist_free(&ep->external);
    free(ep->relay);
    free(ep);
}

typedef struct {
    StrList alpns, external;
    uint8_t *secret;
    size_t secret_len;
    char *relay, *bind_addr;
    int lookup;
} Options;

static void options_free(Options *o) {
    strlist_free(&o->alpns);
    strlist_free(&o->external);
    free(o->secret);
    free(o->relay);
    free(o->bind_addr);
}

static Endpoint *endpoint_bind(Options *o, char *err, size_t errlen) {
    uint8_t pub[32];
    if (o->secret && o->secret_len != 32) {
        snprintf(err, errlen, "secret key must be 32 bytes, got %zu", o->secret_len);
        return NULL;
    }
    Endpoint *ep = calloc(1, sizeof *ep);
    obj_init(&ep->o, endpoint_destroy);
    ep->closed = 1; /* until the listener runs, so that destroy skips endpoint_close */
    if (o->secret) memcpy(ep->secret, o->secret, 32);
    else random_bytes(ep->secret, 32);
    ed25519_public(ep->secret, pub);
    hex_encode(pub, 32, ep->id);
    ep->alpns = strlist_copy(&o->alpns);
    ep->external = strlist_copy(&o->external);
    ep->relay = o->relay ? strdup(o->relay) : NULL;
    ep->lookup = o->lookup;
    struct sockaddr_storage ss;
    socklen_t len;
    const char *where = o->bind_addr ? o->bind_addr : "127.0.0.1:0";
    if (!parse_sockaddr(where, &ss, &len)) {
        snprintf(err, errlen, "invalid bind address '%s'", where);
        obj_release(ep);
        return NULL;
    }
    int one = 1;
    ep->lfd = socket(ss.ss_family, SOCK_STREAM | SOCK_CLOEXEC, 0);
    setsockopt(ep->lfd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
    if (ep->lfd < 0 || bind(ep->lfd, (struct sockaddr *)&ss, len) < 0 || listen(ep->lfd, 64) < 0) {
        snprintf(err, errlen, "could not bind %s: %s", where, strerror(errno));
        if (ep->lfd >= 0) close(ep->lfd);
        obj_release(ep);
        return NULL;
    }
    len = sizeof ss;
    getsockname(ep->lfd, (struct sockaddr *)&ss, &len);
    format_sockaddr(&ss, ep->bound, sizeof ep->bound);
    ep->closed = 0;
    ep->has_acceptor = pthread_create(&ep->acceptor, NULL, endpoint_acceptor, ep) == 0;
    if (ep->lookup) {
        pthread_mutex_lock(&g_mu);
        ep->next_published = g_published;
        g_published = ep;
        pthread_mutex_unlock(&g_mu);
    }
    return ep;
}

/* ---- streams ---- */

static void stream_obj_destroy(Obj *o) {
    obj_release(((StreamObj *)o)->c);
    free(o);
}

static StreamObj *stream_obj(Conn *c, uint64_t id) {
    StreamObj *s = calloc(1, sizeof *s);
    obj_init(&s->o, stream_obj_destroy);
    s->c = obj_retain(c);
    s->id = id;
    return s;
}

/* Why the stream can no longer be written, or NULL (g_mu held). */
static const char *send_blocked(Conn *c, Stream *s, char *buf, size_t n) {
    if (c->closed) {
        char *t = close_text(c);
        snprintf(buf, n, "connection closed: %s", t);
        free(t);
    } else if (!s) snprintf(buf, n, "unknown stream");
    else if (s->reset_local) snprintf(buf, n, "stream was reset");
    else if (s->stopped) snprintf(buf, n, "stream stopped by peer with code %llu", (unsigned long long)s->stop_code);
    else if (s->finished) snprintf(buf, n, "stream already finished");
    else return NULL;
    return buf;
}

/* Why the stream can no longer be read, or NULL (g_mu held). */
static const char *recv_blocked(Conn *c, Stream *s, char *buf, size_t n) {
    if (!s) snprintf(buf, n, "unknown stream");
    else if (s->reset) snprintf(buf, n, "stream reset by peer with code %llu", (unsigned long long)s->reset_code);
    else if (s->stopped_local) snprintf(buf, n, "stream was stopped");
    else if (c->closed) {
        char *t = close_text(c);
        snprintf(buf, n, "connection closed: %s", t);
        free(t);
    } else return NULL;
    return buf;
}

static uint8_t *take_bytes(Stream *s, size_t n) {
    uint8_t *out = malloc(n + 1);
    memcpy(out, s->rbuf, n);
    memmove(s->rbuf, s->rbuf + n, s->rlen - n);
    s->rlen -= n;
    return out;
}

/* ---- operations (futures) ---- */

typedef struct {
    Future f;
    Endpoint *ep;
    Conn *c;
    StreamObj *s; /* the references the method was called with */
    uint32_t n;
    int optional;
    uint8_t *data;
    size_t len;
    Addr addr;
    char *str, *alpn;
    Options opts;
} Op;

static void op_drop(Future *f) {
    Op *op = (Op *)f;
    obj_release(op->ep);
    obj_release(op->c);
    obj_release(op->s);
    free(op->data);
    addr_free(&op->addr);
    free(op->str);
    free(op->alpn);
    options_free(&op->opts);
}

static Op *op_new(void (*run)(Future *)) { return future_new(sizeof(Op), run, op_drop); }

/* Starts the operation, or, when its arguments were invalid, hands back a future failed with why. */
static int64_t op_start(Op *op, const char *why) {
    if (!why) return future_start(&op->f);
    future_fail(&op->f, "%s", why);
    return (int64_t)(intptr_t)&op->f;
}

static void run_bind(Future *f) {
    Op *op = (Op *)f;
    char err[300];
    Endpoint *ep = endpoint_bind(&op->opts, err, sizeof err);
    if (ep) future_ptr(f, ep);
    else future_fail(f, "%s", err);
}

EXPORT int64_t uniffi_iroh_kmp_fn_constructor_irohendpoint_bind(RustBuffer alpns, RustBuffer secret) {
    Op *op = op_new(run_bind);
    Reader r = r_init(alpns.data, (size_t)alpns.len);
    op->opts.alpns = r_strlist(&r);
    r = r_init(secret.data, (size_t)secret.len);
    if (r_u8(&r)) op->opts.secret = r_blob(&r, &op->opts.secret_len);
    op->opts.lookup = 1;
    rb_free(alpns);
    rb_free(secret);
    return future_start(&op->f);
}

/*
 * The listener is up before bind returns, so an endpoint is online at once: warmUpOnline has
 * nothing more to wait for, as wait_online has not.
 */
EXPORT int64_t uniffi_iroh_kmp_fn_constructor_irohendpoint_bind_with(RustBuffer options) {
    Op *op = op_new(run_bind);
    Options *o = &op->opts;
    Reader r = r_init(options.data, (size_t)options.len);
    o->alpns = r_strlist(&r);
    if (r_u8(&r)) o->secret = r_blob(&r, &o->secret_len);
    if (r_u8(&r) && r_u32(&r) == 3) {
        StrList urls = r_strlist(&r);
        if (urls.n) o->relay = strdup(urls.v[0]);
        strlist_free(&urls);
    }
    o->lookup = r_u8(&r);
    if (r_u8(&r)) o->bind_addr = r_str(&r);
    if (r_u8(&r)) o->external = r_strlist(&r);
    r_u8(&r); /* warmUpOnline */
    rb_free(options);
    return future_start(&op->f);
}

static void run_accept_conn(Future *f) {
    Op *op = (Op *)f;
    Endpoint *ep = op->ep;
    pthread_mutex_lock(&g_mu);
    if (!WAIT_FOR(f, ep->nincoming || ep->closed)) {
        pthread_mutex_unlock(&g_mu);
        return;
    }
    Conn *c = NULL;
    if (ep->nincoming) SHIFT(ep->incoming, ep->nincoming, c);
    pthread_mutex_unlock(&g_mu);
    Writer w = {0};
    w_u8(&w, c != NULL);
    if (c) w_u64(&w, (uint64_t)(uintptr_t)c);
    future_buf(f, w_finish(&w));
}

static void run_accept_next(Future *f) {
    Op *op = (Op *)f;
    Endpoint *ep = op->ep;
    pthread_mutex_lock(&g_mu);
    if (!WAIT_FOR(f, ep->nincoming || ep->closed)) {
        pthread_mutex_unlock(&g_mu);
        return;
    }
    if (!ep->nincoming) {
        pthread_mutex_unlock(&g_mu);
        uint8_t none = 0;
        RustBuffer b = rb_alloc(1);
        b.data[0] = none;
        future_buf(f, b);
        return;
    }
    SHIFT(ep->incoming, ep->nincoming, op->c); /* op_drop releases the queue's reference */
    Conn *c = op->c;
    if (!WAIT_FOR(f, c->n_in_bi || c->closed)) {
        pthread_mutex_unlock(&g_mu);
        return;
    }
    if (!c->n_in_bi) {
        pthread_mutex_unlock(&g_mu);
        future_fail(f, "connection from %s closed before it opened a stream", c->remote_id);
        return;
    }
    uint64_t id;
    SHIFT(c->in_bi, c->n_in_bi, id);
    pthread_mutex_unlock(&g_mu);
    Writer w = {0};
    w_u8(&w, 1);
    w_str(&w, c->remote_id);
    w_str(&w, c->alpn);
    w_u64(&w, (uint64_t)(uintptr_t)stream_obj(c, id));
    future_buf(f, w_finish(&w));
}

EXPORT int64_t uniffi_iroh_kmp_fn_method_irohendpoint_accept_conn(Endpoint *ep) {
    Op *op = op_new(run_accept_conn);
    op->ep = ep;
    return future_start(&op->f);
}

EXPORT int64_t uniffi_iroh_kmp_fn_method_irohendpoint_accept_next(Endpoint *ep) {
    Op *op = op_new(run_accept_next);
    op->ep = ep;
    return future_start(&op->f);
}

/* Dials op->addr; with op->n set, opens the first bi stream and returns it instead. */
static void run_connect(Future *f) {
    Op *op = (Op *)f;
    char err[400];
    Conn *c = dial(op->ep, &op->addr, op->alpn, err, sizeof err);
    if (!c) {
        future_fail(f, "%s", err);
        return;
    }
    if (!op->n) {
        future_ptr(f, c);
        return;
    }
    StreamObj *s = conn_open(c, 1, err, sizeof err);
    obj_release(c);
    if (s) future_ptr(f, s);
    else future_fail(f, "%s", err);
}

/* Starts a connect whose address comes from a ticket argument. */
static int64_t connect_ticket(Endpoint *ep, RustBuffer ticket, RustBuffer alpn, int stream) {
    Op *op = op_new(run_connect);
    op->ep = ep;
    op->n = (uint32_t)stream;
    op->alpn = rb_take_str(alpn);
    char *t = rb_take_str(ticket), err[256];
    int ok = ticket_decode(t, &op->addr, err, sizeof err);
    free(t);
    return op_start(op, ok ? NULL : err);
}

EXPORT int64_t uniffi_iroh_kmp_fn_method_irohendpoint_connect(Endpoint *ep, RustBuffer ticket, RustBuffer alpn) {
    return connect_ticket(ep, ticket, alpn, 1);
}

EXPORT int64_t uniffi_iroh_kmp_fn_method_irohendpoint_connect_conn(Endpoint *ep, RustBuffer ticket, RustBuffer alpn) {
    return connect_ticket(ep, ticket, alpn, 0);
}

EXPORT int64_t uniffi_iroh_kmp_fn_method_irohendpoint_connect_addr(Endpoint *ep, RustBuffer addr, RustBuffer alpn) {
    Op *op = op_new(run_connect);
    op->ep = ep;
    op->alpn = rb_take_str(alpn);
    Reader r = r_init(addr.data, (size_t)addr.len);
    int ok = addr_read(&r, &op->addr);
    rb_free(addr);
    return op_start(op, ok ? NULL : "invalid endpoint address");
}

/* Looks the id up among published endpoints, then among the addresses this endpoint knows. */
static void run_connect_by_id(Future *f) {
    Op *op = (Op *)f;
    pthread_mutex_lock(&g_mu);
    Endpoint *e = g_published;
    while (e && strcmp(e->id, op->str) != 0) e = e->next_published;
    Remote *known = find_remote(op->ep, op->str);
    if (e) op->addr.direct = endpoint_direct(e);
    else if (known) op->addr.direct = strlist_copy(&known->addrs);
    pthread_mutex_unlock(&g_mu);
    if (!op->addr.direct.n) {
        future_fail(f, "no address known for endpoint %s", op->str);
        return;
    }
    op->addr.id = strdup(op->str);
    run_connect(f);
}

EXPORT int64_t uniffi_iroh_kmp_fn_method_irohendpoint_connect_by_id(Endpoint *ep, RustBuffer id, RustBuffer alpn) {
    Op *op = op_new(run_connect_by_id);
    op->ep = ep;
    op->str = rb_take_str(id);
    op->alpn = rb_take_str(alpn);
    return future_start(&op->f);
}

static void run_addr_updated(Future *f) {
    Op *op = (Op *)f;
    Endpoint *ep = op->ep;
    pthread_mutex_lock(&g_mu);
    uint64_t gen = ep->addr_gen;
    if (WAIT_FOR(f, ep->addr_gen != gen || ep->closed)) {
        RustBuffer b = endpoint_addr_buf(ep);
        pthread_mutex_unlock(&g_mu);
        future_buf(f, b);
        return;
    }
    pthread_mutex_unlock(&g_mu);
}

EXPORT int64_t uniffi_iroh_kmp_fn_method_irohendpoint_addr_updated(Endpoint *ep) {
    Op *op = op_new(run_addr_updated);
    op->ep = ep;
    return future_start(&op->f);
}

static void run_network_change(Future *f) {
    Endpoint *ep = ((Op *)f)->ep;
    struct sockaddr_storage ss;
    socklen_t len = sizeof ss;
    pthread_mutex_lock(&g_mu);
    if (!ep->closed && getsockname(ep->lfd, (struct sockaddr *)&ss, &len) == 0)
        format_sockaddr(&ss, ep->bound, sizeof ep->bound);
    ep->addr_gen++;
    pthread_cond_broadcast(&g_cond);
    pthread_mutex_unlock(&g_mu);
    future_done(f);
}

EXPORT int64_t uniffi_iroh_kmp_fn_method_irohendpoint_network_change(Endpoint *ep) {
    Op *op = op_new(run_network_change);
    op->ep = ep;
    return future_start(&op->f);
}

static void run_my_ticket(Future *f) {
    Endpoint *ep = ((Op *)f)->ep;
    char err[256];
    pthread_mutex_lock(&g_mu);
    Addr a = {ep->id, ep->relay, endpoint_direct(ep)};
    char *t = ticket_encode(&a, err, sizeof err);
    strlist_free(&a.direct);
    pthread_mutex_unlock(&g_mu);
    future_buf(f, rb_from_str(t));
    free(t);
}

EXPORT int64_t uniffi_iroh_kmp_fn_method_irohendpoint_my_ticket(Endpoint *ep) {
    Op *op = op_new(run_my_ticket);
    op->ep = ep;
    return future_start(&op->f);
}

/* Each address is "active" while a connection to the peer runs over it, "known" otherwise. */
static void run_remote_info(Future *f) {
    Op *op = (Op *)f;
    Endpoint *ep = op->ep;
    Writer w = {0};
    pthread_mutex_lock(&g_mu);
    Remote *r = find_remote(ep, op->str);
    w_u8(&w, r != NULL);
    if (r) {
        w_str(&w, r->id);
        w_u32(&w, (uint32_t)r->addrs.n);
        for (int i = 0; i < r->addrs.n; i++) {
            int active = 0;
            for (int k = 0; k < ep->nconns; k++) {
                Conn *c = ep->conns[k];
                active |= !c->closed && strcmp(c->remote_id, r->id) == 0 && strcmp(c->peer, r->addrs.v[i]) == 0;
            }
            w_str(&w, r->addrs.v[i]);
            w_u32(&w, 1); /* PathKind.IP */
            w_str(&w, active ? "active" : "known");
        }
    }
    pthread_mutex_unlock(&g_mu);
    future_buf(f, w_finish(&w));
}

EXPORT int64_t uniffi_iroh_kmp_fn_method_irohendpoint_remote_info(Endpoint *ep, RustBuffer id) {
    Op *op = op_new(run_remote_info);
    op->ep = ep;
    op->str = rb_take_str(id);
    return future_start(&op->f);
}

static void run_shutdown(Future *f) {
    endpoint_close(((Op *)f)->ep);
    future_done(f);
}

EXPORT int64_t uniffi_iroh_kmp_fn_method_irohendpoint_shutdown(Endpoint *ep) {
    Op *op = op_new(run_shutdown);
    op->ep = ep;
    return future_start(&op->f);
}

static void run_done(Future *f) { future_done(f); }

EXPORT int64_t uniffi_iroh_kmp_fn_method_irohendpoint_wait_online(Endpoint *ep) {
    Op *op = op_new(run_done);
    op->ep = ep;
    return future_start(&op->f);
}

/* Synchronous endpoint methods: each consumes the reference it is handed. */

EXPORT RustBuffer uniffi_iroh_kmp_fn_method_irohendpoint_addr(Endpoint *ep, RustCallStatus *st) {
    (void)st;
    pthread_mutex_lock(&g_mu);
    RustBuffer b = endpoint_addr_buf(ep);
    pthread_mutex_unlock(&g_mu);
    return released(ep, b);
}

EXPORT RustBuffer uniffi_iroh_kmp_fn_method_irohendpoint_bound_sockets(Endpoint *ep, RustCallStatus *st) {
    (void)st;
    StrList l = {0};
    pthread_mutex_lock(&g_mu);
    strlist_add(&l, ep->bound);
    pthread_mutex_unlock(&g_mu);
    RustBuffer b = strlist_buf(&l);
    strlist_free(&l);
    return released(ep, b);
}

EXPORT RustBuffer uniffi_iroh_kmp_fn_method_irohendpoint_direct_addresses(Endpoint *ep, RustCallStatus *st) {
    (void)st;
    pthread_mutex_lock(&g_mu);
    StrList l = endpoint_direct(ep);
    pthread_mutex_unlock(&g_mu);
    RustBuffer b = strlist_buf(&l);
    strlist_free(&l);
    return released(ep, b);
}

EXPORT RustBuffer uniffi_iroh_kmp_fn_method_irohendpoint_home_relay(Endpoint *ep, RustCallStatus *st) {
    (void)st;
    Writer w = {0};
    w_opt_str(&w, ep->relay);
    return released(ep, w_finish(&w));
}

EXPORT RustBuffer uniffi_iroh_kmp_fn_method_irohendpoint_id(Endpoint *ep, RustCallStatus *st) {
    (void)st;
    return released(ep, rb_from_str(ep->id));
}

EXPORT int8_t uniffi_iroh_kmp_fn_method_irohendpoint_is_closed(Endpoint *ep, RustCallStatus *st) {
    (void)st;
    pthread_mutex_lock(&g_mu);
    int8_t closed = (int8_t)ep->closed;
    pthread_mutex_unlock(&g_mu);
    obj_release(ep);
    return closed;
}

EXPORT RustBuffer uniffi_iroh_kmp_fn_method_irohendpoint_secret_key_bytes(Endpoint *ep, RustCallStatus *st) {
    (void)st;
    return released(ep, rb_from_blob(ep->secret, 32));
}

EXPORT void uniffi_iroh_kmp_fn_method_irohendpoint_set_alpns(Endpoint *ep, RustBuffer alpns, RustCallStatus *st) {
    (void)st;
    Reader r = r_init(alpns.data, (size_t)alpns.len);
    StrList l = r_strlist(&r);
    rb_free(alpns);
    pthread_mutex_lock(&g_mu);
    strlist_free(&ep->alpns);
    ep->alpns = l;
    pthread_mutex_unlock(&g_mu);
    obj_release(ep);
}

EXPORT RustBuffer uniffi_iroh_kmp_fn_method_irohendpoint_sign(Endpoint *ep, RustBuffer data, RustCallStatus *st) {
    size_t n;
    int ok;
    uint8_t *d = rb_take_bytes(data, &n, &ok), sig[64];
    ok = ed25519_sign_raw(ep->secret, d, n, sig);
    free(d);
    obj_release(ep);
    if (!ok) {
        st->code = 2;
        st->error_buf = rb_from_str("signing failed");
        return rb_alloc(0);
    }
    return rb_from_blob(sig, 64);
}

/* Clone and free, the same for every object class: one reference more, one reference less. */
#define OBJ_REFS(name, type)                                                                    \
    EXPORT type *uniffi_iroh_kmp_fn_clone_##name(type *o, RustCallStatus *st) {                 \
        (void)st;                                                                               \
        return obj_retain(o);                                                                   \
    }                                                                                           \
    EXPORT void uniffi_iroh_kmp_fn_free_##name(type *o, RustCallStatus *st) {                   \
        (void)st;                                                                               \
        obj_release(o);                                                                         \
    }
OBJ_REFS(irohendpoint, Endpoint)

/* ---- connection methods ---- */

static void run_accept_stream(Future *f) {
    Op *op = (Op *)f;
    Conn *c = op->c;
    int bi = (int)op->n;
    pthread_mutex_lock(&g_mu);
    if (!WAIT_FOR(f, (bi ? c->n_in_bi : c->n_in_uni) || c->closed)) {
        pthread_mutex_unlock(&g_mu);
        return;
    }
    uint64_t id = 0;
    int got = bi ? c->n_in_bi : c->n_in_uni;
    if (got && bi) SHIFT(c->in_bi, c->n_in_bi, id);
    else if (got) SHIFT(c->in_uni, c->n_in_uni, id);
    char *t = got ? NULL : close_text(c);
    pthread_mutex_unlock(&g_mu);
    if (got) future_ptr(f, stream_obj(c, id));
    else future_fail(f, "connection closed: %s", t);
    free(t);
}

static void run_open_stream(Future *f) {
    Op *op = (Op *)f;
    char err[300];
    StreamObj *s = conn_open(op->c, (int)op->n, err, sizeof err);
    if (s) future_ptr(f, s);
    else future_fail(f, "%s", err);
}

static int64_t conn_op(Conn *c, void (*run)(Future *), uint32_t n) {
    Op *op = op_new(run);
    op->c = c;
    op->n = n;
    return future_start(&op->f);
}

EXPORT int64_t uniffi_iroh_kmp_fn_method_irohconnection_accept_bi(Conn *c) { return conn_op(c, run_accept_stream, 1); }
EXPORT int64_t uniffi_iroh_kmp_fn_method_irohconnection_accept_uni(Conn *c) { return conn_op(c, run_accept_stream, 0); }
EXPORT int64_t uniffi_iroh_kmp_fn_method_irohconnection_open_bi(Conn *c) { return conn_op(c, run_open_stream, 1); }
EXPORT int64_t uniffi_iroh_kmp_fn_method_irohconnection_open_uni(Conn *c) { return conn_op(c, run_open_stream, 0); }

static void run_closed(Future *f) {
    Conn *c = ((Op *)f)->c;
    pthread_mutex_lock(&g_mu);
    if (!WAIT_FOR(f, c->closed)) {
        pthread_mutex_unlock(&g_mu);
        return;
    }
    char *t = close_text(c);
    pthread_mutex_unlock(&g_mu);
    future_buf(f, rb_from_str(t));
    free(t);
}

EXPORT int64_t uniffi_iroh_kmp_fn_method_irohconnection_closed(Conn *c) { return conn_op(c, run_closed, 0); }

static void run_read_datagram(Future *f) {
    Conn *c = ((Op *)f)->c;
    pthread_mutex_lock(&g_mu);
    if (!WAIT_FOR(f, c->ndgrams || c->closed)) {
        pthread_mutex_unlock(&g_mu);
        return;
    }
    Datagram d = {0};
    char *t = NULL;
    if (c->ndgrams) SHIFT(c->dgrams, c->ndgrams, d);
    else t = close_text(c);
    pthread_mutex_unlock(&g_mu);
    if (t) future_fail(f, "connection closed: %s", t);
    else future_buf(f, rb_from_blob(d.p, d.n));
    free(t);
    free(d.p);
}

EXPORT int64_t uniffi_iroh_kmp_fn_method_irohconnection_read_datagram(Conn *c) {
    return conn_op(c, run_read_datagram, 0);
}

/* Sends one datagram, or says why it can't be sent. */
static int datagram_send(Conn *c, const uint8_t *p, size_t n, char *err, size_t errlen) {
    if (n > MAX_DATAGRAM) {
        snprintf(err, errlen, "datagram of %zu bytes is larger than the maximum of %d", n, MAX_DATAGRAM);
        return 0;
    }
    pthread_mutex_lock(&g_mu);
    const char *why = c->closed ? send_blocked(c, NULL, err, errlen) : NULL;
    pthread_mutex_unlock(&g_mu);
    if (!why && conn_send(c, F_DATAGRAM, 0, p, n) < 0) why = strcpy(err, "connection lost");
    return why == NULL;
}

static void run_send_datagram(Future *f) {
    Op *op = (Op *)f;
    char err[300];
    if (datagram_send(op->c, op->data, op->len, err, sizeof err)) future_done(f);
    else future_fail(f, "%s", err);
}

EXPORT int64_t uniffi_iroh_kmp_fn_method_irohconnection_send_datagram(Conn *c, RustBuffer data) {
    Op *op = op_new(run_send_datagram);
    op->c = c;
    int ok;
    op->data = rb_take_bytes(data, &op->len, &ok);
    return future_start(&op->f);
}

EXPORT void uniffi_iroh_kmp_fn_method_irohconnection_try_send_datagram(Conn *c, RustBuffer data, RustCallStatus *st) {
    size_t n;
    int ok;
    uint8_t *p = rb_take_bytes(data, &n, &ok);
    char err[300];
    if (!datagram_send(c, p, n, err, sizeof err)) set_error(st, "%s", err);
    free(p);
    obj_release(c);
}

EXPORT void uniffi_iroh_kmp_fn_method_irohconnection_shutdown(Conn *c, int64_t code, RustBuffer reason,
                                                              RustCallStatus *st) {
    (void)st;
    size_t n;
    int ok;
    uint8_t *p = rb_take_bytes(reason, &n, &ok);
    conn_close(c, (uint64_t)code, p, n);
    free(p);
    obj_release(c);
}

EXPORT RustBuffer uniffi_iroh_kmp_fn_method_irohconnection_alpn(Conn *c, RustCallStatus *st) {
    (void)st;
    return released(c, rb_from_str(c->alpn));
}

EXPORT RustBuffer uniffi_iroh_kmp_fn_method_irohconnection_close_reason(Conn *c, RustCallStatus *st) {
    (void)st;
    pthread_mutex_lock(&g_mu);
    char *t = c->closed ? close_text(c) : NULL;
    pthread_mutex_unlock(&g_mu);
    Writer w = {0};
    w_opt_str(&w, t);
    free(t);
    return released(c, w_finish(&w));
}

EXPORT RustBuffer uniffi_iroh_kmp_fn_method_irohconnection_conn_type(Conn *c, RustCallStatus *st) {
    (void)st;
    return released(c, rb_from_str("direct"));
}

EXPORT RustBuffer uniffi_iroh_kmp_fn_method_irohconnection_max_datagram_size(Conn *c, RustCallStatus *st) {
    (void)st;
    return released(c, opt_u64(MAX_DATAGRAM));
}

EXPORT RustBuffer uniffi_iroh_kmp_fn_method_irohconnection_paths(Conn *c, RustCallStatus *st) {
    (void)st;
    Writer w = {0};
    w_u32(&w, 1);
    w_str(&w, c->peer);
    w_u32(&w, 1); /* PathKind.IP */
    w_u8(&w, 1);  /* selected */
    w_u8(&w, 1);
    w_u64(&w, c->rtt_ms);
    return released(c, w_finish(&w));
}

EXPORT RustBuffer uniffi_iroh_kmp_fn_method_irohconnection_remote_id(Conn *c, RustCallStatus *st) {
    (void)st;
    return released(c, rb_from_str(c->remote_id));
}

EXPORT RustBuffer uniffi_iroh_kmp_fn_method_irohconnection_rtt_ms(Conn *c, RustCallStatus *st) {
    (void)st;
    return released(c, opt_u64(c->rtt_ms));
}

EXPORT int64_t uniffi_iroh_kmp_fn_method_irohconnection_stable_id(Conn *c, RustCallStatus *st) {
    (void)st;
    int64_t id = (int64_t)c->stable_id;
    obj_release(c);
    return id;
}

OBJ_REFS(irohconnection, Conn)

/* ---- stream methods, shared by IrohStream, IrohSendStream and IrohRecvStream ---- */

static void run_send_bytes(Future *f) {
    Op *op = (Op *)f;
    Conn *c = op->s->c;
    char err[300];
    size_t off = 0;
    do {
        pthread_mutex_lock(&g_mu);
        const char *why = send_blocked(c, find_stream(c, op->s->id), err, sizeof err);
        pthread_mutex_unlock(&g_mu);
        size_t n = op->len - off < CHUNK ? op->len - off : CHUNK;
        if (!why && conn_send(c, F_DATA, op->s->id, op->data + off, n) < 0) why = "connection lost";
        if (why) {
            future_fail(f, "%s", why);
            return;
        }
        off += n;
    } while (off < op->len);
    future_done(f);
}

static int64_t stream_send_bytes(StreamObj *s, RustBuffer data) {
    Op *op = op_new(run_send_bytes);
    op->s = s;
    int ok;
    op->data = rb_take_bytes(data, &op->len, &ok);
    return future_start(&op->f);
}

static void run_finish(Future *f) {
    StreamObj *s = ((Op *)f)->s;
    char err[300];
    pthread_mutex_lock(&g_mu);
    Stream *st = find_stream(s->c, s->id);
    const char *why = send_blocked(s->c, st, err, sizeof err);
    if (!why) st->finished = 1;
    pthread_cond_broadcast(&g_cond);
    pthread_mutex_unlock(&g_mu);
    if (!why && conn_send(s->c, F_FIN, s->id, "", 0) < 0) why = "connection lost";
    if (why) future_fail(f, "%s", why);
    else future_done(f);
}

/* Some(code) once the peer stops the stream, None once it is finished or reset here. */
static void run_stopped(Future *f) {
    StreamObj *s = ((Op *)f)->s;
    Conn *c = s->c;
    pthread_mutex_lock(&g_mu);
    Stream *st = find_stream(c, s->id);
    if (!WAIT_FOR(f, !st || st->stopped || st->finished || st->reset_local || c->closed)) {
        pthread_mutex_unlock(&g_mu);
        return;
    }
    Writer w = {0};
    char err[300];
    const char *why = NULL;
    if (st && st->stopped) {
        w_u8(&w, 1);
        w_u64(&w, st->stop_code);
    } else if (st && (st->finished || st->reset_local)) w_u8(&w, 0);
    else why = send_blocked(c, st, err, sizeof err);
    pthread_mutex_unlock(&g_mu);
    if (why) {
        free(w.data);
        future_fail(f, "%s", why);
    } else future_buf(f, w_finish(&w));
}

/* op->optional says whether the result is an Optional<ByteArray> or a plain one. */
static void finish_read(Future *f, uint8_t *p, size_t n) {
    Writer w = {0};
    if (((Op *)f)->optional) w_u8(&w, 1);
    w_blob(&w, p, n);
    free(p);
    future_buf(f, w_finish(&w));
}

static void run_read_exact(Future *f) {
    Op *op = (Op *)f;
    Conn *c = op->s->c;
    char err[300];
    pthread_mutex_lock(&g_mu);
    Stream *st = find_stream(c, op->s->id);
    if (!WAIT_FOR(f, !st || st->rlen >= op->n || st->fin || recv_blocked(c, st, err, sizeof err))) {
        pthread_mutex_unlock(&g_mu);
        return;
    }
    const char *why = recv_blocked(c, st, err, sizeof err);
    if (!why && st->rlen < op->n)
        why = (snprintf(err, sizeof err, "stream finished after %zu of %u bytes", st->rlen, op->n), err);
    uint8_t *p = why ? NULL : take_bytes(st, op->n);
    pthread_mutex_unlock(&g_mu);
    if (why) future_fail(f, "%s", why);
    else finish_read(f, p, op->n);
}

static void run_read_to_end(Future *f) {
    Op *op = (Op *)f;
    Conn *c = op->s->c;
    char err[300];
    pthread_mutex_lock(&g_mu);
    Stream *st = find_stream(c, op->s->id);
    if (!WAIT_FOR(f, !st || st->fin || st->rlen > op->n || recv_blocked(c, st, err, sizeof err))) {
        pthread_mutex_unlock(&g_mu);
        return;
    }
    const char *why = recv_blocked(c, st, err, sizeof err);
    if (!why && st->rlen > op->n) why = (snprintf(err, sizeof err, "stream is longer than %u bytes", op->n), err);
    size_t n = why ? 0 : st->rlen;
    uint8_t *p = why ? NULL : take_bytes(st, n);
    pthread_mutex_unlock(&g_mu);
    if (why) future_fail(f, "%s", why);
    else finish_read(f, p, n);
}

/* Up to n bytes as soon as there are any, None at the end of the stream. */
static void run_recv(Future *f) {
    Op *op = (Op *)f;
    Conn *c = op->s->c;
    char err[300];
    pthread_mutex_lock(&g_mu);
    Stream *st = find_stream(c, op->s->id);
    if (!WAIT_FOR(f, !st || st->rlen || st->fin || recv_blocked(c, st, err, sizeof err))) {
        pthread_mutex_unlock(&g_mu);
        return;
    }
    const char *why = recv_blocked(c, st, err, sizeof err);
    size_t n = why ? 0 : (st->rlen < op->n ? st->rlen : op->n);
    uint8_t *p = why || !st->rlen ? NULL : take_bytes(st, n);
    pthread_mutex_unlock(&g_mu);
    if (why) future_fail(f, "%s", why);
    else if (p) finish_read(f, p, n);
    else {
        RustBuffer none = rb_alloc(1);
        none.data[0] = 0;
        future_buf(f, none);
    }
}

static int64_t stream_op(StreamObj *s, void (*run)(Future *), uint32_t n, int optional) {
    Op *op = op_new(run);
    op->s = s;
    op->n = n;
    op->optional = optional;
    return future_start(&op->f);
}

/* Resets the send side (F_RESET) or stops the receive side (F_STOP) with a code. */
static void stream_signal(StreamObj *s, uint8_t type, uint64_t code, RustCallStatus *st) {
    char err[300];
    pthread_mutex_lock(&g_mu);
    Stream *state = find_stream(s->c, s->id);
    const char *why = s->c->closed || !state ? send_blocked(s->c, state, err, sizeof err) : NULL;
    if (!why && type == F_RESET) state->reset_local = 1;
    if (!why && type == F_STOP) {
        state->stopped_local = 1;
        state->rlen = 0;
    }
    pthread_cond_broadcast(&g_cond);
    pthread_mutex_unlock(&g_mu);
    if (!why && conn_send_code(s->c, type, s->id, code) < 0) why = "connection lost";
    if (why) set_error(st, "%s", why);
    obj_release(s);
}

static int32_t stream_priority(StreamObj *s, int set, int32_t value) {
    pthread_mutex_lock(&g_mu);
    Stream *st = find_stream(s->c, s->id);
    if (st && set) st->priority = value;
    int32_t p = st ? st->priority : 0;
    pthread_mutex_unlock(&g_mu);
    obj_release(s);
    return p;
}

static int64_t stream_id(StreamObj *s) {
    int64_t id = (int64_t)s->id;
    obj_release(s);
    return id;
}

/* IrohStream */
EXPORT int64_t uniffi_iroh_kmp_fn_method_irohstream_send_bytes(StreamObj *s, RustBuffer data) {
    return stream_send_bytes(s, data);
}
EXPORT int64_t uniffi_iroh_kmp_fn_method_irohstream_finish(StreamObj *s) { return stream_op(s, run_finish, 0, 0); }
EXPORT int64_t uniffi_iroh_kmp_fn_method_irohstream_read_exact(StreamObj *s, uint32_t n) {
    return stream_op(s, run_read_exact, n, 0);
}
EXPORT int64_t uniffi_iroh_kmp_fn_method_irohstream_read_to_end(StreamObj *s, uint32_t max) {
    return stream_op(s, run_read_to_end, max, 0);
}
EXPORT int64_t uniffi_iroh_kmp_fn_method_irohstream_recv(StreamObj *s, uint32_t max) {
    return stream_op(s, run_recv, max, 1);
}
EXPORT void uniffi_iroh_kmp_fn_method_irohstream_reset(StreamObj *s, int64_t code, RustCallStatus *st) {
    stream_signal(s, F_RESET, (uint64_t)code, st);
}
EXPORT void uniffi_iroh_kmp_fn_method_irohstream_stop(StreamObj *s, int64_t code, RustCallStatus *st) {
    stream_signal(s, F_STOP, (uint64_t)code, st);
}
EXPORT int32_t uniffi_iroh_kmp_fn_method_irohstream_priority(StreamObj *s, RustCallStatus *st) {
    (void)st;
    return stream_priority(s, 0, 0);
}
EXPORT void uniffi_iroh_kmp_fn_method_irohstream_set_priority(StreamObj *s, int32_t p, RustCallStatus *st) {
    (void)st;
    stream_priority(s, 1, p);
}
EXPORT int64_t uniffi_iroh_kmp_fn_method_irohstream_send_id(StreamObj *s, RustCallStatus *st) {
    (void)st;
    return stream_id(s);
}
EXPORT int64_t uniffi_iroh_kmp_fn_method_irohstream_recv_id(StreamObj *s, RustCallStatus *st) {
    (void)st;
    return stream_id(s);
}
EXPORT RustBuffer uniffi_iroh_kmp_fn_method_irohstream_rtt_ms(StreamObj *s, RustCallStatus *st) {
    (void)st;
    return released(s, opt_u64(s->c->rtt_ms));
}

/* IrohSendStream */
EXPORT int64_t uniffi_iroh_kmp_fn_method_irohsendstream_send_bytes(StreamObj *s, RustBuffer data) {
    return stream_send_bytes(s, data);
}
EXPORT int64_t uniffi_iroh_kmp_fn_method_irohsendstream_finish(StreamObj *s) {
    return stream_op(s, run_finish, 0, 0);
}
EXPORT int64_t uniffi_iroh_kmp_fn_method_irohsendstream_stopped(StreamObj *s) {
    return stream_op(s, run_stopped, 0, 0);
}
EXPORT void uniffi_iroh_kmp_fn_method_irohsendstream_reset(StreamObj *s, int64_t code, RustCallStatus *st) {
    stream_signal(s, F_RESET, (uint64_t)code, st);
}
EXPORT int32_t uniffi_iroh_kmp_fn_method_irohsendstream_priority(StreamObj *s, RustCallStatus *st) {
    (void)st;
    return stream_priority(s, 0, 0);
}
EXPORT void uniffi_iroh_kmp_fn_method_irohsendstream_set_priority(StreamObj *s, int32_t p, RustCallStatus *st) {
    (void)st;
    stream_priority(s, 1, p);
}
EXPORT int64_t uniffi_iroh_kmp_fn_method_irohsendstream_id(StreamObj *s, RustCallStatus *st) {
    (void)st;
    return stream_id(s);
}

/* IrohRecvStream: its reads all return Optional<ByteArray>. */
EXPORT int64_t uniffi_iroh_kmp_fn_method_irohrecvstream_read_exact(StreamObj *s, uint32_t n) {
    return stream_op(s, run_read_exact, n, 1);
}
EXPORT int64_t uniffi_iroh_kmp_fn_method_irohrecvstream_read_to_end(StreamObj *s, uint32_t max) {
    return stream_op(s, run_read_to_end, max, 1);
}
EXPORT int64_t uniffi_iroh_kmp_fn_method_irohrecvstream_recv(StreamObj *s, uint32_t max) {
    return stream_op(s, run_recv, max, 1);
}
EXPORT void uniffi_iroh_kmp_fn_method_irohrecvstream_stop(StreamObj *s, int64_t code, RustCallStatus *st) {
    stream_signal(s, F_STOP, (uint64_t)code, st);
}
EXPORT int64_t uniffi_iroh_kmp_fn_method_irohrecvstream_id(StreamObj *s, RustCallStatus *st) {
    (void)st;
    return stream_id(s);
}

OBJ_REFS(irohstream, StreamObj)
OBJ_REFS(irohsendstream, StreamObj)
OBJ_REFS(irohrecvstream, StreamObj)
