/* Stand-in for the drone's native library libremotecontrol (JNI).
 *
 * It speaks to the drone at the address that the Java system property "drone.host" names (the
 * app's 192.168.1.254 when unset), in the text protocol that the drone stand-in's FlightSide and
 * Mr100Camera serve:
 *  - UDP port 8090, the flight link: one message a datagram, words split by spaces, numbers as
 *    whole decimals. The app sends PROBE (from a socket of its own, answered by ACK), HELLO,
 *    stick frames and the Elink requests; the drone answers "<Telemetry MSG_* code> values...",
 *    which udp_receive stores in Telemetry and its FlightStatus.
 *  - TCP port 7878, the MR100 camera: one JSON object per line ('\n') each way.
 * Only the native methods that the running app calls are here.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#define FLIGHT_PORT 8090
#define CAMERA_PORT 7878

static int drone_address(JNIEnv *env, int port, struct sockaddr_in *addr)
{
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty",
            "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    jstring host = (jstring) (*env)->CallStaticObjectMethod(env, sys, get,
            (*env)->NewStringUTF(env, "drone.host"), (*env)->NewStringUTF(env, "192.168.1.254"));
    const char *name = (*env)->GetStringUTFChars(env, host, NULL);
    memset(addr, 0, sizeof *addr);
    addr->sin_family = AF_INET;
    addr->sin_port = htons(port);
    int ok = inet_pton(AF_INET, name, &addr->sin_addr) == 1;
    (*env)->ReleaseStringUTFChars(env, host, name);
    return ok ? 0 : -1;
}

static int open_socket(JNIEnv *env, int type, int port)
{
    struct sockaddr_in addr;
    if (drone_address(env, port, &addr) < 0)
        return -1;
    int fd = socket(AF_INET, type, 0);
    if (fd >= 0 && connect(fd, (struct sockaddr *) &addr, sizeof addr) < 0) {
        close(fd);
        fd = -1;
    }
    return fd;
}

/* ---- flight link (UDP) ---- */

static pthread_mutex_t link_lock = PTHREAD_MUTEX_INITIALIZER;
static int link_fd = -1;
/* Nothing heard lately: the next receive announces the link again, so the drone knows where to
 * send its telemetry. */
static int link_quiet = 1;

static int link_send(JNIEnv *env, const char *msg)
{
    pthread_mutex_lock(&link_lock);
    if (link_fd < 0)
        link_fd = open_socket(env, SOCK_DGRAM, FLIGHT_PORT);
    int n = link_fd < 0 ? -1 : (int) send(link_fd, msg, strlen(msg), 0);
    pthread_mutex_unlock(&link_lock);
    return n;
}

struct field { const char *name; const char *sig; };

/* What each drone message carries, in order; in_status: the fields are FlightStatus's. */
static const struct {
    int code;
    int in_status;
    struct field fields[8];
} layouts[] = {
    { 1, 0, { {"mCpuTime", "I"}, {"mFlightTime", "I"}, {"mPhi", "F"}, {"mTheta", "F"}, {"mPsi", "F"} } },
    { 20, 1, { {"flight", "I"}, {"sensor", "I"}, {"battery", "I"}, {"batt_cap", "I"},
               {"gps", "J"}, {"hacc", "J"}, {"vacc", "J"} } },
    { 24, 0, { {"mVersionString", "Ljava/lang/String;"} } },
    { 26, 0, { {"mSNString", "Ljava/lang/String;"} } },
};

static jint store(JNIEnv *env, jobject telemetry, char *msg)
{
    char *rest;
    jint code = (jint) strtol(msg, &rest, 10);
    if (rest == msg)
        return -1;
    for (size_t i = 0; i < sizeof layouts / sizeof layouts[0]; i++) {
        if (layouts[i].code != code)
            continue;
        jobject target = telemetry;
        if (layouts[i].in_status) {
            jfieldID status = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, telemetry),
                    "mFlightStatus", "Lcom/dalrorio/network/FlightStatus;");
            target = (*env)->GetObjectField(env, telemetry, status);
        }
        jclass cls = (*env)->GetObjectClass(env, target);
        for (const struct field *f = layouts[i].fields; f->name; f++) {
            jfieldID id = (*env)->GetFieldID(env, cls, f->name, f->sig);
            while (*rest == ' ')
                rest++;
            if (f->sig[0] == 'I')
                (*env)->SetIntField(env, target, id, (jint) strtol(rest, &rest, 10));
            else if (f->sig[0] == 'J')
                (*env)->SetLongField(env, target, id, (jlong) strtoll(rest, &rest, 10));
            else if (f->sig[0] == 'F')
                (*env)->SetFloatField(env, target, id, (jfloat) strtol(rest, &rest, 10));
            else /* a text takes the rest of the message */
                (*env)->SetObjectField(env, target, id, (*env)->NewStringUTF(env, rest));
        }
    }
    return code;
}

JNIEXPORT jboolean JNICALL Java_com_dalrorio_network_Telemetry_isBindDeviceSuppeorted(JNIEnv *env, jclass cls)
{
    return JNI_FALSE;
}

/* 1 when the drone answers within 500 ms, else 0. */
JNIEXPORT jint JNICALL Java_com_dalrorio_network_Telemetry_udp_1probe_1cmd(JNIEnv *env, jobject self)
{
    char buf[16];
    int n = -1;
    int fd = open_socket(env, SOCK_DGRAM, FLIGHT_PORT);
    if (fd < 0)
        return 0;
    struct pollfd p = { fd, POLLIN, 0 };
    if (send(fd, "PROBE", 5, 0) == 5 && poll(&p, 1, 500) > 0)
        n = (int) recv(fd, buf, sizeof buf, 0);
    close(fd);
    return n > 0 ? 1 : 0;
}

/* Waits up to 1 s for one drone message; its code, or -1. */
JNIEXPORT jint JNICALL Java_com_dalrorio_network_Telemetry_udp_1receive(JNIEnv *env, jobject self)
{
    char buf[512];
    if (link_quiet)
        link_send(env, "HELLO");
    int fd = link_fd;
    struct pollfd p = { fd, POLLIN, 0 };
    if (fd < 0 || poll(&p, 1, 1000) <= 0) {
        link_quiet = 1;
        if (fd < 0)
            sleep(1);
        return -1;
    }
    int n = (int) recv(fd, buf, sizeof buf - 1, 0);
    if (n <= 0) { /* the drone is not there */
        link_quiet = 1;
        sleep(1);
        return -1;
    }
    link_quiet = 0;
    buf[n] = 0;
    return store(env, self, buf);
}

JNIEXPORT jint JNICALL Java_com_dalrorio_network_Telemetry_udp_1deinit(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&link_lock);
    if (link_fd >= 0)
        close(link_fd);
    link_fd = -1;
    link_quiet = 1;
    pthread_mutex_unlock(&link_lock);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_dalrorio_network_Elink_send(JNIEnv *env, jobject self, jstring request)
{
    const char *msg = (*env)->GetStringUTFChars(env, request, NULL);
    int n = link_send(env, msg);
    (*env)->ReleaseStringUTFChars(env, request, msg);
    return n;
}

/* The control channel is the flight link. */
JNIEXPORT jint JNICALL Java_com_dalrorio_rc_SendControlData_native_1init(JNIEnv *env, jobject self, jstring opt)
{
    pthread_mutex_lock(&link_lock);
    if (link_fd < 0)
        link_fd = open_socket(env, SOCK_DGRAM, FLIGHT_PORT);
    int ok = link_fd >= 0;
    pthread_mutex_unlock(&link_lock);
    return ok ? 0 : -1;
}

/* The link stays open: the telemetry loop owns it and closes it in udp_deinit. */
JNIEXPORT jint JNICALL Java_com_dalrorio_rc_SendControlData_native_1deinit(JNIEnv *env, jobject self)
{
    return 0;
}

/* One frame of a Wi-Fi sender, the sticks (-1..1) in thousandths. */
JNIEXPORT jint JNICALL Java_com_dalrorio_rc_SendControlData_native_1fillControlData(JNIEnv *env, jobject self,
        jfloat gaz, jfloat yaw, jfloat pitch, jfloat roll, jint cam_r, jint rec_r, jint mode_r, jint home_r,
        jboolean takeOff, jboolean land, jboolean urgency, jboolean isGhost)
{
    char msg[160];
    snprintf(msg, sizeof msg, "CTRL %d %d %d %d %d %d %d %d %d %d %d %d",
            (int) (gaz * 1000), (int) (yaw * 1000), (int) (pitch * 1000), (int) (roll * 1000),
            cam_r, rec_r, mode_r, home_r, takeOff, land, urgency, isGhost);
    return link_send(env, msg);
}

/* ---- MR100 camera (TCP) ---- */

static pthread_mutex_t tcp_lock = PTHREAD_MUTEX_INITIALIZER;
static int tcp_fd = -1;
/* Received bytes not yet handed out; only the receiving thread touches them. */
static char tcp_buf[65536];
static size_t tcp_len;

static void tcp_close(void)
{
    pthread_mutex_lock(&tcp_lock);
    if (tcp_fd >= 0)
        close(tcp_fd);
    tcp_fd = -1;
    tcp_len = 0;
    pthread_mutex_unlock(&tcp_lock);
}

static int tcp_open(JNIEnv *env)
{
    pthread_mutex_lock(&tcp_lock);
    if (tcp_fd < 0)
        tcp_fd = open_socket(env, SOCK_STREAM, CAMERA_PORT);
    int fd = tcp_fd;
    pthread_mutex_unlock(&tcp_lock);
    return fd;
}

JNIEXPORT void JNICALL Java_com_dalrorio_network_TCPClient_tcp_1init(JNIEnv *env, jobject self)
{
    tcp_open(env);
}

JNIEXPORT void JNICALL Java_com_dalrorio_network_TCPClient_tcp_1deinit(JNIEnv *env, jobject self)
{
    tcp_close();
}

JNIEXPORT jint JNICALL Java_com_dalrorio_network_TCPClient_tcp_1send(JNIEnv *env, jobject self, jstring buffer)
{
    const char *text = (*env)->GetStringUTFChars(env, buffer, NULL);
    size_t len = strlen(text);
    char *line = malloc(len + 1);
    memcpy(line, text, len);
    line[len] = '\n';
    (*env)->ReleaseStringUTFChars(env, buffer, text);

    int n = -1;
    pthread_mutex_lock(&tcp_lock);
    if (tcp_fd >= 0)
        n = (int) send(tcp_fd, line, len + 1, MSG_NOSIGNAL);
    pthread_mutex_unlock(&tcp_lock);
    free(line);
    return n;
}

/* One line from the camera without its '\n', or null after half a second without one, so that
 * MR100Command.stop() (which waits 1 s for its receive thread) sees the thread end. A lost
 * connection is opened again on the next call. */
JNIEXPORT jstring JNICALL Java_com_dalrorio_network_TCPClient_tcp_1recv(JNIEnv *env, jobject self)
{
    for (;;) {
        char *end = memchr(tcp_buf, '\n', tcp_len);
        if (end) {
            *end = 0;
            jstring line = (*env)->NewStringUTF(env, tcp_buf);
            tcp_len -= (size_t) (end + 1 - tcp_buf);
            memmove(tcp_buf, end + 1, tcp_len);
            return line;
        }
        if (tcp_len == sizeof tcp_buf - 1) /* no line fits: drop it */
            tcp_len = 0;
        int fd = tcp_open(env);
        if (fd < 0) {
            usleep(500000);
            return NULL;
        }
        struct pollfd p = { fd, POLLIN, 0 };
        if (poll(&p, 1, 500) <= 0)
            return NULL;
        ssize_t n = recv(fd, tcp_buf + tcp_len, sizeof tcp_buf - 1 - tcp_len, 0);
        if (n <= 0) {
            tcp_close();
            return NULL;
        }
        tcp_len += (size_t) n;
    }
}
