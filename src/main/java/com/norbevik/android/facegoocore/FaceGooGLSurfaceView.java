/*
 * Forwards touch input from a GL surface view to native code and installs the renderer that draws
 * it. A static block resolves multi-touch MotionEvent methods by reflection once per class load.
 * Helper methods call those methods when they were found, and otherwise fall back to
 * single-pointer calls or defaults. Each onTouchEvent brackets its samples with nativeStartTouch
 * and nativeEndTouch. In between it sends every historical and current position of each pointer
 * through nativeTouch, and reports a lifted pointer through nativeTouchEnded.
 */
package com.norbevik.android.facegoocore;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class FaceGooGLSurfaceView extends GLSurfaceView {

	/**
	 * Renderer created with the view and handed to setRenderer in the constructor.
	 */
	FaceGooRenderer m_fgr = new FaceGooRenderer();
	static 
	{		
		/*
		 * Multi-touch MotionEvent methods may be missing on older Android versions.
		 * For backward compatibility they are looked up by reflection at runtime.
		 */
		initCompatibility();

	};
	// Logs a short tag identifying where a reflective call failed
	private static void HostTag(String tag) { Core.HostTag(tag); }

	//Start of compatible backward compatible touch event handling
		private static Method mGetPointerCount;
		private static Method mGetPointerX;
		private static Method mGetPointerY;
	    private static Method mGetHistoricalX;
	    private static Method mGetHistoricalY;
	    
	    /**
	     * A missing method stops the lookups at that point, and the catch clears the per-pointer
	     * handles so the helpers use their fallbacks.
	     */
	    private static void initCompatibility() {
	        try {
	            mGetPointerCount = MotionEvent.class.getMethod(
	                    "getPointerCount"
	                    );
	            mGetPointerX = MotionEvent.class.getMethod(
	                    "getX", 
	                    int.class);
	            mGetPointerY = MotionEvent.class.getMethod(
	                    "getY", 
	                    int.class);
	            mGetHistoricalX = MotionEvent.class.getMethod(
	                    "getHistoricalX", 
	                    int.class, int.class);
	            mGetHistoricalY = MotionEvent.class.getMethod(
	                    "getHistoricalY", 
	                    int.class, int.class);
	        } catch (NoSuchMethodException e) {
	            // Multi-touch methods not available
	            mGetPointerX = null;
	            mGetPointerY = null;
	            mGetHistoricalX = null;
	            mGetHistoricalY = null;
	        }
	    }

	/**
	 * When the method is absent or the call throws, one pointer is assumed, so only the first
	 * pointer gets reported.
	 */
	private static int touchPointerCount(MotionEvent event) {
        if (mGetPointerCount != null) {
            try {
                return (Integer) mGetPointerCount.invoke(event
                		);
            } catch (InvocationTargetException e) {
            	HostTag("DDJK"); 
            } catch (IllegalAccessException e) {
            	HostTag("YTXP");
            }
        }
        return 1;
    }

	private int touchActionIndex(MotionEvent event)
    {
		// The pointer index sits in the action's upper bits: for action 0x0105, masking gives
		// 0x0100, and shifting right by 8 gives index 1.
		return (event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
	}
	
	private int touchActionMasked(MotionEvent event)
    {
		// The low byte is the action kind; for 0x0105 it is 0x05, ACTION_POINTER_DOWN.
		return event.getAction() & MotionEvent.ACTION_MASK;
	}


	private float touchPointerY(MotionEvent event, int idx)
    {
	    if (mGetPointerY != null) {
	        try {
	            return (Float) mGetPointerY.invoke(event, idx);
	        } catch (InvocationTargetException e) {
	        	HostTag("UZBI");
	        } catch (IllegalAccessException e) {
	        	HostTag("QHUS");
	        }

	    }
        // The fallback returns the first pointer's Y, whatever idx was asked for; touchPointerX
        // below falls back the same way.
        return event.getY();
    }
	
	private float touchPointerX(MotionEvent event, int idx)
    {
        if (mGetPointerX != null) {
            try {
                return (Float) mGetPointerX.invoke(event, idx);
            } catch (InvocationTargetException e) {
            	HostTag("ZVEM"); 
            } catch (IllegalAccessException e) {
            	HostTag("UTLF");
            }
        }
        return event.getX();
    }

	
	private float getHistoricalX(MotionEvent event, int idx, int historyIdx)
    {
		float x = 0.0f;
		// Pointer 0 uses the single-pointer history call, which needs no reflection. Other
		// pointers need the reflected method and get 0.0f when it is missing or fails.
		if(idx == 0)
		{
			// Fastest Method to obtain X position
			x = event.getHistoricalX(historyIdx);
		}
		else
		{
		    if (mGetHistoricalX != null) {
		        try {
		            x = (Float) mGetHistoricalX.invoke(event, idx, historyIdx);
		            return x;
		        } catch (InvocationTargetException e) {
		        	HostTag("FUUJ");
		        } catch (IllegalAccessException e) {
		        	HostTag("ZVRC");
		        }
		    }
		}
	    return x;

    }
	
	private float getHistoricalY(MotionEvent event, int idx, int historyIdx)
    {
		float y = 0.0f;
		// Same split as getHistoricalX: pointer 0 directly, others by reflection, else 0.0f.
		if(idx == 0)
		{	
			// Fastest Method to obtain Y position
			y = event.getHistoricalY(historyIdx);
		}
		else
		{
		    if (mGetHistoricalY != null) {
		        try 
		        {
		            y = (Float) mGetHistoricalY.invoke(event, idx, historyIdx);
		            return y;
		        } 
		        catch (InvocationTargetException e) 
		        {
		        	HostTag("YRIU");
		        } 
		        catch (IllegalAccessException e) 
		        {
		        	HostTag("ICST");
		        }
		    }
		}

	    return y;
    }

	public FaceGooGLSurfaceView(Context context)
	{
		super(context);
		// GL error checks and GL call logging are turned on only when Core reports debugging.
		if(Core.debugging()) 
		{
			setDebugFlags(GLSurfaceView.DEBUG_CHECK_GL_ERROR | GLSurfaceView.DEBUG_LOG_GL_CALLS);
		}
        // setRenderer also starts the view's render thread, which then drives m_fgr.
        setRenderer(m_fgr);
	}
    
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
       
        int historyLen = event.getHistorySize();
        
        int action = touchActionMasked(event);
        int idx = touchActionIndex(event);
        int pointerCount = touchPointerCount(event);

        nativeStartTouch();
        // Secondary pointer up and down are folded into plain up and down, so native code sees one
        // kind of event for any pointer.
        if(action == MotionEvent.ACTION_POINTER_UP)
        	action = MotionEvent.ACTION_UP;
        else if(action == MotionEvent.ACTION_POINTER_DOWN)
        	action = MotionEvent.ACTION_DOWN;

        Core.HostLog("historyLen = " + Integer.toString(historyLen));
        
        // For each pointer, buffered history samples go first, oldest first, then the current
        // position, so points arrive in time order. For example, two pointers with three history
        // samples each give eight nativeTouch calls.
        for(int i = 0; i < pointerCount; i++)
        {
	        for(int h = 0; h < historyLen; h++)
	        {
	        	float x = getHistoricalX(event, i, h);
	        	float y = getHistoricalY(event, i, h);
	            nativeTouch(x,y);
	        }
	        float x = touchPointerX(event, i);
	        float y = touchPointerY(event, i);
	        
	        nativeTouch(x,y);
        }
        
        // Only the pointer named by the action index is reported as ended, at its current
        // position.
        if(action == MotionEvent.ACTION_UP)
        {
        	float x = touchPointerX(event, idx);
        	float y = touchPointerY(event, idx);
        	nativeTouchEnded(x,y);
        }
        nativeEndTouch();
        
        // Returning true consumes the event, so the view keeps receiving the rest of the gesture.
        return true;
    }
    
    private static native void nativeStartTouch();
    private static native void nativeTouch(float x, float y);
    private static native void nativeTouchEnded(float x, float y);
    private static native void nativeEndTouch();
    
    
    
    
}
