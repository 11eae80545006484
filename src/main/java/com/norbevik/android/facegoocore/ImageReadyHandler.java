/*
 * Callback taking a ready Bitmap, plus whether it needs the main thread.
 */
package com.norbevik.android.facegoocore;

import android.graphics.Bitmap;

public interface ImageReadyHandler {
	void handleImage(Bitmap imageData);
	boolean requiresMainThread();
}
