/*
 * Stand-in for the PIN pad and the native library that drives it (JMTIPADLIB.dll
 * on Windows): neither can be had here. It serves the applet's natives against
 * a simulated pad, and the build puts it where the applet loads its DLL.
 *
 * The customer: a text file named by IPAD_STUB_INPUT, read at JMTIPADOpen, one
 * action a line. A request that finds no line left waits its waitTime in
 * seconds (CancelOperation ends that wait), then answers OP_TIMEOUT; a line
 * that is not what the request waits for answers OP_ERR.
 * The pad's screen: standard error.
 * It does not encrypt: the "encrypted" tracks, PIN block and entry data are
 * given in plain hex.
 */
#include <ctype.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include "JMTIPADLIB.h"

#define OP_OK 0x00
#define OP_CANCELLED 0x01
#define OP_TIMEOUT 0x02
#define OP_ERR 0xFF
#define SLOTS 16

static FILE *customer;
static int opened, async_option, card_swiped, card_held;
static volatile int waiting, cancelled;
static char amount[16], pan[20], ksn[21];
static unsigned ksn_count;
static unsigned char *bitmap[SLOTS];
static int block_cmd = -1;
static long block_len, block_got;
static unsigned char block_next;

static void screen(const char *what, long a, long b)
{
	fprintf(stderr, "pad: %s %ld %ld\n", what, a, b);
}

static int set_byte(JNIEnv *env, jbyteArray array, int value)
{
	jbyte b = (jbyte)value;
	(*env)->SetByteArrayRegion(env, array, 0, 1, &b);
	return value;
}

static void set_field(JNIEnv *env, jobject obj, const char *name, const char *sig, jlong n, const char *s)
{
	jfieldID id = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, sig);
	if (s)
		(*env)->SetObjectField(env, obj, id, (*env)->NewStringUTF(env, s));
	else if (sig[0] == 'B')
		(*env)->SetByteField(env, obj, id, (jbyte)n);
	else
		(*env)->SetIntField(env, obj, id, (jint)n);
}

static void to_hex(const char *in, int n, char *out)
{
	for (int i = 0; i < n; i++)
		sprintf(out + 2 * i, "%02X", (unsigned char)in[i]);
	out[2 * n] = 0;
}

static int digits(const char *s, size_t min, size_t max)
{
	size_t n = strspn(s, "0123456789");
	return s[n] == 0 && n >= min && n <= max;
}

static void step_ksn(void)
{
	snprintf(ksn, sizeof ksn, "FFFF%016X", ++ksn_count);
}

/* The customer's next action into line: OP_OK, or why there is none. */
static int customer_action(jbyte waitTime, char *line, int size)
{
	line[0] = 0;
	if (!opened)
		return OP_ERR;
	if (customer && fgets(line, size, customer)) {
		line[strcspn(line, "\r\n")] = 0;
		return OP_OK;
	}
	waiting = 1;
	cancelled = 0;
	for (int tenth = 0; tenth < 10 * (unsigned char)waitTime && !cancelled; tenth++)
		usleep(100000);
	waiting = 0;
	return cancelled ? OP_CANCELLED : OP_TIMEOUT;
}

static int key_pressed(JNIEnv *env, jbyte waitTime, jbyteArray fnKeyPressed, jbyteArray opStatus)
{
	char line[256], *end;
	int op = customer_action(waitTime, line, sizeof line);
	if (op == OP_OK) {
		long key = strtol(line, &end, 10);
		if (*end || end == line || key < 0 || key > 255)
			return set_byte(env, opStatus, OP_ERR);
		set_byte(env, fnKeyPressed, (int)key);
	}
	return set_byte(env, opStatus, op);
}

/* Hands the card held (tracks, with the PAN masked) to the applet's CARD_DATA. */
static int card_data(JNIEnv *env, jobject card, jbyteArray opStatus, int op, char tracks[3][128])
{
	static const char *names[3][6] = {
		{"Track1", "Track1Length", "Track1Status", "EncTrack1", "EncTrack1Length", "EncTrack1Status"},
		{"Track2", "Track2Length", "Track2Status", "EncTrack2", "EncTrack2Length", "EncTrack2Status"},
		{"Track3", "Track3Length", "Track3Status", "EncTrack3", "EncTrack3Length", "EncTrack3Status"}};
	set_field(env, card, "OperationStatus", "B", op, NULL);
	set_field(env, card, "CardStatus", "B", op, NULL);
	if (op != OP_OK)
		return set_byte(env, opStatus, op);
	step_ksn();
	for (int t = 0; t < 3; t++) {
		char enc[257], *p = strstr(tracks[t], pan);
		int len = strlen(tracks[t]);
		to_hex(tracks[t], len, enc);
		for (int i = 6; p && i < (int)strlen(pan) - 4; i++)
			p[i] = '0';
		set_field(env, card, names[t][0], "Ljava/lang/String;", 0, tracks[t]);
		set_field(env, card, names[t][1], "B", len, NULL);
		set_field(env, card, names[t][2], "B", len ? OP_OK : 1, NULL);
		set_field(env, card, names[t][3], "Ljava/lang/String;", 0, enc);
		set_field(env, card, names[t][4], "B", len, NULL);
		set_field(env, card, names[t][5], "B", len ? OP_OK : 1, NULL);
	}
	set_field(env, card, "CardType", "B", card_swiped, NULL);
	set_field(env, card, "KSN", "Ljava/lang/String;", 0, ksn);
	card_held = 1;
	return set_byte(env, opStatus, OP_OK);
}

/* A keyed card: PAN=YYMM. */
static int keyed_card(JNIEnv *env, jbyte waitTime, jbyteArray opStatus, jobject cardData)
{
	char line[256], tracks[3][128] = {"", "", ""}, *eq;
	int op = customer_action(waitTime, line, sizeof line);
	if (op == OP_OK) {
		eq = strchr(line, '=');
		if (!eq || !digits(eq + 1, 4, 4))
			op = OP_ERR;
		else {
			*eq = 0;
			op = digits(line, 12, 19) ? OP_OK : OP_ERR;
		}
	}
	if (op == OP_OK) {
		strcpy(pan, line);
		snprintf(tracks[1], 128, ";%s=%s?", line, eq + 1);
		card_swiped = 0;
	}
	return card_data(env, cardData, opStatus, op, tracks);
}

static int signature(JNIEnv *env, jbyte waitTime, jobject sigData, jbyteArray opStatus)
{
	char line[4096], bytes[2048];
	int op = customer_action(waitTime, line, sizeof line), n = strlen(line) / 2;
	if (op == OP_OK && (n == 0 || strlen(line) % 2 || strspn(line, "0123456789abcdefABCDEF") != strlen(line)))
		op = OP_ERR;
	if (op != OP_OK)
		return set_byte(env, opStatus, op);
	for (int i = 0; i < n; i++)
		sscanf(line + 2 * i, "%2hhx", (unsigned char *)&bytes[i]);
	jbyteArray data = (*env)->NewByteArray(env, n);
	(*env)->SetByteArrayRegion(env, data, 0, n, (jbyte *)bytes);
	(*env)->SetObjectField(env, sigData, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, sigData), "Data", "[B"), data);
	set_field(env, sigData, "Sig_Length", "I", n, NULL);
	return set_byte(env, opStatus, OP_OK);
}

static void end_session(void)
{
	amount[0] = pan[0] = 0;
	card_held = card_swiped = 0;
	screen("session end", 0, 0);
}

static int device_state(void)
{
	return !opened ? 0 : waiting ? 2 : 1;
}

static int session_state(void)
{
	return (amount[0] ? 1 : 0) | (pan[0] ? 2 : 0) | (card_held ? 4 : 0);
}

JNIEXPORT jboolean JNICALL Java_JMTIPADLIB_IsDeviceConnected(JNIEnv *env, jobject self)
{
	return opened;
}

JNIEXPORT void JNICALL Java_JMTIPADLIB_JMTIPADSetAsyncOption(JNIEnv *env, jobject self, jboolean asyncValue)
{
	async_option = asyncValue;
}

JNIEXPORT void JNICALL Java_JMTIPADLIB_JMTIPADGetDeviceConnectionStatus(JNIEnv *env, jobject self, jlongArray conStatus)
{
	jlong status = opened;
	(*env)->SetLongArrayRegion(env, conStatus, 0, 1, &status);
}

JNIEXPORT jint JNICALL Java_JMTIPADLIB_JMTIPADOpen(JNIEnv *env, jobject self)
{
	const char *input = getenv("IPAD_STUB_INPUT");
	if (customer)
		fclose(customer);
	customer = input ? fopen(input, "r") : NULL;
	opened = 1;
	return 1;
}

JNIEXPORT jint JNICALL Java_JMTIPADLIB_JMTIPADClose(JNIEnv *env, jobject self)
{
	if (!opened)
		return 0;
	opened = 0;
	return 1;
}

JNIEXPORT jint JNICALL Java_JMTIPADLIB_JMTIPADRequestManualCardData(JNIEnv *env, jobject self, jbyte waitTime, jbyte tones, jbyteArray opStatus, jobject cardData)
{
	return keyed_card(env, waitTime, opStatus, cardData);
}

JNIEXPORT jint JNICALL Java_JMTIPADLIB_JMTIPADRequestManualCardDataEx(JNIEnv *env, jobject self, jbyte waitTime, jbyte tones, jbyte options, jbyteArray opStatus, jobject cardData)
{
	return keyed_card(env, waitTime, opStatus, cardData);
}

/* A swipe: track 1 (%B...^...^...?), track 2 (;...=...?), track 3 if any. */
JNIEXPORT jint JNICALL Java_JMTIPADLIB_JMTIPADRequestCard(JNIEnv *env, jobject self, jbyte waitTime, jbyte cardMsg, jbyte tones, jbyteArray opStatus, jobject cardData)
{
	char line[512], tracks[3][128] = {"", "", ""}, *p = line;
	screen("card prompt", cardMsg, 0);
	int op = customer_action(waitTime, line, sizeof line);
	for (int t = 0; op == OP_OK && t < 3 && *p; t++) {
		char *end = strchr(p, '?');
		if (!end || end - p >= 127)
			op = OP_ERR;
		else {
			memcpy(tracks[t], p, end + 1 - p);
			p = end + 1;
		}
	}
	size_t n = strcspn(tracks[1] + 1, "=");
	if (op == OP_OK && (*p || strncmp(tracks[0], "%B", 2) || !strchr(tracks[0], '^') || tracks[1][0] != ';'
		|| n < 12 || n > 19 || strspn(tracks[1] + 1, "0123456789") != n))
		op = OP_ERR;
	if (op == OP_OK) {
		memcpy(pan, tracks[1] + 1, n);
		pan[n] = 0;
		card_swiped = 1;
	}
	return card_data(env, cardData, opStatus, op, tracks);
}

/* The PIN as an ISO 9564 format 0 block, with the PAN. */
JNIEXPORT jint JNICALL Java_JMTIPADLIB_JMTIPADRequestPIN(JNIEnv *env, jobject self, jbyte waitTime, jbyte pinMsg, jbyte min, jbyte max, jbyte tones, jbyte options, jbyteArray opStatus, jobject pinData)
{
	char line[256], pinBlock[17], panBlock[16], epb[17];
	screen("PIN prompt", pinMsg, 0);
	int op = customer_action(waitTime, line, sizeof line);
	if (op == OP_OK && (!digits(line, (unsigned char)min, (unsigned char)max) || strlen(line) > 12 || !pan[0]))
		op = OP_ERR;
	set_field(env, pinData, "opStatus", "B", op, NULL);
	if (op != OP_OK)
		return set_byte(env, opStatus, op);
	snprintf(pinBlock, sizeof pinBlock, "0%X%sFFFFFFFFFFFFFF", (int)strlen(line), line);
	int n = strlen(pan) - 1, k = n < 12 ? n : 12;
	memset(panBlock, '0', 16);
	memcpy(panBlock + 16 - k, pan + n - k, k);
	for (int i = 0; i < 16; i++) {
		int a = isdigit(pinBlock[i]) ? pinBlock[i] - '0' : pinBlock[i] - 'A' + 10;
		epb[i] = "0123456789ABCDEF"[a ^ (panBlock[i] - '0')];
	}
	epb[16] = 0;
	step_ksn();
	set_field(env, pinData, "EPB", "Ljava/lang/String;", 0, epb);
	set_field(env, pinData, "KSN", "Ljava/lang/String;", 0, ksn);
	return set_byte(env, opStatus, OP_OK);
}

JNIEXPORT jint JNICALL Java_JMTIPADLIB_JMTIPADRequestUserDataEntry(JNIEnv *env, jobject self, jbyte waitTime, jbyte selectMsg, jbyte tones, jbyteArray opStatus, jobject entryData)
{
	char line[128], edb[257];
	screen("entry prompt", selectMsg, 0);
	int op = customer_action(waitTime, line, sizeof line);
	if (op == OP_OK && !digits(line, 1, 127))
		op = OP_ERR;
	set_field(env, entryData, "opStatus", "B", op, NULL);
	if (op != OP_OK)
		return set_byte(env, opStatus, op);
	to_hex(line, strlen(line), edb);
	step_ksn();
	set_field(env, entryData, "EDB", "Ljava/lang/String;", 0, edb);
	set_field(env, entryData, "MSRKsn", "Ljava/lang/String;", 0, ksn);
	return set_byte(env, opStatus, OP_OK);
}

JNIEXPORT jint JNICALL Java_JMTIPADLIB_JMTIPADRequestSig(JNIEnv *env, jobject self, jbyte waitTime, jbyte tones, jobject sigData, jbyteArray opStatus)
{
	return signature(env, waitTime, sigData, opStatus);
}

JNIEXPORT jint JNICALL Java_JMTIPADLIB_JMTIPADRequestSigEx(JNIEnv *env, jobject self, jbyte waitTime, jbyte tones, jbyte options, jobject sigData, jbyteArray opStatus)
{
	return signature(env, waitTime, sigData, opStatus);
}

/* Device status bit 7: connected; bit 0: async option. */
JNIEXPORT jint JNICALL Java_JMTIPADLIB_JMTIPADRequestDeviceStatus(JNIEnv *env, jobject self, jobject devState, jbyteArray opStatus)
{
	if (!opened)
		return set_byte(env, opStatus, OP_ERR);
	set_field(env, devState, "nDeviceState", "B", device_state(), NULL);
	set_field(env, devState, "nSessionState", "B", session_state(), NULL);
	set_field(env, devState, "nDeviceStatus", "B", 0x80 | async_option, NULL);
	set_field(env, devState, "nDevCertStatus", "B", 0, NULL);
	set_field(env, devState, "nHWStatus", "B", 0, NULL);
	return set_byte(env, opStatus, OP_OK);
}

/* Config: flags (bit 7 no encryption, bit 0 async), PIN length limits, bitmap slots, big block packet size. */
JNIEXPORT jint JNICALL Java_JMTIPADLIB_JMTIPADGetDeviceConfig(JNIEnv *env, jobject self, jbyteArray configValue)
{
	jbyte config[32] = {(jbyte)(0x80 | async_option), 4, 12, SLOTS, 60};
	(*env)->SetByteArrayRegion(env, configValue, 0, 32, config);
	return opened ? OP_OK : OP_ERR;
}

/* A big block comes as a header 0x10 cmd 0 len0..len3, then frames 0x10 cmd pktcnt count data
 * (pktcnt 1..255, then 1 again).
 * Any other command is answered in place: status, the command, the bytes taken. */
JNIEXPORT jint JNICALL Java_JMTIPADLIB_JMTIPADSendSpecialCmd(JNIEnv *env, jobject self, jbyteArray data, jint size)
{
	unsigned char frame[64] = {0};
	if (!opened || size < 1 || size > 64 || size > (*env)->GetArrayLength(env, data))
		return OP_ERR;
	(*env)->GetByteArrayRegion(env, data, 0, size, (jbyte *)frame);
	if (frame[0] == 0x10 && frame[2] == 0) {
		block_cmd = frame[1];
		block_len = frame[3] | frame[4] << 8 | frame[5] << 16 | (long)frame[6] << 24;
		block_got = 0;
		block_next = 1;
		return OP_OK;
	}
	if (frame[0] == 0x10) {
		if (frame[1] != block_cmd || frame[2] != block_next || frame[3] > 60 || size != frame[3] + 4 || block_got + frame[3] > block_len)
			return OP_ERR;
		block_got += frame[3];
		block_next = block_next == 255 ? 1 : block_next + 1;
		if (block_got == block_len)
			screen("big block cmd, size", block_cmd, block_len);
		return OP_OK;
	}
	jbyte answer[3] = {OP_OK, (jbyte)frame[0], (jbyte)size};
	(*env)->SetByteArrayRegion(env, data, 0, 3, answer);
	return OP_OK;
}

JNIEXPORT jint JNICALL Java_JMTIPADLIB_JMTIPADSendBigBlockData(JNIEnv *env, jobject self, jbyte cmd, jbyteArray data, jint dataLen, jbyteArray opStatus)
{
	if (!opened || dataLen < 0 || (*env)->GetArrayLength(env, data) < dataLen)
		return set_byte(env, opStatus, OP_ERR);
	screen("big block cmd, size", (unsigned char)cmd, dataLen);
	return set_byte(env, opStatus, OP_OK);
}

JNIEXPORT jint JNICALL Java_JMTIPADLIB_JMTIPADSendAmount(JNIEnv *env, jobject self, jstring value, jbyteArray opStatus)
{
	const char *s = (*env)->GetStringUTFChars(env, value, NULL);
	const char *dot = strchr(s, '.');
	int ok = opened && strlen(s) < sizeof amount && strspn(s, "0123456789.") == strlen(s)
		&& strcspn(s, "0123456789") < strlen(s) && (!dot || !strchr(dot + 1, '.'));
	if (ok) {
		strcpy(amount, s);
		fprintf(stderr, "pad: amount %s\n", amount);
	}
	(*env)->ReleaseStringUTFChars(env, value, s);
	return set_byte(env, opStatus, ok ? OP_OK : OP_ERR);
}

JNIEXPORT jint JNICALL Java_JMTIPADLIB_JMTIPADSendPAN(JNIEnv *env, jobject self, jstring value, jbyteArray opStatus)
{
	const char *s = (*env)->GetStringUTFChars(env, value, NULL);
	int ok = opened && digits(s, 12, 19);
	if (ok)
		strcpy(pan, s);
	(*env)->ReleaseStringUTFChars(env, value, s);
	return set_byte(env, opStatus, ok ? OP_OK : OP_ERR);
}

JNIEXPORT jint JNICALL Java_JMTIPADLIB_JMTIPADCancelOperation(JNIEnv *env, jobject self)
{
	if (!opened)
		return OP_ERR;
	cancelled = 1;
	return OP_OK;
}

JNIEXPORT void JNICALL Java_JMTIPADLIB_JMTIPADEndSession__(JNIEnv *env, jobject self)
{
	end_session();
}

JNIEXPORT void JNICALL Java_JMTIPADLIB_JMTIPADEndSession__I(JNIEnv *env, jobject self, jint displayMsg)
{
	end_session();
	screen("message", displayMsg, 0);
}

JNIEXPORT jint JNICALL Java_JMTIPADLIB_JMTIPADDisplayMsg(JNIEnv *env, jobject self, jbyte waitTime, jlong msg)
{
	if (!opened)
		return OP_ERR;
	screen("message", (long)msg, 0);
	return OP_OK;
}

JNIEXPORT jint JNICALL Java_JMTIPADLIB_JMTIPADConfirmAmount(JNIEnv *env, jobject self, jbyte waitTime, jbyte tones, jbyteArray fnKeyPressed, jbyteArray opStatus)
{
	if (!amount[0])
		return set_byte(env, opStatus, OP_ERR);
	fprintf(stderr, "pad: confirm amount %s\n", amount);
	return key_pressed(env, waitTime, fnKeyPressed, opStatus);
}

JNIEXPORT jint JNICALL Java_JMTIPADLIB_JMTIPADSelectCreditDebit(JNIEnv *env, jobject self, jbyte waitTime, jbyte tones, jbyteArray fnKeyPressed, jbyteArray opStatus)
{
	screen("credit or debit", 0, 0);
	return key_pressed(env, waitTime, fnKeyPressed, opStatus);
}

JNIEXPORT jint JNICALL Java_JMTIPADLIB_JMTIPADGetResponse(JNIEnv *env, jobject self, jbyte waitTime, jbyte selMsg, jbyte lineToClear, jbyte tones, jbyteArray fnKeyPressed, jbyteArray opStatus)
{
	screen("message", selMsg, 0);
	return key_pressed(env, waitTime, fnKeyPressed, opStatus);
}

JNIEXPORT jint JNICALL Java_JMTIPADLIB_JMTIPADSendBitmap(JNIEnv *env, jobject self, jint slot, jint flag, jbyteArray data, jlong dataLen, jbyteArray opStatus)
{
	if (!opened || slot < 0 || slot >= SLOTS || dataLen < 0 || (*env)->GetArrayLength(env, data) < dataLen)
		return set_byte(env, opStatus, OP_ERR);
	free(bitmap[slot]);
	bitmap[slot] = malloc(dataLen + 1);
	(*env)->GetByteArrayRegion(env, data, 0, dataLen, (jbyte *)bitmap[slot]);
	screen("bitmap slot, size", slot, (long)dataLen);
	return set_byte(env, opStatus, OP_OK);
}

/* The response frame: status, the request's first byte, msgType, the frame's length, the request. */
JNIEXPORT jint JNICALL Java_JMTIPADLIB_JMTIPADGetSpecialCmd(JNIEnv *env, jobject self, jbyteArray request, jint size, jint msgType, jbyteArray response, jbyteArray respLen)
{
	jbyte frame[127], max;
	(*env)->GetByteArrayRegion(env, respLen, 0, 1, &max);
	if (!opened || size < 1 || size > (*env)->GetArrayLength(env, request) || max < 5)
		return OP_ERR;
	int len = 4 + size;
	if (len > max)
		len = max;
	if (len > (*env)->GetArrayLength(env, response))
		len = (*env)->GetArrayLength(env, response);
	(*env)->GetByteArrayRegion(env, request, 0, len - 4, frame + 4);
	frame[0] = OP_OK;
	frame[1] = frame[4];
	frame[2] = (jbyte)msgType;
	frame[3] = (jbyte)len;
	(*env)->SetByteArrayRegion(env, response, 0, len, frame);
	set_byte(env, respLen, len);
	return OP_OK;
}

JNIEXPORT jint JNICALL Java_JMTIPADLIB_JMTIPADGetIPADInfo(JNIEnv *env, jobject self, jobject info)
{
	const char *input = getenv("IPAD_STUB_INPUT");
	if (!opened)
		return OP_ERR;
	set_field(env, info, "Model", "Ljava/lang/String;", 0, "PIN pad stand-in");
	set_field(env, info, "DevicePath", "Ljava/lang/String;", 0, input ? input : "");
	set_field(env, info, "Serial", "Ljava/lang/String;", 0, "0000001");
	set_field(env, info, "FWVersion", "Ljava/lang/String;", 0, "1.0");
	set_field(env, info, "Version", "I", 1, NULL);
	set_field(env, info, "PID", "I", 1, NULL);
	set_field(env, info, "VID", "I", 0, NULL);
	return OP_OK;
}

JNIEXPORT void JNICALL Java_JMTIPADLIB_JMTIPADGetDeviceState(JNIEnv *env, jobject self, jbyteArray devState)
{
	set_byte(env, devState, device_state());
}

JNIEXPORT void JNICALL Java_JMTIPADLIB_JMTIPADGetCardSwipeStatus(JNIEnv *env, jobject self, jbyteArray status)
{
	set_byte(env, status, card_held && card_swiped);
}

JNIEXPORT void JNICALL Java_JMTIPADLIB_JMTIPADGetSessionState(JNIEnv *env, jobject self, jbyteArray sessionState)
{
	set_byte(env, sessionState, session_state());
}

JNIEXPORT void JNICALL Java_JMTIPADLIB_JMTIPADGetCardDataStatus(JNIEnv *env, jobject self, jbyteArray status)
{
	set_byte(env, status, card_held);
}
