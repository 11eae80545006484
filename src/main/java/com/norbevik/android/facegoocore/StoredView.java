/*
 * Keeps a view together with the layout it was last attached to and the name of its target parent
 * layout.
 */
package com.norbevik.android.facegoocore;

import android.view.View;
import android.view.ViewGroup;

public class StoredView {
	
	public ViewGroup lastParentLayout;
	public String targetParentLayoutName;
	public View view;
	
	StoredView(String targetParentLayoutName_, View view_, ViewGroup lastParentLayout_){
		
		lastParentLayout = lastParentLayout_;
		targetParentLayoutName = targetParentLayoutName_;
		view = view_;
		
	}
}
