/*
 * Confirms a shake-to-reset: turns shake detection back on, calls Core.Reset and records the Shake
 * to Reset metric.
 */
package com.norbevik.android.facegoocore;

import android.content.DialogInterface;

class ResetClickListener implements DialogInterface.OnClickListener {
	
	@Override
    public void onClick(DialogInterface dialog, int which) {
    	Core.resumeAccelerometer();
    	Core.Reset();
    	Core.HostLogMetrics("Shake to Reset");
    }
}
