/*
 * Dialog button handler that only turns shake detection back on after the user declines a reset.
 */
package com.norbevik.android.facegoocore;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {
	
	@Override
    public void onClick(DialogInterface dialog, int which) {
    	Core.resumeAccelerometer();        	
    }
}
