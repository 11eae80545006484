/*
 * Callback taking untyped image data, plus whether it needs the main thread.
 */
package com.norbevik.android.facegoocore;

public interface BlobHandler {
	void handleBlob(Object imageData);
	boolean requiresMainThread();
}
