/*
 * Host contract giving core code its GL surface view and owning activity.
 */
package com.norbevik.android.facegoocore;

import android.app.Activity;

public interface FaceGooCoreHost {

	FaceGooGLSurfaceView getGLSurfaceView();
	Activity getActivity();
}
