/*
 * Stand-in for the game engine, the native library SN (see README). It runs no game and draws
 * nothing: each call from Java is recorded as one line, its name and its arguments, appended to
 * engine.log in the save root that NEngineSetupRootRelativePath gives. NEngineCoreInitialize
 * forgets the save root; lines made before the next one is given are held until then.
 * Integer results are 0.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char save_root[4096];
static char held[65536];

static void record(const char *format, ...)
{
	char line[8192];
	va_list args;
	va_start(args, format);
	vsnprintf(line, sizeof line - 1, format, args);
	va_end(args);
	strcat(line, "\n");

	pthread_mutex_lock(&lock);
	if (save_root[0]) {
		char path[sizeof save_root + 16];
		snprintf(path, sizeof path, "%sengine.log", save_root);
		FILE *log = fopen(path, "a");
		if (log) {
			fputs(held, log);
			fputs(line, log);
			fclose(log);
			held[0] = 0;
		}
	} else if (strlen(held) + strlen(line) < sizeof held) {
		strcat(held, line);
	}
	pthread_mutex_unlock(&lock);
}

#define JNI(type, cls, name) JNIEXPORT type JNICALL Java_com_bririmex_atomicsneakles_##cls##_##name
#define CALL(cls, name) \
	JNI(void, cls, name)(JNIEnv *env, jobject self) { record(#name); }
#define INT_CALL(cls, name) \
	JNI(void, cls, name)(JNIEnv *env, jobject self, jint value) { record(#name " %d", (int)value); }
#define BOOL_CALL(cls, name) \
	JNI(void, cls, name)(JNIEnv *env, jobject self, jboolean value) { record(#name " %s", value ? "true" : "false"); }
#define POINTER_CALL(name) \
	JNI(void, ActivityPlay, name)(JNIEnv *env, jobject self, jfloat x, jfloat y, jint id) { record(#name " %g %g %d", x, y, (int)id); }

JNI(void, ActivityPlay, NEngineCoreInitialize)(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&lock);
	save_root[0] = 0;
	held[0] = 0;
	pthread_mutex_unlock(&lock);
	record("NEngineCoreInitialize");
}

JNI(void, ActivityPlay, NEngineSetupRootRelativePath)(JNIEnv *env, jobject self, jstring dataRoot, jstring saveRoot)
{
	const char *data = (*env)->GetStringUTFChars(env, dataRoot, NULL);
	const char *save = (*env)->GetStringUTFChars(env, saveRoot, NULL);
	pthread_mutex_lock(&lock);
	snprintf(save_root, sizeof save_root, "%s", save);
	pthread_mutex_unlock(&lock);
	record("NEngineSetupRootRelativePath %s %s", data, save);
	(*env)->ReleaseStringUTFChars(env, dataRoot, data);
	(*env)->ReleaseStringUTFChars(env, saveRoot, save);
}

JNI(jint, ActivityPlay, BackFromJava)(JNIEnv *env, jobject self, jint value)
{
	record("BackFromJava %d", (int)value);
	return 0;
}

JNI(void, ActivityPlay, AndroidMove)(JNIEnv *env, jobject self, jfloat orgx, jfloat orgy, jfloat x, jfloat y, jint id)
{
	record("AndroidMove %g %g %g %g %d", orgx, orgy, x, y, (int)id);
}

JNI(jint, MyRenderer, NEngineLoop)(JNIEnv *env, jobject self)
{
	record("NEngineLoop");
	return 0;
}

CALL(ActivityPlay, NGameAndEngineQuit)
POINTER_CALL(AndroidLButtonDown)
POINTER_CALL(AndroidLButtonUp)
INT_CALL(ActivityPlay, PostNEventADBanner)
INT_CALL(ActivityPlay, PostNEventADInterstitial)
INT_CALL(ActivityPlay, PostNEventADRewardedVideo)
INT_CALL(ActivityPlay, PostNEventKeyDown)
INT_CALL(ActivityPlay, PostNEventKeyUp)
BOOL_CALL(ActivityPlay, NMuteAudio)
BOOL_CALL(InterAd, NSetEngineCoreFlagADInterstitialLoaded)
BOOL_CALL(RewardAd, NSetEngineCoreFlagADRewardedLoaded)
CALL(MyRenderer, NEngineGLInitialize)
CALL(MyRenderer, NEngineGameInitialize)
CALL(MyRenderer, NEngineReLoadAllTextures)
CALL(MyRenderer, NEngineUpdateViewPortConstants)
