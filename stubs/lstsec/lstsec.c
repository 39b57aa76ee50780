/*
 * Stand-in for lstsec, the native DRM proxy that LstDrmv2Module loads: a plain HTTP relay on
 * 127.0.0.1 that holds no keys. The path of each request, after its first '/', is the content URL;
 * it is handed to the module's fetchData with a requestId and messageId, and what
 * handleFetchResponse hands back for that request is written to the client as it comes. The
 * token, licence request and licence calls refuse, as nothing here can sign or decrypt.
 */
#include <jni.h>
#include <errno.h>
#include <netinet/in.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/socket.h>
#include <unistd.h>

#define MAX_REQUESTS 64
#define MAX_HEAD 16384

#define BUFFER_NOT_FULL 1
#define BUFFER_ERROR 2

/* A request whose reply is still being written; a slot is free when in_use is 0. */
struct request {
    int in_use;
    int requestId;
    int messageId;
    int fd;
    int broken;
};

static JavaVM *jvm;
static jclass moduleClass;
static int listenFd = -1;
static int port;
static pthread_t acceptThread;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static struct request requests[MAX_REQUESTS];
static int lastId;

/* A growing text buffer. */
struct text {
    char *s;
    size_t len, cap;
};

static void text_add(struct text *t, const char *s, size_t n) {
    if (t->len + n + 1 > t->cap) {
        t->cap = (t->len + n + 1) * 2;
        t->s = realloc(t->s, t->cap);
    }
    memcpy(t->s + t->len, s, n);
    t->len += n;
    t->s[t->len] = '\0';
}

/* Adds s as the body of a JSON string. */
static void text_add_json(struct text *t, const char *s, size_t n) {
    for (size_t i = 0; i < n; i++) {
        unsigned char c = (unsigned char) s[i];
        char esc[8];
        if (c == '"' || c == '\\') {
            esc[0] = '\\';
            esc[1] = (char) c;
            text_add(t, esc, 2);
        } else if (c < 0x20) {
            snprintf(esc, sizeof esc, "\\u%04x", c);
            text_add(t, esc, 6);
        } else {
            text_add(t, (const char *) &c, 1);
        }
    }
}

static int send_all(int fd, const char *data, size_t n) {
    while (n > 0) {
        ssize_t sent = send(fd, data, n, MSG_NOSIGNAL);
        if (sent <= 0) {
            if (sent < 0 && errno == EINTR) {
                continue;
            }
            return -1;
        }
        data += sent;
        n -= (size_t) sent;
    }
    return 0;
}

static struct request *find_request(int requestId, int messageId) {
    for (int i = 0; i < MAX_REQUESTS; i++) {
        if (requests[i].in_use && requests[i].requestId == requestId && requests[i].messageId == messageId) {
            return &requests[i];
        }
    }
    return NULL;
}

/* Reads one request head from the client, registers it and hands it to fetchData. */
static void *serve_client(void *arg) {
    int fd = (int) (intptr_t) arg;
    char head[MAX_HEAD + 1];
    size_t len = 0;
    while (len < MAX_HEAD) {
        ssize_t got = recv(fd, head + len, MAX_HEAD - len, 0);
        if (got <= 0) {
            close(fd);
            return NULL;
        }
        len += (size_t) got;
        head[len] = '\0';
        if (strstr(head, "\r\n\r\n") != NULL) {
            break;
        }
    }
    head[len] = '\0';

    char *line_end = strstr(head, "\r\n");
    char *method_end = strchr(head, ' ');
    if (line_end == NULL || method_end == NULL || method_end > line_end) {
        close(fd);
        return NULL;
    }
    char *target = method_end + 1;
    char *target_end = memchr(target, ' ', (size_t) (line_end - target));
    if (target_end == NULL) {
        target_end = line_end;
    }
    if (*target == '/') {
        target++;
    }

    struct request *slot = NULL;
    pthread_mutex_lock(&lock);
    for (int i = 0; i < MAX_REQUESTS && slot == NULL; i++) {
        if (!requests[i].in_use) {
            slot = &requests[i];
            slot->in_use = 1;
            slot->requestId = ++lastId;
            slot->messageId = ++lastId;
            slot->fd = fd;
            slot->broken = 0;
        }
    }
    pthread_mutex_unlock(&lock);
    if (slot == NULL) {
        static const char busy[] = "HTTP/1.1 503 Service Unavailable\r\nConnection: close\r\n\r\n";
        send_all(fd, busy, sizeof busy - 1);
        close(fd);
        return NULL;
    }

    struct text json = {0};
    char ids[64];
    text_add(&json, "{\"method\":\"", 11);
    text_add_json(&json, head, (size_t) (method_end - head));
    text_add(&json, "\",\"url\":\"", 9);
    text_add_json(&json, target, (size_t) (target_end - target));
    snprintf(ids, sizeof ids, "\",\"requestId\":%d,\"messageId\":%d,\"headers\":{", slot->requestId, slot->messageId);
    text_add(&json, ids, strlen(ids));
    int first = 1;
    for (char *p = line_end + 2; *p != '\0' && strncmp(p, "\r\n", 2) != 0;) {
        char *end = strstr(p, "\r\n");
        if (end == NULL) {
            break;
        }
        char *colon = memchr(p, ':', (size_t) (end - p));
        if (colon != NULL) {
            char *value = colon + 1;
            while (value < end && (*value == ' ' || *value == '\t')) {
                value++;
            }
            text_add(&json, first ? "\"" : ",\"", first ? 1 : 2);
            text_add_json(&json, p, (size_t) (colon - p));
            text_add(&json, "\":\"", 3);
            text_add_json(&json, value, (size_t) (end - value));
            text_add(&json, "\"", 1);
            first = 0;
        }
        p = end + 2;
    }
    text_add(&json, "}}", 2);

    JNIEnv *env;
    if ((*jvm)->AttachCurrentThread(jvm, (void **) &env, NULL) == JNI_OK) {
        jmethodID fetchData = (*env)->GetStaticMethodID(env, moduleClass, "fetchData", "(Ljava/lang/String;)V");
        jstring request = (*env)->NewStringUTF(env, json.s);
        (*env)->CallStaticVoidMethod(env, moduleClass, fetchData, request);
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionDescribe(env);
        }
        (*env)->DeleteLocalRef(env, request);
        (*jvm)->DetachCurrentThread(jvm);
    }
    free(json.s);
    return NULL;
}

static void *accept_clients(void *arg) {
    int fd = (int) (intptr_t) arg;
    for (;;) {
        int client = accept(fd, NULL, NULL);
        if (client < 0) {
            if (errno == EINTR || errno == ECONNABORTED) {
                continue;
            }
            return NULL;
        }
        pthread_t thread;
        if (pthread_create(&thread, NULL, serve_client, (void *) (intptr_t) client) == 0) {
            pthread_detach(thread);
        } else {
            close(client);
        }
    }
}

/* Reads a JSON string or bare value at p into out (unescaped); returns where it ends. */
static const char *json_value(const char *p, struct text *out) {
    if (*p != '"') {
        const char *end = p + strcspn(p, ",}");
        text_add(out, p, (size_t) (end - p));
        return end;
    }
    for (p++; *p != '\0' && *p != '"'; p++) {
        char c = *p;
        if (c == '\\' && p[1] != '\0') {
            p++;
            switch (*p) {
            case 'b': c = '\b'; break;
            case 'f': c = '\f'; break;
            case 'n': c = '\n'; break;
            case 'r': c = '\r'; break;
            case 't': c = '\t'; break;
            case 'u': {
                unsigned int code = 0;
                sscanf(p + 1, "%4x", &code);
                p += 4;
                char utf8[3];
                if (code < 0x80) {
                    c = (char) code;
                    break;
                } else if (code < 0x800) {
                    utf8[0] = (char) (0xC0 | (code >> 6));
                    utf8[1] = (char) (0x80 | (code & 0x3F));
                    text_add(out, utf8, 2);
                } else {
                    utf8[0] = (char) (0xE0 | (code >> 12));
                    utf8[1] = (char) (0x80 | ((code >> 6) & 0x3F));
                    utf8[2] = (char) (0x80 | (code & 0x3F));
                    text_add(out, utf8, 3);
                }
                continue;
            }
            default: c = *p; break;
            }
        }
        text_add(out, &c, 1);
    }
    return *p == '"' ? p + 1 : p;
}

/* What one handleFetchResponse message says: ids, status, headers as HTTP lines, last or not. */
struct reply {
    int requestId, messageId, statuscode, isLastSegment;
    struct text headers;
};

/* Hop-by-hop headers belong to the upstream connection, not to the client's. */
static int is_hop_by_hop(const char *name) {
    return strcasecmp(name, "Connection") == 0 || strcasecmp(name, "Transfer-Encoding") == 0
            || strcasecmp(name, "Keep-Alive") == 0;
}

static void parse_reply(const char *p, struct reply *r) {
    memset(r, 0, sizeof *r);
    text_add(&r->headers, "", 0);
    while (*p != '\0' && *p != '"') {
        p++;
    }
    while (*p == '"') {
        struct text key = {0};
        p = json_value(p, &key) + 1; /* past ':' */
        if (*p == '{') {
            for (p++; *p == '"';) {
                struct text name = {0}, value = {0};
                p = json_value(p, &name) + 1;
                p = json_value(p, &value);
                if (!is_hop_by_hop(name.s)) {
                    text_add(&r->headers, name.s, name.len);
                    text_add(&r->headers, ": ", 2);
                    text_add(&r->headers, value.s, value.len);
                    text_add(&r->headers, "\r\n", 2);
                }
                free(name.s);
                free(value.s);
                if (*p == ',') {
                    p++;
                }
            }
            if (*p == '}') {
                p++;
            }
        } else {
            struct text value = {0};
            p = json_value(p, &value);
            int number = value.s != NULL ? atoi(value.s) : 0;
            if (strcmp(key.s, "requestId") == 0) {
                r->requestId = number;
            } else if (strcmp(key.s, "messageId") == 0) {
                r->messageId = number;
            } else if (strcmp(key.s, "statuscode") == 0) {
                r->statuscode = number;
            } else if (strcmp(key.s, "isLastSegment") == 0) {
                r->isLastSegment = number;
            }
            free(value.s);
        }
        free(key.s);
        if (*p == ',') {
            p++;
        }
    }
}

static const char *reason(int status) {
    switch (status) {
    case 200: return "OK";
    case 206: return "Partial Content";
    case 404: return "Not Found";
    case 412: return "Precondition Failed";
    case 500: return "Internal Server Error";
    default: return "Status";
    }
}

JNIEXPORT jint JNICALL Java_com_zalvotor_lstdrmv2_LstDrmv2Module_startProxyServer(JNIEnv *env, jclass cls) {
    (*env)->GetJavaVM(env, &jvm);
    if (moduleClass != NULL) {
        (*env)->DeleteGlobalRef(env, moduleClass);
    }
    moduleClass = (*env)->NewGlobalRef(env, cls);
    if (listenFd >= 0) {
        return 0;
    }
    int fd = socket(AF_INET, SOCK_STREAM, 0);
    struct sockaddr_in addr;
    memset(&addr, 0, sizeof addr);
    addr.sin_family = AF_INET;
    addr.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    socklen_t addr_len = sizeof addr;
    if (fd < 0 || bind(fd, (struct sockaddr *) &addr, sizeof addr) != 0 || listen(fd, 16) != 0
            || getsockname(fd, (struct sockaddr *) &addr, &addr_len) != 0
            || pthread_create(&acceptThread, NULL, accept_clients, (void *) (intptr_t) fd) != 0) {
        if (fd >= 0) {
            close(fd);
        }
        return 1;
    }
    port = ntohs(addr.sin_port);
    listenFd = fd;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_zalvotor_lstdrmv2_LstDrmv2Module_stopProxyServer(JNIEnv *env, jclass cls) {
    if (listenFd >= 0) {
        shutdown(listenFd, SHUT_RDWR);
        pthread_join(acceptThread, NULL);
        close(listenFd);
        listenFd = -1;
    }
    return 0;
}

JNIEXPORT jstring JNICALL Java_com_zalvotor_lstdrmv2_LstDrmv2Module_startProxyPlay(JNIEnv *env, jclass cls, jstring url) {
    if (listenFd < 0 || url == NULL) {
        return NULL;
    }
    const char *content = (*env)->GetStringUTFChars(env, url, NULL);
    struct text proxyUrl = {0};
    char origin[64];
    snprintf(origin, sizeof origin, "http://127.0.0.1:%d/", port);
    text_add(&proxyUrl, origin, strlen(origin));
    text_add(&proxyUrl, content, strlen(content));
    (*env)->ReleaseStringUTFChars(env, url, content);
    jstring result = (*env)->NewStringUTF(env, proxyUrl.s);
    free(proxyUrl.s);
    return result;
}

/* The relay keeps nothing per play: each request carries its own content URL. */
JNIEXPORT jint JNICALL Java_com_zalvotor_lstdrmv2_LstDrmv2Module_stopProxyPlay(JNIEnv *env, jclass cls) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_zalvotor_lstdrmv2_LstDrmv2Module_handleFetchResponse(JNIEnv *env, jclass cls,
        jstring response, jbyteArray data, jint length, jint offset, jint isMpd, jint schoolId, jint studentId,
        jstring contentPathPrefix) {
    const char *json = (*env)->GetStringUTFChars(env, response, NULL);
    struct reply r;
    parse_reply(json, &r);
    (*env)->ReleaseStringUTFChars(env, response, json);

    pthread_mutex_lock(&lock);
    struct request *slot = find_request(r.requestId, r.messageId);
    int fd = slot != NULL ? slot->fd : -1;
    pthread_mutex_unlock(&lock);
    if (slot == NULL) {
        free(r.headers.s);
        return 1;
    }

    int failed = 0;
    if (r.statuscode != 0) {
        struct text head = {0};
        char status[64];
        snprintf(status, sizeof status, "HTTP/1.1 %d %s\r\n", r.statuscode, reason(r.statuscode));
        text_add(&head, status, strlen(status));
        text_add(&head, r.headers.s, r.headers.len);
        text_add(&head, "Connection: close\r\n\r\n", 21);
        failed = send_all(fd, head.s, head.len);
        free(head.s);
    }
    free(r.headers.s);
    if (!failed && data != NULL && length > 0 && length <= (*env)->GetArrayLength(env, data)) {
        jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
        failed = send_all(fd, (const char *) bytes, (size_t) length);
        (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    }

    pthread_mutex_lock(&lock);
    slot->broken |= failed;
    if (r.isLastSegment) {
        slot->in_use = 0;
        close(fd);
    }
    pthread_mutex_unlock(&lock);
    return failed ? 1 : 0;
}

/* BUFFER_NOT_FULL while the request's client is connected; BUFFER_ERROR once it is gone or done. */
JNIEXPORT jint JNICALL Java_com_zalvotor_lstdrmv2_LstDrmv2Module_getBufferState(JNIEnv *env, jclass cls,
        jint requestId, jint messageId) {
    int state = BUFFER_ERROR;
    pthread_mutex_lock(&lock);
    struct request *slot = find_request(requestId, messageId);
    if (slot != NULL && !slot->broken) {
        char c;
        ssize_t peeked = recv(slot->fd, &c, 1, MSG_PEEK | MSG_DONTWAIT);
        if (peeked > 0 || (peeked < 0 && (errno == EAGAIN || errno == EWOULDBLOCK))) {
            state = BUFFER_NOT_FULL;
        }
    }
    pthread_mutex_unlock(&lock);
    return state;
}

JNIEXPORT jstring JNICALL Java_com_zalvotor_lstdrmv2_LstDrmv2Module_getSignedUrlToken(JNIEnv *env, jclass cls,
        jint schoolId, jint studentId, jint courseId, jint lessonId, jint questionId, jint deviceType, jstring appVers,
        jstring apkSig) {
    return NULL;
}

JNIEXPORT jstring JNICALL Java_com_zalvotor_lstdrmv2_LstDrmv2Module_getDRMRequest(JNIEnv *env, jclass cls,
        jint schoolId, jint studentId, jint courseId, jint lessonId, jint mockId, jint questionId, jstring contentId,
        jint shouldEncryptLic, jint isPaid, jstring messageType, jstring lrToken, jstring appType, jstring encMode,
        jint licId, jstring token, jint isPersistentLicense, jstring qrToken) {
    return NULL;
}

JNIEXPORT jstring JNICALL Java_com_zalvotor_lstdrmv2_LstDrmv2Module_encryptLicense(JNIEnv *env, jclass cls,
        jstring lstLicRequest) {
    return NULL;
}

JNIEXPORT jstring JNICALL Java_com_zalvotor_lstdrmv2_LstDrmv2Module_decryptLicense(JNIEnv *env, jclass cls,
        jstring lstLicResponse) {
    return NULL;
}

JNIEXPORT jint JNICALL Java_com_zalvotor_lstdrmv2_LstDrmv2Module_setCurrentLicense(JNIEnv *env, jclass cls,
        jint schoolId, jint studentId, jint quesId, jstring lstLicEncrypted, jstring contentPathPrefix) {
    return 1;
}
