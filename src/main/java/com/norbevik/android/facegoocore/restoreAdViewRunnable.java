/*
 * Puts a stored view back into the layout it was last attached to. If there is no stored view or
 * no recorded parent, it only logs.
 */
package com.norbevik.android.facegoocore;

import android.app.Activity;
import android.view.ViewGroup;

final class restoreAdViewRunnable implements Runnable {
	

	StoredView storedView;
	Activity targetActivity;
	
	restoreAdViewRunnable(Activity targetActivity_, StoredView storedView_){
		
		targetActivity = targetActivity_;
		storedView = storedView_;
		
	}
	
	
    public void run() {


    	Core.HostLog("AdCode - restoreAdViewRunnable callback: now restoring views.");    	
    	
    	// Put the AD banner back onto the last place it came from
    	if (storedView != null){
	    	ViewGroup newParentLayout = storedView.lastParentLayout;
	    	// addView throws if the view still has a parent, so the view must already have been
	    	// removed from its old layout.
	    	if (newParentLayout != null)        
	    		newParentLayout.addView(storedView.view);
    	}
    }					
}
