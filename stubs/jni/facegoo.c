/*
 * Stand-in for libfacegoo, the native goo engine (an OpenGL renderer, not rebuilt here).
 * It keeps the loaded image as ARGB pixels, lets a touch stroke drag colour across it with an
 * undo stack, hands captures of the current image back to Core, and reads a side-loaded
 * GooseEgg from gooseegg.txt in the user data folder. It draws nothing: there is no GL here.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FN(cls, name) Java_com_norbevik_android_facegoocore_##cls##_##name
#define BRUSH 4

static jint *loaded, *current;
static int width, height;
static jint **undo_stack;
static int undo_count, undo_capacity;
static int view_width, view_height;
static int physics_off;
static int stroke_started;
static jint stroke_colour;
static jclass app_raw_class;
static jstring app_uid, app_type;

static jint *copy_pixels(const jint *pixels)
{
	jint *copy = malloc(sizeof(jint) * width * height);
	memcpy(copy, pixels, sizeof(jint) * width * height);
	return copy;
}

static void clear_undo(void)
{
	while (undo_count > 0)
		free(undo_stack[--undo_count]);
}

JNIEXPORT void JNICALL FN(Core, nativeInit)(JNIEnv *env, jclass core, jclass raw, jstring uid, jstring type)
{
	app_raw_class = raw ? (*env)->NewGlobalRef(env, raw) : NULL;
	app_uid = (*env)->NewGlobalRef(env, uid);
	app_type = (*env)->NewGlobalRef(env, type);
}

JNIEXPORT jboolean JNICALL FN(Core, nativeEnableLogging)(JNIEnv *env, jclass core)
{
	return getenv("FACEGOO_LOG") != NULL;
}

JNIEXPORT void JNICALL FN(Core, nativeLoadBitmap)(JNIEnv *env, jclass core, jobject bitmap, jint w, jint h)
{
	jmethodID get = (*env)->GetStaticMethodID(env, core, "getBitmapData", "(Landroid/graphics/Bitmap;)[I");
	jintArray data = (*env)->CallStaticObjectMethod(env, core, get, bitmap);
	if (data == NULL || (*env)->GetArrayLength(env, data) < w * h)
		return;
	clear_undo();
	free(loaded);
	free(current);
	width = w;
	height = h;
	loaded = malloc(sizeof(jint) * w * h);
	(*env)->GetIntArrayRegion(env, data, 0, w * h, loaded);
	current = copy_pixels(loaded);
}

JNIEXPORT jboolean JNICALL FN(Core, nativeUndoEnabled)(JNIEnv *env, jclass core)
{
	return undo_count > 0;
}

JNIEXPORT void JNICALL FN(Core, nativeUndo)(JNIEnv *env, jclass core)
{
	if (undo_count > 0) {
		free(current);
		current = undo_stack[--undo_count];
	}
}

JNIEXPORT void JNICALL FN(Core, nativeReset)(JNIEnv *env, jclass core)
{
	clear_undo();
	if (loaded)
		memcpy(current, loaded, sizeof(jint) * width * height);
}

JNIEXPORT void JNICALL FN(Core, nativeTogglePhysics)(JNIEnv *env, jclass core)
{
	physics_off = !physics_off;
}

JNIEXPORT jboolean JNICALL FN(Core, nativePhysicsOff)(JNIEnv *env, jclass core)
{
	return physics_off;
}

JNIEXPORT void JNICALL FN(Core, nativeReportMemoryTag)(JNIEnv *env, jclass core, jstring tag) {}
JNIEXPORT void JNICALL FN(Core, nativeRebuildTextures)(JNIEnv *env, jclass core) {}
JNIEXPORT void JNICALL FN(Core, nativeFreeTextureStore)(JNIEnv *env, jclass core) {}

JNIEXPORT void JNICALL FN(Core, nativeQueueScreenCapture)(JNIEnv *env, jclass core, jobject handler)
{
	int w = current ? width : 512, h = current ? height : 512;
	jintArray pixels = (*env)->NewIntArray(env, w * h);
	if (current) {
		(*env)->SetIntArrayRegion(env, pixels, 0, w * h, current);
	} else {
		jint *black = malloc(sizeof(jint) * w * h);
		for (int i = 0; i < w * h; i++)
			black[i] = (jint)0xFF000000;
		(*env)->SetIntArrayRegion(env, pixels, 0, w * h, black);
		free(black);
	}
	jmethodID create = (*env)->GetStaticMethodID(env, core, "createBitmapFromData", "(II[I)Ljava/lang/Object;");
	jobject bitmap = (*env)->CallStaticObjectMethod(env, core, create, w, h, pixels);
	jmethodID ready = (*env)->GetStaticMethodID(env, core, "ImageReady",
		"(Lcom/norbevik/android/facegoocore/ImageReadyHandler;Landroid/graphics/Bitmap;)V");
	(*env)->CallStaticVoidMethod(env, core, ready, handler, bitmap);
}

/* gooseegg.txt: motd, about text (empty for none), then title|image|image bytes|icon|icon bytes */
JNIEXPORT void JNICALL FN(Core, nativeUpdateBlob)(JNIEnv *env, jclass core, jobject handler)
{
	jmethodID folder = (*env)->GetStaticMethodID(env, core, "HostGetUserDataFilePath", "()Ljava/lang/String;");
	jstring jpath = (*env)->CallStaticObjectMethod(env, core, folder);
	const char *dir = (*env)->GetStringUTFChars(env, jpath, NULL);
	char path[4096], lines[2][1024], line[4096];
	snprintf(path, sizeof path, "%s/gooseegg.txt", dir);
	(*env)->ReleaseStringUTFChars(env, jpath, dir);
	FILE *f = fopen(path, "r");
	if (f == NULL)
		return;
	for (int i = 0; i < 2; i++) {
		if (fgets(lines[i], sizeof lines[i], f) == NULL)
			lines[i][0] = '\0';
		lines[i][strcspn(lines[i], "\r\n")] = '\0';
	}
	jmethodID create = (*env)->GetStaticMethodID(env, core, "CreateGooseEgg",
		"(Ljava/lang/String;Ljava/lang/String;)Lcom/norbevik/android/facegoocore/GooseEgg;");
	jobject egg = (*env)->CallStaticObjectMethod(env, core, create,
		lines[0][0] ? (*env)->NewStringUTF(env, lines[0]) : NULL,
		lines[1][0] ? (*env)->NewStringUTF(env, lines[1]) : NULL);
	jmethodID add = (*env)->GetStaticMethodID(env, core, "AddSample",
		"(Lcom/norbevik/android/facegoocore/GooseEgg;Ljava/lang/String;Ljava/lang/String;ILjava/lang/String;I)V");
	while (fgets(line, sizeof line, f) != NULL) {
		char *field[5], *rest = line;
		int n = 0;
		line[strcspn(line, "\r\n")] = '\0';
		while (n < 5 && (field[n] = strsep(&rest, "|")) != NULL)
			n++;
		if (n < 5)
			continue;
		(*env)->CallStaticVoidMethod(env, core, add, egg, (*env)->NewStringUTF(env, field[0]),
			(*env)->NewStringUTF(env, field[1]), atoi(field[2]),
			(*env)->NewStringUTF(env, field[3]), atoi(field[4]));
	}
	fclose(f);
	jmethodID handle = (*env)->GetStaticMethodID(env, core, "HandleBlob",
		"(Lcom/norbevik/android/facegoocore/BlobHandler;Ljava/lang/Object;)V");
	(*env)->CallStaticVoidMethod(env, core, handle, handler, egg);
}

JNIEXPORT void JNICALL FN(FaceGooRenderer, nativeResize)(JNIEnv *env, jclass renderer, jint w, jint h)
{
	view_width = w;
	view_height = h;
}

JNIEXPORT void JNICALL FN(FaceGooRenderer, nativeRender)(JNIEnv *env, jclass renderer) {}

JNIEXPORT void JNICALL FN(FaceGooGLSurfaceView, nativeStartTouch)(JNIEnv *env, jclass view)
{
	stroke_started = 0;
}

/* The first point of a stroke saves an undo copy and picks the colour under it; every point
 * paints a small square of that colour. */
JNIEXPORT void JNICALL FN(FaceGooGLSurfaceView, nativeTouch)(JNIEnv *env, jclass view, jfloat x, jfloat y)
{
	if (current == NULL)
		return;
	int px = (int)(view_width > 0 ? x * width / view_width : x);
	int py = (int)(view_height > 0 ? y * height / view_height : y);
	if (px < 0 || py < 0 || px >= width || py >= height)
		return;
	if (!stroke_started) {
		if (undo_count == undo_capacity) {
			undo_capacity = undo_capacity ? undo_capacity * 2 : 8;
			undo_stack = realloc(undo_stack, sizeof(jint *) * undo_capacity);
		}
		undo_stack[undo_count++] = copy_pixels(current);
		stroke_colour = current[py * width + px];
		stroke_started = 1;
	}
	for (int j = py - BRUSH; j <= py + BRUSH; j++)
		for (int i = px - BRUSH; i <= px + BRUSH; i++)
			if (i >= 0 && j >= 0 && i < width && j < height)
				current[j * width + i] = stroke_colour;
}

JNIEXPORT void JNICALL FN(FaceGooGLSurfaceView, nativeTouchEnded)(JNIEnv *env, jclass view, jfloat x, jfloat y)
{
	FN(FaceGooGLSurfaceView, nativeTouch)(env, view, x, y);
}

JNIEXPORT void JNICALL FN(FaceGooGLSurfaceView, nativeEndTouch)(JNIEnv *env, jclass view)
{
	stroke_started = 0;
}
