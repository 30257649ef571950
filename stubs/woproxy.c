/*
 * Stand-in for libWoProxy.so, the carrier's native free-flow proxy library, which can't be had
 * here. It implements the four native methods of WoProxyUtils:
 *   setConnInfo keeps the connection data; start() opens a TCP connection to that ip:port and
 *   sends one line "<account> <token> <session>", returning 0 when connected and -1 when not;
 *   close() closes the connection (0, also when none was open); setDebugMode keeps the mode.
 * Built by the Maven build (gcc, ${java.home}/include) into target/native/libWoProxy.so.
 */
#include <jni.h>
#include <string.h>
#include <stdio.h>
#include <unistd.h>
#include <pthread.h>
#include <netdb.h>
#include <sys/socket.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char host[256], account[256], token[512], session[512];
static int port = 0, debug_mode = 0, sock = -1;

static void copy(JNIEnv *env, jstring value, char *dest, size_t size)
{
    dest[0] = '\0';
    if (value == NULL)
        return;
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    snprintf(dest, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
}

static int disconnect(void)
{
    if (sock < 0)
        return -1;
    close(sock);
    sock = -1;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_unicom_xiaowo_inner_ipflow_tools_WoProxyUtils_setConnInfo(JNIEnv *env,
        jobject self, jstring ip, jint p, jstring acc, jstring tok, jstring sessionId, jstring devId,
        jstring imsi, jstring imei, jstring networkType)
{
    pthread_mutex_lock(&lock);
    copy(env, ip, host, sizeof(host));
    copy(env, acc, account, sizeof(account));
    copy(env, tok, token, sizeof(token));
    copy(env, sessionId, session, sizeof(session));
    port = p;
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_unicom_xiaowo_inner_ipflow_tools_WoProxyUtils_start(JNIEnv *env, jobject self)
{
    struct addrinfo hints, *found = NULL, *ai;
    char service[16], line[1400];
    int result = -1;

    pthread_mutex_lock(&lock);
    disconnect();
    memset(&hints, 0, sizeof(hints));
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    snprintf(service, sizeof(service), "%d", port);
    if (host[0] != '\0' && getaddrinfo(host, service, &hints, &found) == 0) {
        for (ai = found; ai != NULL && sock < 0; ai = ai->ai_next) {
            sock = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
            if (sock >= 0 && connect(sock, ai->ai_addr, ai->ai_addrlen) != 0)
                disconnect();
        }
        freeaddrinfo(found);
    }
    if (sock >= 0) {
        int len = snprintf(line, sizeof(line), "%s %s %s\n", account, token, session);
        result = send(sock, line, len, MSG_NOSIGNAL) == len ? 0 : -1;
        if (result != 0)
            disconnect();
    }
    if (debug_mode)
        fprintf(stderr, "WoProxy start %s:%d -> %d\n", host, port, result);
    pthread_mutex_unlock(&lock);
    return result;
}

JNIEXPORT jint JNICALL Java_com_unicom_xiaowo_inner_ipflow_tools_WoProxyUtils_close(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&lock);
    disconnect();
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_unicom_xiaowo_inner_ipflow_tools_WoProxyUtils_setDebugMode(JNIEnv *env, jobject self,
        jint mode)
{
    debug_mode = mode;
    return 0;
}
