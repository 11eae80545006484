/*
 * Bridges GLSurfaceView's render callbacks to native resize and draw calls, logging any exception
 * from them instead of letting it leave the GL thread.
 */
package com.norbevik.android.facegoocore;

import android.opengl.GLSurfaceView;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class FaceGooRenderer implements GLSurfaceView.Renderer {
    
    public void onDrawFrame(GL10 gl) 
    {
        try {
        	nativeRender();    		
    	} 
        catch (Exception excep) 
    	{
    		Logger.getAnonymousLogger().log(Level.SEVERE, excep.toString());
    	}
    }
 

    public void onSurfaceChanged(GL10 gl, int w, int h) 
    {
        // The viewport covers the whole new surface before native code learns the new size.
        gl.glViewport(0, 0, w, h);
        try
	        {
	    		nativeResize(w, h);
    		} 
        catch (Exception excep) 
    			{
    				Logger.getAnonymousLogger().log(Level.SEVERE, excep.toString());
    			}

    	
    }


    public void onSurfaceCreated(GL10 gl, EGLConfig config) 
    {
    	// Disabling dithering is the only setup; native code gets no call on surface creation.
    	gl.glDisable(GL10.GL_DITHER);
    }
 
    private static native void nativeResize(int width, int height);
    private static native void nativeRender();
 }
