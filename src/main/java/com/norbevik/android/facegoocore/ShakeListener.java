/*
 * Detects a shake from accelerometer readings and asks the user whether to reset, pausing
 * detection while the dialog is up.
 */
package com.norbevik.android.facegoocore;

import android.app.AlertDialog;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

class ShakeListener implements SensorEventListener {
	
	@Override
    public void onSensorChanged(SensorEvent se) {
        
        float x = se.values[0];
        float y = se.values[1];
        float z = se.values[2];
        Core.mAccelLast = Core.mAccelCurrent;        	
        // Magnitude of the acceleration vector, about 9.81 when the device is at rest.
        Core.mAccelCurrent = (float)Math.sqrt(x*x + y*y + z*z);
        float delta = Core.mAccelCurrent - Core.mAccelLast;
        // A decaying sum of changes that keeps 90 percent of the old value; for example, a jump
        // from 9.8 to 18 adds 8.2 and passes 7.5 at once.
        Core.mAccel = Core.mAccel * 0.9f + delta;
        if (Core.mAccel > 7.5) 
        {
        	// The sensor is stopped first so further readings cannot open more dialogs; both
        	// buttons register it again.
        	Core.stopAccelerometer();
        	
        	AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Core.getCurrentActivity());
        	dialogBuilder.setTitle(R.string.resetGoo_Title)
        	        .setMessage(R.string.resetGoo_Message)
        	        .setPositiveButton(R.string.resetGoo_ResetButton, new ResetClickListener())
        	        .setNegativeButton(R.string.cancelButton, new CancelClickListener())
        	        .show();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
