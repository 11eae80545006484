/*
 * Acts as a static hub between the host activity, the native library loaded in the static block,
 * and Android services. init must run first: it records the host, activity, resources, files
 * folder and lock that later methods read, starts the accelerometer and initialises the native
 * side. Images come in through GetCroppedImageFromUri, which decodes with a growing sample size,
 * rotates by the EXIF angle and crops to the view aspect ratio before nativeLoadBitmap. Screen
 * captures come back from native code through ImageReady and are written by saveAs. HandleBlob and
 * ImageReady run native results either inline or on the main-thread handler, and HostLogMetricsEx
 * sends usage events to FlurryAgent.
 */
package com.norbevik.android.facegoocore;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Core {
	
	//
	// debugging.
	//		
	private final static String TAG = "FaceGoo";

	// true if logging to the console.
	private static boolean s_debugLogging = false;	
	
	/**
	 * Reflects the flag that init gets from nativeEnableLogging; it is false until then.
	 */
	public static boolean debugging() {
		return s_debugLogging;
	}
	
	//
	// HostGetUserDataFilePath
	//	retrieves the user data folder, where we store defaults, saved images, etc.
	//	on Android this is the "<share>/files" folder for this application.
	//
	public static String HostGetUserDataFilePath() {
		// s_file is set only by init from the application's files directory, so calling this
		// before init throws NullPointerException.
		return s_file.getPath();
	}
	
	public static void HostTag(String tag) {
		// Tags go through the ordinary logger, so they appear only when debug logging is on.
		HostLog(tag);
	}
	
	public static void HostMemoryTag(String tag) {
		// fgch is set only by init, so tags sent before nativeInit has run are dropped instead of
		// being passed to native code.
		if (fgch != null) {
			nativeReportMemoryTag(tag);
		}
	}
	
	//
	// HostLog
	//	logs a message to the host system. On Android this writes out to the developer console.
	//	Here we also check for s_debugLogging and put out debug messages.
	//
	public static void HostLog(String s_log) {
		// Defaults to INFO level.
		HostLog(s_log, Level.INFO);
	}
	public static void HostLog(String s_log, Level lvl) {
		// Everything is discarded unless native logging was enabled at init; output goes to the
		// java.util.logging logger named by TAG.
		if (s_debugLogging)
			Logger.getLogger(Core.TAG).log(lvl, s_log);
	}
	
	//
	// Log a metrics message, used in tracking app usage.
	//
	public static void HostLogMetrics(String shipTag) {
		HostLogMetricsEx(shipTag, null);
	}
	/**
	 * Synchronized because mapDetails is a shared static map that is built lazily and written on
	 * every call.
	 */
	public synchronized static void HostLogMetricsEx(String shipTag, Map<String, String> details) {
		// Device fields are gathered once, on the first call, and reused after that.
		if (mapDetails == null) {
			mapDetails = new HashMap<String, String>();			
			mapDetails.put("OS Version", System.getProperty("os.version"));
			mapDetails.put("API Level", Build.VERSION.SDK);       // API Level
			mapDetails.put("Device", Build.DEVICE);               // Device
			mapDetails.put("Model", Build.MODEL);                 // Model
			mapDetails.put("Product", Build.PRODUCT);             // Product		
		}
		
		// A caller map gets the device fields merged into it, with device values overwriting equal
		// keys; with no map, the shared mapDetails itself is sent, so the flurryStarts entry is
		// written into it.
		if (details != null)
			details.putAll(mapDetails);
		else
			details = mapDetails;
		
		// report the current flurry start count
		details.put("flurryStarts", Integer.toString(flurryStarts));
		
		// In debug mode the event is echoed at WARNING level, for example Show Page {Page=Home},
		// {Model=...} (Flurry Event), with the pairs in HashMap order.
		if (Core.s_debugLogging) {
	    	StringBuilder sb = new StringBuilder();
	    	sb.append(shipTag);
	    	{
	    		String separator = " ";
				if (details != null) {
					for (String k: details.keySet()) {
						sb.append(separator);
						// The first pair is preceded by a space, and each later one by a comma and
						// a space.
						separator = ", ";
						sb.append("{");
						sb.append(k);
						sb.append("=");
						sb.append(details.get(k));
						sb.append("}");
					}
				}
			}
			sb.append(" (Flurry Event)");
			Core.HostLog(sb.toString(), Level.WARNING);
		}
		// The event is sent whether or not a session is open; the check below only logs that case.
		FlurryAgent.onEvent(shipTag, details);

		// Report on bad state.
		if (flurryStarts <= 0) {
			// flurryStarts at zero or below means no startFlurry call is currently left unmatched
			// by stopFlurry.
			Core.HostLog("Called HostLogMetricsEx when Flurry was not ready.");
		}
		
	}
	
	//
	// HostLogMetricsPageView
	//		logs a page view as a metrics event.
	//
	public static void HostLogMetricsPageView(String tag) {
		// Example: HostLogMetricsPageView with Home sends the event Show Page with the pair
		// Page=Home.
		HostLogMetricsPair("Show Page", "Page", tag);
	}
	
	//
	// HostLogMetricsPair
	//	logs a metrics event with a single key/value pair.
	//		Example: 
	//		HostLogMetricsPair("Image Loaded", "Image Source", "URI")
	//
	public static void HostLogMetricsPair(String step, String substep, String report) {
		// A fresh map per call lets HostLogMetricsEx merge device fields into it without touching
		// other events.
		Map<String, String> m = new HashMap<String, String>();
		m.put(substep, report);
		Core.HostLogMetricsEx(step, m);
	}
	
	//
	// GetResID
	//	lookup a resource ID by name in the app package.
	//
	public static int GetResID(String rid) {
		// For rid string/okButton this asks for <package>:string/okButton; getIdentifier returns 0
		// when no such resource exists, and the lookup needs the activity stored by init.
		String full_name = nameResourceClass + ":" + rid;
		return Core.getCurrentActivity().getResources().getIdentifier(full_name, null, null);
	}
	
	//
	// GetExtraSamples
	//	retrieve an arraylist of extra samples. This may be null!
	//	please be sure to check this!
	//
	public static ArrayList<Sample> GetExtraSamples() {
		ArrayList<Sample> samples = null;
		// gooseEggLatest stays null until the native side has answered UpdateSamples through
		// blobHandlerSamples on the main thread.
		if (gooseEggLatest != null) {
			samples = gooseEggLatest.samples;
		}
		return samples;
	}
	public static GooseEgg CreateGooseEgg(String motd, String textAbout) {
		return new GooseEgg(motd, textAbout);
	}
	
	public static void AddSample(GooseEgg egg, String title, String file_image_path, int expected_image_size_in_bytes, 
					  String file_icon_path, int expected_icon_size_in_bytes) {
		
		// The image and its icon must both exist, match their expected byte sizes (-1 accepts any
		// size) and decode as images; otherwise the sample is skipped without notice.
		if (Core.ValidImageFileExists(file_image_path, expected_image_size_in_bytes)) {
	    	if (Core.ValidImageFileExists(file_icon_path, expected_icon_size_in_bytes)) {
	    		egg.AddSample(title, file_image_path, file_icon_path);
	    	}
	    }
	}
	
	//
	// UpdateSamples
	public static void UpdateSamples() {
		// Asks the native side for the sample blob; the answer arrives later through HandleBlob
		// and ends up in gooseEggLatest.
		nativeUpdateBlob(blobHandlerSamples);
	}
	
	//
	// Queue Screen Capture
	public static void QueueScreenCapture(ImageReadyHandler imageReadyHandler) {
		// The native side captures a frame and later passes the bitmap, together with this
		// handler, to ImageReady.
		nativeQueueScreenCapture(imageReadyHandler);
	}	
	
	//
	// Save To Disk
	public static void QueueSaveToDisk() {
		// Uses the shared handler, which writes a timestamped JPG to external storage on the main
		// thread and then shows a confirmation dialog.
		nativeQueueScreenCapture(imageReadyHandlerSaveAsJpg);
	}
	
	//
	// QueueSaveJpgToScratch
	public static void QueueSaveJpgToScratch() {
		// Takes the single permit, so a second scratch save or waitSaveJpgComplete blocks until
		// this capture has been written; NotifySaveComplete returns the permit.
		saveSemaphore.acquireUninterruptibly();
		QueueScreenCapture(new ImageReadyHandler() {			
			// Runs on whatever thread the native capture calls back on, so finishing the save does
			// not wait for the main thread.
			@Override
			public boolean requiresMainThread() { return false;	}
			@Override
			public void handleImage(Bitmap bitmap) {
				// The scratch name never changes, so each capture replaces the previous one.
				File outFile = Core.GetScratchImageFilePath(".jpg");
				Core.saveAsJpg(outFile, bitmap);
				// saveAs handles its own I/O errors, so this also runs after a failed write and
				// still returns the permit.
				Core.NotifySaveComplete();
			}
		} );
	}
	
	//
	// NotifySaveComplete
	public static void NotifySaveComplete() {
		// notifyAll needs the monitor of saveSemaphore, hence the synchronized block; release
		// returns the permit taken in QueueSaveJpgToScratch.
		synchronized (saveSemaphore) {
			saveSemaphore.notifyAll();
			saveSemaphore.release();			
		}
	}
	
	//
	// Wait for Saving to Complete
	//	anyone who calls will block until the save is complete.
	public static void waitSaveJpgComplete() {
		// consume the saveSemaphore, then release it.
		saveSemaphore.acquireUninterruptibly();
		// The permit is handed straight back so that later waiters and the next scratch save are
		// not blocked.
		saveSemaphore.release();
	}	
	
	//
	// init
	public static void init(FaceGooCoreHost host, Class<?> cls, String appType) {
		// Only the first call has any effect; later calls are ignored, even with another host.
		if (fgch == null)
		{
			fgch = host;
			classResources = cls;
			
			// we store a reference to the Activity that created us. This lets us
			// do funky things with dialog and such. Just be very very careful, later!
			Core.setCurrentActivity(fgch.getActivity());
			
		    // get the name of the resource class
		    {
		    	// Android Magic: where do we find the Class that defines the resources?
				nameResourceClass = fgch.getActivity().getClass().getPackage().getName();
		    }
		    // load the raw resource class
		    {
		    	// we need the class that houses the raw asset resources.
		    	Class<?> newClass = null;
				try {
					// Loads the nested class named cls$raw; if it is missing, newClass stays null
					// and nativeInit receives null.
					newClass = cls.getClassLoader().loadClass(cls.getName() + "$raw");
				} catch (ClassNotFoundException e) {
					HostLogMetrics("XIXJ");
					e.printStackTrace();
				}
				
				//
				// logging is ready to go!
				HostLog("Core.init called");
				
				//
				// initialize the global lock
				if (lock == null) {
					// new String makes an instance distinct from the interned literal, so code
					// that synchronizes on the same literal elsewhere cannot share this monitor.
					lock = new String("The Global Lock");
				}
				
				// initialize the data folder for the current app.
				s_file = fgch.getActivity().getApplicationContext().getFilesDir();
					
				s_resources = fgch.getActivity().getResources();
				
				// From here on, HostLog output depends on what the native side reports.
				s_debugLogging = nativeEnableLogging();
				
				// Record the android_id
				androidUID = Settings.Secure.getString(fgch.getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
				// Settings.Secure can return null for ANDROID_ID, and the fixed placeholder keeps
				// nativeInit from receiving null.
				if (androidUID == null) {
					androidUID = "android-uid-unknown";
				}

				// initialize the accelerometer, for shake to reset.
				initAccelerometer();
				
				// initialize native
				nativeInit(newClass, androidUID, appType);
				
				// request updated samples from the native layer.
				UpdateSamples();
				
		    }
		}
	}
	
	//
	// startFlurry
	//	starts a Flurry analytics session.
	//
	public static void startFlurry(Context ctx) {
		// Logs the counter before and after the change, for example 0 => 1 for the first session.
		HostLog("startFlurry on " + ctx.getClass().getCanonicalName() + " called. " + Integer.toString(flurryStarts) + " => " + Integer.toString(flurryStarts + 1));		
		// The key is read from the string resource flurry_api_key, so init must already have set
		// s_resources and the package name.
		final String apiKey = s_resources.getText(GetResID("string/flurry_api_key")).toString();		
		FlurryAgent.onStartSession(ctx, apiKey);
		// Counts open sessions so HostLogMetricsEx can tell whether any is open; each start needs
		// a matching stopFlurry.
		flurryStarts += 1;
	}
	//
	// stopFlurry
	//
	public static void stopFlurry(Context ctx) {
		// Decremented before the session ends, so the log line shows the old value as flurryStarts
		// + 1.
		flurryStarts -= 1;
		FlurryAgent.onEndSession(ctx);
		HostLog("stopFlurry on " + ctx.getClass().getCanonicalName() + " called. " + Integer.toString(flurryStarts + 1) + " => " + Integer.toString(flurryStarts));
	}
	//
	// handlePause
	//	pauses the GLSurfaceView and the native resources.
	//
	public static void handlePause() {
		// handle the UI thread events
		fgch.getGLSurfaceView().onPause();
		
		// handle our resources
		nativeRebuildTextures();
		
		// Unregisters the shake listener so no sensor events arrive while paused; handleResume
		// registers it again.
		stopAccelerometer();
	}
	
	//
	// handleResume
	//	resumes the GLSurfaceView and the accelerometer.
	//
	public static void handleResume() {
		// Any failure, such as fgch not yet being set, is printed and swallowed so that resuming
		// does not throw.
		try {
			// handle the UI thread events
			fgch.getGLSurfaceView().onResume();
	
			// Fetches the sensor manager again and resets the shake filter, so readings from
			// before the pause do not carry over.
			initAccelerometer();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}	
	
	public static boolean PhysicsOff() {
		return nativePhysicsOff();
	}
	public static boolean UndoEnabled() {
		return nativeUndoEnabled();
	}
	public static void TogglePhysics() {		
		nativeTogglePhysics();
	}
	/**
	 * Native results arrive here. Handlers that need the UI thread are posted to m_handler, the
	 * rest run at once on the calling thread, and a null handler drops the result.
	 */
	public static void HandleBlob(BlobHandler blobHandler, Object returnValue) {
		if (blobHandler != null) {
			if (blobHandler.requiresMainThread()) {
				m_handler.post(new MainThreadBlobRunnable(blobHandler, returnValue));
			} else {
				blobHandler.handleBlob(returnValue);
			}
		}
	}
	
	/**
	 * Same dispatch as HandleBlob, applied to captured bitmaps, which are handed over unchanged.
	 */
	public static void ImageReady(ImageReadyHandler imageReadyHandler, Bitmap bitmap) {
		if (imageReadyHandler != null) {
			if (imageReadyHandler.requiresMainThread()) {
				m_handler.post(new MainThreadImageReadyRunnable(imageReadyHandler, bitmap));
			} else {
				imageReadyHandler.handleImage(bitmap);
			}
		}
	}
	
	
	// check the card state.
	public static boolean isSDCardAvailable(Context ctx) {
		// Returns false when the external storage root cannot be written, and in that case also
		// shows a dialog on the current activity and logs a metric.
		boolean isMounted = false;
		try {
			isMounted = Environment.getExternalStorageDirectory().canWrite();
	
			if (!isMounted) {
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getCurrentActivity());
				alertBuilder.setTitle(R.string.noSDCard_title);
				alertBuilder.setMessage(R.string.noSDCard_message);
				alertBuilder.setPositiveButton(R.string.okButton, null);		
				AlertDialog alert = alertBuilder.create();
				alert.show();
				HostLogMetrics("No SDCard Available");
			}
		}
		catch (Exception e) {
			// Any exception is reduced to a tag, and the result is whatever canWrite had returned.
			HostTag("NXIX");
		}
	
		return isMounted;
	}
	
	static Context getCurrentActivity() {
		// Set by init and by setCurrentActivity; dialogs and the sensor manager are built from it,
		// so it must point at a live activity.
		return currentActivity;
	}
	public static void setCurrentActivity(Activity currentActivity) {
		Core.currentActivity = currentActivity;
	}
	
	private static StoredView storedView = null;
	public static final String prefixLastLoaded = "FaceGooLastLoaded";
	public static final String prefixLastLoadedBackground = "FaceGooLastLoadedBackground";
	/**
	 * Runs on the main thread and keeps the native answer to UpdateSamples; the object must be a
	 * GooseEgg, or the cast throws.
	 */
	private static final BlobHandler blobHandlerSamples = new BlobHandler() {
		@Override
		public boolean requiresMainThread() {
			return true;
		}
		
		@Override
		public void handleBlob(Object returnValue) {
			GooseEgg gooseEgg = (GooseEgg)returnValue;
			Core.HostLog("Golden Goose Egg! " + gooseEgg.motd);
			Core.gooseEggLatest = gooseEgg;
		}
	};
	
	/**
	 * Read by GetExtraSamples; it is null until the first sample blob arrives.
	 */
	public static GooseEgg gooseEggLatest = null;
	/**
	 * Device fields shared by all metrics events, built by the first HostLogMetricsEx call.
	 */
	static Map<String, String> mapDetails = null;
	/**
	 * Needs the main thread because it shows a dialog after the save.
	 */
	private static final ImageReadyHandler imageReadyHandlerSaveAsJpg = new ImageReadyHandler() {
		@Override
		public boolean requiresMainThread() {
			return true;
		}
		@Override
		public void handleImage(Bitmap bitmap) {
			// save to disk!
			File outFile = Core.GetSaveImageFilePath(".jpg");			
			// Writes to a new timestamped file in the FaceGoo folder on external storage, and that
			// path is also kept for LastSaveImageFilePath.
			Core.saveAsJpg(outFile, bitmap);

			// display to user.
			Core.showOKDialog(s_resources.getText(GetResID("string/save_screen_title")), 
							  s_resources.getText(GetResID("string/save_screen_message")));
		}
	};
	
	public static void handleWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			// Regaining focus triggers a native texture rebuild, just as handlePause does.
			nativeRebuildTextures();
		}
	}
	
	public static void Undo() {
		nativeUndo();
	}
	
	public static void Reset() {
		nativeReset();
	}
	
	/**
	 * Remembers the view together with the layout in sourceActivity whose resource name is tag, so
	 * restoreSavedView can move it into the layout of the same name in another activity.
	 */
	public static void storeView(String tag, View view, Activity sourceActivity) {
		if (view == null) {
			HostTag("NQPC");
		}
		else {
			// tag must be a type/name resource name for GetResID; an unknown name gives id 0 and a
			// null parent layout.
			int targetResourceId = GetResID(tag);
			ViewGroup currentPageLayout = (ViewGroup) sourceActivity.findViewById(targetResourceId);		
			storedView = new StoredView(tag, view, currentPageLayout);
		}
	}
	
	//
	// restoreSavedView
	//	moves the stored view into the matching layout of the target activity, after a short delay.
	//
	public static void restoreSavedView(Activity targetActivity) {
		// Nothing happens when no view was stored or when the target layout is the one already
		// recorded.
		if (storedView != null) {
			ViewGroup oldParentLayout = storedView.lastParentLayout;
			int newLayoutId = GetResID(storedView.targetParentLayoutName);
			ViewGroup newParentLayout = (ViewGroup) targetActivity.findViewById(newLayoutId);
			// A null old parent also enters this branch but only logs a tag below, so a view
			// stored without a found layout is not restored.
			if (oldParentLayout == null || newParentLayout != oldParentLayout) {
				if (oldParentLayout != null) {
					// Clears the old layout first, so its children are detached before anything is
					// added elsewhere.
					oldParentLayout.removeAllViews();
					if (newParentLayout != null) {
						storedView.lastParentLayout = newParentLayout;
						// The view is put back 100 ms later, by a runnable posted to a new Handler
						// on the calling thread, not at once.
						int delayBeforeAd = 100;
						HostLog("AdCode - Core.restoreSavedView called. Waiting 100 millis before displaying ad");
						adHandler = new Handler();
						adHandler.postDelayed(new restoreAdViewRunnable(targetActivity, storedView), delayBeforeAd);
					}
					else {
						HostTag("ZHHT");
						// With no matching layout in the target, the old parent is forgotten, so
						// later calls only log a tag until storeView runs again.
						storedView.lastParentLayout = null;
					}
				}
				else {
					HostTag("XKKN");
				}
			}
		}
	}
	
	private static Handler adHandler;	

	public static void showPageWithFile(File image, Activity currentActivity, Class<?> cls, int id_request, Map<String, String> intentArgs) {
		// start the requested page with the image
		Core.HostMemoryTag("ZYQQ");
		// The image reaches the new page as the intent's data Uri, a file Uri, and intentArgs are
		// added as string extras.
		Uri photo_uri = Uri.fromFile(image);
		Intent i = new Intent(currentActivity, cls);
		i.setData(photo_uri);
		if (intentArgs != null) {
			for (Map.Entry<String, String> entry: intentArgs.entrySet()) {
				i.putExtra(entry.getKey(), entry.getValue());
			}
		}
		// The caller gets the result back in onActivityResult under id_request.
		currentActivity.startActivityForResult(i, id_request);
		// The fade animations replace the default transition where the platform offers
		// overridePendingTransition.
		OverridePendingTransition(	currentActivity, 
		   				Core.GetResID("anim/fadein"), Core.GetResID("anim/fadeout"));
		Core.HostLogMetricsPageView(cls.getSimpleName());		
	}
	
	public static void showPageWithLastLoadedImage(Activity currentActivity, Class<?> cls, int id_request, Map<String, String> intentArgs) {
		// Uses the cropped background copy; passing true first replaces a missing file with the
		// image_miss raw resource.
		File last_loaded_file = GetLastLoadedImageFilePath(Core.prefixLastLoadedBackground, true);
		showPageWithFile(last_loaded_file, currentActivity, cls, id_request, intentArgs);
	}
	
	/**
	 * Dialogs must be shown from the UI thread, which is why imageReadyHandlerSaveAsJpg asks for
	 * the main thread.
	 */
	public static void showOKDialog(CharSequence title, CharSequence msg) {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getCurrentActivity());
		alertBuilder.setTitle(title);
		alertBuilder.setMessage(msg);
		alertBuilder.setPositiveButton(s_resources.getText(GetResID("string/okButton")), null);
		AlertDialog alert = alertBuilder.create();
		alert.show();		
	}
	
	public static boolean isOnline(Context ctx) {
	    ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo network = cm.getActiveNetworkInfo();
	    // The active network must be both connected and available; with no active network the
	    // result is false.
	    if (network != null && network.isConnected() && network.isAvailable()) {
	        return true;
	    }
	    return false;
	}

    public static Object LoadCroppedResource(int id, int preview_width, int preview_height) {
        // Decodes at full size; the original is recycled once the cropped copy exists.
        InputStream is = s_resources.openRawResource(id);  
        Bitmap bitmap = BitmapFactory.decodeStream(is);  
        try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		HostLog("Loaded bitmap <width = " + Integer.toString(bitmap.getWidth()) +
				", height = " + Integer.toString(bitmap.getHeight()) + ">");		
		// With silentMode false, an out-of-memory error reaches the caller instead of the preview
		// size shrinking.
		Bitmap bitmapScaled = Core.bitmapConvertToSquare(bitmap, preview_width, preview_height, getAspectRatio(), false);
		bitmap.recycle();
		HostLog("Loaded bitmap <width = " + Integer.toString(bitmapScaled.getWidth()) +
				", height = " + Integer.toString(bitmapScaled.getHeight()) + ">");		
		return bitmapScaled;
    }
    
	public static Object LoadCroppedFile(String file_name, int preview_width, int preview_height) {		
		// read the EXIF rotation
		int rotation = ExtraRotationFromBitmap(Uri.fromFile(new File(file_name)));
		
		// Takes the same path as picked images: EXIF rotation, cropping, then scaling to 512 x
		// 512.
		Bitmap bitmap = Core.GetCroppedImageFromUri(Uri.fromFile(new File(file_name)), rotation);
		
		return bitmap;
	}	
	
	public static Object LoadResource(int id_of_resource) {
        // Decodes the raw resource at full size with no cropping, and closes the stream before the
        // bitmap is returned.
        InputStream is = s_resources.openRawResource(id_of_resource);  
        Bitmap bitmap = BitmapFactory.decodeStream(is);  
        try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		HostLog("Loaded bitmap <width = " + Integer.toString(bitmap.getWidth()) +
				", height = " + Integer.toString(bitmap.getHeight()) + ">");		
		return bitmap;
	}
	
	/**
	 * crop a bitmap to the view aspect ratio and scale it to the target size.
	 * If silentMode is set, the target size is halved on each out of memory error.
	 * @throws OutOfMemoryError
	 */
	public static Bitmap bitmapConvertToSquare(Bitmap bitmap,
											   int preview_width, int preview_height,
											   float aspectRatioView, boolean silentMode) throws OutOfMemoryError {
		// Stays null until a scale succeeds; the loop ends when it is set or when a size reaches
		// 0.
		Bitmap bitmapReturn = null;
		
		// compute the image aspect ratio
		float newAspectRatioImage = (float)bitmap.getHeight() /
									(float)bitmap.getWidth();
		
		// create scaledToSizeImage properly scaled to fit our preview.
		while ((preview_width != 0) && 
			   (preview_height != 0) && 
			   (bitmapReturn == null)) {
			try {
				Bitmap scaledToSizeImage;
				
				// crop if necessary
				if (newAspectRatioImage > aspectRatioView) {			
					// Image taller than the view: keep the full width and a centred band. Example:
					// an 800 x 1200 image (ratio 1.5) for a square view (1.0) gives new_height
					// 800, starting at row 600 - 400 = 200.
					float new_height = (bitmap.getHeight() * (aspectRatioView / newAspectRatioImage));
					scaledToSizeImage =
						Bitmap.createBitmap(bitmap, 0, 															
											(int)(bitmap.getHeight() * 0.5f - 0.5f * new_height), 
											bitmap.getWidth(), 
											(int)new_height);
			
				}
				else if(newAspectRatioImage < aspectRatioView) {
					// Image wider than the view: keep the full height and a centred column.
					// Example: a 1200 x 800 image (ratio 0.667) for a 1.0 view gives new_width
					// 800, starting at column 200.
					float new_width = (bitmap.getWidth() * (newAspectRatioImage / aspectRatioView));
					scaledToSizeImage =
						Bitmap.createBitmap(bitmap, 
											(int)(bitmap.getWidth() * 0.5f - 0.5f * new_width),
											0, 
											(int)new_width, 															
											bitmap.getHeight());
				}
				else {
					// fit to screen perfectly!
					scaledToSizeImage = bitmap;
				}
				
				// Scale the image 
				bitmapReturn = Bitmap.createScaledBitmap(scaledToSizeImage, preview_width, preview_height, true);
			} 
			catch (OutOfMemoryError e) {
				// In silent mode each failure halves both sizes, 512 to 256 to 128 and so on;
				// after 1 the next halving gives 0 and the loop stops.
				if (silentMode) {
					preview_width /= 2;
					preview_height /= 2;
				}
				else {
					// Outside silent mode the first failure ends the method.
					throw new OutOfMemoryError();
				}
			}
		}
		
		// Still null only when a size was 0 from the start or was halved down to 0.
		if (bitmapReturn == null) {
			throw new OutOfMemoryError();
		}
		
		return bitmapReturn;
	}
	
	/**
	 * verify there is a valid bmp/jpg/png that has the passed in file size.
	 */
	public static boolean ValidImageFileExists(String file_path,
											   int    expected_size_in_bytes) {
		// Needs fgch, so this can only be used after init.
		ContentResolver cr = fgch.getActivity().getContentResolver();
		File file = new File(file_path);
		Uri photo_uri = null;
		
		boolean fFileExists = false;
		boolean fImageExists = false;
			
		// 1. Does the file exist?
		if (file.exists()) {
			
			// An expected size of -1 accepts any length; any other value must equal the file
			// length exactly.
			if ((expected_size_in_bytes == -1) || (file.length() == expected_size_in_bytes)) {
				fFileExists = true;
			}
		}
		
		if (fFileExists) {
			
			photo_uri = Uri.fromFile(file);
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Only the bounds are read, so the check allocates no pixel memory.
			options.inJustDecodeBounds = true;
			
			try {
				runBitmapFactory(cr, photo_uri, options);
			}
			catch (Exception e) {
				// a failed decode means the image is not valid.
				e.printStackTrace();
				return false;
			}
			
			
			// outHeight and outWidth stay -1 if the bounds could not be decoded.
	        if ((options.outHeight != -1) &&
	        	(options.outWidth != -1)) {
	        	fImageExists = true;
	        }
	        else {       		
	        	fImageExists = false;
	        }
		}
		return fImageExists;
	}		
	
	
	public static String getPathFromMediaStoreURI(Uri contentUri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		// Asks the media provider for the DATA column and returns the first row's file path; the
		// managed cursor's lifecycle is left to the activity.
		Cursor cursor = fgch.getActivity().managedQuery(contentUri, proj, null, null, null);
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}
	
	public static int ExtraRotationFromBitmap(Uri photo_uri) {
		int rotation = 0;		
        try {
        	String path;
        	
        	// content Uris are resolved to a file path through the media store, while other
        	// schemes, such as file, use the Uri path directly.
        	if (photo_uri.getScheme().equals("content")) {
        		path = getPathFromMediaStoreURI(photo_uri);
        	}
        	else {
        		path = photo_uri.getPath();
        	}

			// ExifInterface is reached through reflection, so a platform without it lands in the
			// catch and the result is 0.
			Class<?> exifClass = Core.class.getClassLoader().loadClass("android.media.ExifInterface");
			Constructor<?> exifCtor = exifClass.getConstructor(String.class);
			Method getIntAttributeMethod = exifClass.getMethod("getAttributeInt", String.class, int.class);
			
			Object exif = exifCtor.newInstance(path);
			// Attributes missing from the file come back as the -1 default.
			int orientation = (Integer) getIntAttributeMethod.invoke(exif, "Orientation", -1);
			int width =       (Integer) getIntAttributeMethod.invoke(exif, "ImageWidth", -1);
			int height =      (Integer) getIntAttributeMethod.invoke(exif, "ImageLength", -1);
			
			// Record statistics about JPGs, with and without Orientation specified. 
			if ((path.toLowerCase().contains(".jpg")) ||
				(path.toLowerCase().contains(".jpeg"))) {
				// Any path containing .jpg or .jpeg, in any case, counts as a JPG here. An
				// orientation of 0 is ExifInterface's undefined value, unlike the -1 default, and
				// it is further split by whether the stored width exceeds the height.
				Core.HostLogMetricsPair("JPG", "Orientation",  Integer.toString(orientation)); 
				if (orientation == 0) {
					Core.HostLogMetricsPair("JPG-Undefined", "Storage", ((width > height) ? "Wide" : "Tall"));
				}
			}
	    
			// Only the three pure rotations map to degrees; normal, flipped and transposed
			// orientations all give 0.
			if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
	            rotation = 90;
	        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
	            rotation = 180;
	        }
	        else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
	            rotation = 270;
			}
		}
		catch (Exception e) {
			// just do nothing
		}
		
		// 0 is also returned for any failure, such as an unreadable path or a Uri without a
		// scheme.
		return rotation;
	}
	
	public static void OverridePendingTransition(Activity activity, int res_anim_enter, int res_anim_exit) {
		// use activity.overridePendingTransition, if available, to replace the default animation	
		try {
			@SuppressWarnings("unchecked")
			Method overridePendingTransitionMethod = Activity.class.getMethod("overridePendingTransition", int.class, int.class);
			overridePendingTransitionMethod.invoke(activity, res_anim_enter, res_anim_exit);
		}
		catch (Exception e) {
			// Doesn't do anything if method doesn't exist.
			HostTag("IUSK");
		}		
	}
	
	/**
	 * Returns the pixels as packed ARGB ints, row by row with a stride equal to the width. A
	 * recycled bitmap, or running out of memory, gives null.
	 */
	public static int[] getBitmapData(Bitmap bitmapSelected) {
		try {
			// bad stuff if you are trying to retrieve data for a recycled bitmap
			if (bitmapSelected.isRecycled()) {
				// Thrown only to reach the generic catch, which turns it into a null result.
				throw new Exception();
			}
			
			// return value is the int array
			int[] pixels = null;
			HostLog("Core.getBitmapData is looking at a " + 
					Integer.toString(bitmapSelected.getWidth()) + 
					" by " +
					Integer.toString(bitmapSelected.getHeight()));
			
			// number of pixels
			int nPixelCount = bitmapSelected.getWidth() * bitmapSelected.getHeight();
			// allocate the backbuffer, we'll fill it with our bitmap colors.
			HostMemoryTag("ZQYE");
			
			// Allocation attempt
			String metric = "getBitmapData";
			String metricResult = "Result";
			// Up to 15 tries, with a garbage collection between failures; the metric reports the
			// index of the try that worked, 0 when the first allocation succeeds.
			final int MAX_ALLOCATION_ATTEMPTS = 15;
			for (int i = 0; i < MAX_ALLOCATION_ATTEMPTS; ++i) {
				try {
					pixels = new int[nPixelCount];
					HostLogMetricsPair(metric, metricResult, Integer.toString(i));
					break;
				}
				catch (OutOfMemoryError e) {
					// On the last try the error is rethrown to the outer catch, which logs it and
					// returns null.
					if (i == MAX_ALLOCATION_ATTEMPTS-1) {
						HostLogMetricsPair(metric, metricResult, "Fail");					
						throw e;
					}
					else {
						System.gc();
					}
				}
			}
			
			// fill the backbuffer with pixels. moshpit!
			bitmapSelected.getPixels(pixels, 0, bitmapSelected.getWidth(), 0, 0, 
									 bitmapSelected.getWidth(), bitmapSelected.getHeight());
			
			return pixels;
		} catch (OutOfMemoryError e) {
			HostLogMetrics("GetBitmapData OOM");
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Builds an ARGB_8888 bitmap from packed pixels; the array must hold at least width * height
	 * values, laid out as getBitmapData returns them.
	 */
	private static Object createBitmapFromData(int width, int height, int[] target) {
		return Bitmap.createBitmap(target, width, height, Bitmap.Config.ARGB_8888);
	}

	public static File GetSaveImageFilePath(String ext) {		
		// The FaceGoo folder is created on external storage when it does not exist yet.
		File storagePath = new File(Environment.getExternalStorageDirectory() + "/FaceGoo");
		storagePath.mkdirs();
		// Names look like FaceGoo-<yyyy-MM-dd-HH-mm-ss>.jpg, so the timestamp changes once per
		// second.
		String date = getCurrentDateAsString("yyyy-MM-dd-HH-mm-ss");		
		// Remembered so LastSaveImageFilePath can report the most recent save target.
		lastSaveImageFilePath = new File(storagePath, "FaceGoo" + "-" + date + ext);
		return lastSaveImageFilePath;
	}
	
	public static String getCurrentDateAsString(String dateFormat) {
		Calendar cal = Calendar.getInstance();
		// Formats with the default locale and time zone.
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
		String date = sdf.format(cal.getTime());
		return date;
	}

	/**
	 * null until GetSaveImageFilePath has run once.
	 */
	private static File lastSaveImageFilePath = null;
	
	public static File GetLastLoadedImageFilePath (String fileNamePrefix, boolean create_image_if_it_is_missing) {
		// Stored in the app's private files folder as <prefix>.jpg, for example
		// FaceGooLastLoadedBackground.jpg.
		File file = new File(Core.HostGetUserDataFilePath(), fileNamePrefix + ".jpg");
		
		// load if missing.
		if (create_image_if_it_is_missing) {
			// A missing or unreadable file is replaced by the image_miss raw resource saved as
			// JPG, so callers get a placeholder image instead of a missing file.
			if(!file.exists() || !file.canRead()) {
				Bitmap bitmapRecoveredSourceImage = (Bitmap)LoadResource(Core.GetResID("raw/image_miss"));
				file = Core.saveAsJpg(file, bitmapRecoveredSourceImage);
			}
		}
		
		return file;
	}
	
	public static File GetScratchImageFilePath (String ext) {
		// The name is always FaceGooScratch plus ext, so each scratch save overwrites the previous
		// one.
		File file = new File(Core.HostGetUserDataFilePath(), "FaceGooScratch" + ext);
		return file;
	}

	public static File LastSaveImageFilePath() {
		return lastSaveImageFilePath;
	}

	/**
	 * The String overloads wrap the path in a File and delegate, returning that File whether or
	 * not the write worked.
	 */
	public static File saveAsJpg(String filepath, Bitmap bitmap) {
		File filePathArg = new File(filepath);
		saveAsJpg(filePathArg, bitmap);
		return filePathArg;
	}
	
	public static File saveAsPng(String filepath, Bitmap bitmap) {
		File filePathArg = new File(filepath);
		saveAsPng(filePathArg, bitmap);
		return filePathArg;
	}
	public static File saveAsJpg(File filePathArg, Bitmap bitmap) {
		// Quality 100 is the highest JPEG setting; PNG ignores the quality value.
		saveAs(filePathArg, bitmap, Bitmap.CompressFormat.JPEG, 100);
		return filePathArg;
	}	
	public static File saveAsPng(File filePathArg, Bitmap bitmap) {
		saveAs(filePathArg, bitmap, Bitmap.CompressFormat.PNG, 100);
		return filePathArg;
	}

	
	/**
	 * saveAs
	 * 		save the bitmap to the given file in the given format,
	 * 		then notify the media scanner.
	 */
	private static void saveAs(File filePathArg, Bitmap bitmap, Bitmap.CompressFormat cf,
			int quality) {
		
		HostLog("saveAs attempt");
		FileOutputStream fileOutputStream = null;
		String metric = "Save As";
		String metric_result = "Result";
		try {
			// Each step returns early on failure after recording which step failed as a Save As
			// metric, so the broadcast below only follows a completed close.
			fileOutputStream = new FileOutputStream(filePathArg);
		}
		catch (FileNotFoundException e) {
			HostLogMetricsPair(metric, metric_result, "File Not Found");
			e.printStackTrace();
			return;
		}
		
		bitmap.compress(cf, quality, fileOutputStream);
		try {
			fileOutputStream.flush();
		}
		catch (IOException e) {
			HostLogMetricsPair(metric, metric_result, "flush IOException");
			e.printStackTrace();
			try {
				// Closed here as well so the descriptor is not left open when flush fails.
				fileOutputStream.close();
			} catch (IOException e2) {
				e2.printStackTrace();
			}
			return;
		}
		
		try {
			fileOutputStream.close();
		}
		catch (IOException e) {
			HostLogMetricsPair(metric, metric_result, "close IOException");
			e.printStackTrace();
			return;
		}
		
		try {
			// The scan-file broadcast makes the gallery add the new file so it shows up.
			fgch.getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
					Uri.fromFile(filePathArg)));
			
			// Success is recorded only after the broadcast has been sent.
			HostLogMetricsPair(metric, metric_result, "Success");
		}
		catch (Exception e) {
			HostLogMetricsPair(metric, metric_result, "sendBroadcast Exception");
			e.printStackTrace();
		}
	}
	
	/**
	 * Decodes with the caller's options, which also receive outWidth and outHeight; with
	 * inJustDecodeBounds set, the returned bitmap is null. A Uri that cannot be opened gives null,
	 * and OutOfMemoryError passes through, which is how GetCroppedImageFromUri knows to raise the
	 * sample size.
	 */
	private static Bitmap runBitmapFactory(ContentResolver cr, Uri photo_uri, BitmapFactory.Options options) throws OutOfMemoryError {
		InputStream is = null;
		Bitmap bitmap = null;
		
		try {
			is = cr.openInputStream(photo_uri);			
			bitmap = BitmapFactory.decodeStream(is, null, options);
			if (bitmap != null) {
				HostLog("Loaded bitmap <height = " + Integer.toString(bitmap.getHeight()) + ", width = " + Integer.toString(bitmap.getWidth()) + ">");
			}
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			HostLogMetrics("File not found");
			return null;
		}
		finally {
			// The stream is closed on every path, including an error thrown by the decoder.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return bitmap;
	}
	
	/**
	 * Shake filter state shared with ShakeListener: mAccel is the smoothed change in acceleration
	 * magnitude, and the other two are the latest and previous magnitudes.
	 */
	static float mAccel;
    static float mAccelCurrent;
    static float mAccelLast;
    
    /**
     * A single listener instance, so unregisterListener removes exactly the registration made in
     * resumeAccelerometer.
     */
    private static SensorEventListener mSensorListener = new ShakeListener();	
	
    /**
     * Result of the last registerListener call; false when the accelerometer could not be
     * registered.
     */
    private static boolean mAccelSupported;
    private static SensorManager mSensorManager;
	
    /**
     * initAccelerometer
     */
    private static void initAccelerometer() {
    	// Uses the current activity, so init must already have set it.
    	mSensorManager = (SensorManager) getCurrentActivity().getSystemService(Context.SENSOR_SERVICE);
		if (mSensorManager != null) {
			resumeAccelerometer();
	        mAccel = 0.00f;
	        // Both magnitudes start at standard gravity, so a device at rest gives a delta near 0
	        // on its first reading.
	        mAccelCurrent = SensorManager.GRAVITY_EARTH;
	        mAccelLast = SensorManager.GRAVITY_EARTH;			
		}
    }
    
    static void resumeAccelerometer() {
    	if (mSensorManager != null) {
			// When registration reports false, the listener is removed again so no half-registered
			// state remains.
			mAccelSupported = mSensorManager.registerListener(mSensorListener,
						mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), 
						SensorManager.SENSOR_DELAY_NORMAL);
			if (!mAccelSupported) {
				stopAccelerometer();
			}
		}
    }
    
    static void stopAccelerometer() {
    	if (mSensorManager != null) {
    		mSensorManager.unregisterListener(mSensorListener);
		}
    }
    
    public static float getAspectRatio() {
    	// Height over width of the GL view, for example 800 / 480 = 1.667 for a tall view. Before
    	// layout both sides are 0, which gives NaN, and the backup ratio is used instead.
    	float aspectRatioView = (float)fgch.getGLSurfaceView().getHeight() /
									   (float)fgch.getGLSurfaceView().getWidth();
    	if (Float.isNaN(aspectRatioView)) {
    		aspectRatioView = getBackupAspectRatio();
    	}
    	
    	return aspectRatioView;
    }
    
    private static float getBackupAspectRatio() {
    	// A ratio stored under View Aspect Ratio in the FaceGooPrefsFile preferences takes
    	// priority; -1 means none was stored, and the display's height over width is used instead.
    	float aspectRatioView = fgch.getActivity().getSharedPreferences(filePrefsName, Context.MODE_PRIVATE).getFloat("View Aspect Ratio", -1);
    	if (aspectRatioView == -1) {
            DisplayMetrics dm = new DisplayMetrics();
            fgch.getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            aspectRatioView = (float)dm.heightPixels / (float)dm.widthPixels;
    	}
    	return aspectRatioView;
    }
    
	/**
	 * One permit, held from QueueSaveJpgToScratch until NotifySaveComplete, so at most one scratch
	 * save is in flight and waitSaveJpgComplete can block on it.
	 */
	private static Semaphore saveSemaphore = new Semaphore(1);
	public static void copyFileFromStream(Uri source, File dest) {
		InputStream in = null;
		OutputStream out = null;
		try {
			// The old copy is deleted first, so a failed copy leaves a partial or missing file
			// rather than the previous image.
			dest.delete();
			
			ContentResolver cr = fgch.getActivity().getContentResolver();
		    in = cr.openInputStream(source);
		    out = new FileOutputStream(dest);

		    // Copies in 4096-byte chunks until read returns -1 at the end of the stream; errors
		    // are only logged.
		    byte[] buf = new byte[4096];
		    int len;
		    while ((len = in.read(buf)) != -1){
		        out.write(buf, 0, len);
		    }
		}
		catch (IOException e) {
			HostLog("Error copying file");
		}
		finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				HostLog("Error copying file");
			}
		}
    }
    
	/**
	 * Returns true when a bitmap was decoded and handed to the native side; fSave additionally
	 * keeps the cropped copy and a byte-for-byte copy of the source.
	 */
	public static boolean LoadCroppedImageFromUri(Uri photo_uri, int rotation, boolean fSave) {
		boolean fLoaded = false;
		
		// kick off the image load.
		Bitmap bitmap = GetCroppedImageFromUri(photo_uri, rotation);
		
		// set the image into GL Memory.
		if (bitmap != null) {
			
			// send the bitmap to GL
			nativeLoadBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight());
			
			// keep copies of the cropped and the original image.
			if (fSave) {
				// The cropped bitmap becomes FaceGooLastLoadedBackground.jpg, which
				// showPageWithLastLoadedImage uses, and the untouched source bytes go to
				// FaceGooLastLoaded.jpg.
				Core.saveAsJpg(GetLastLoadedImageFilePath(Core.prefixLastLoadedBackground, false), bitmap);
				copyFileFromStream(photo_uri, GetLastLoadedImageFilePath(Core.prefixLastLoaded, false));
			}			
			
			// note that we succeeded.
			fLoaded = true;
		}

		return fLoaded;
	}
    
	// GetDrawableFromUri
	//	loads a Drawable from the Uri by passing the openInputStream to this:
	//		public static Drawable createFromStream (InputStream is, String srcName)
	public static Drawable GetDrawableFromUri(Uri photo_uri) {
		ContentResolver cr = fgch.getActivity().getContentResolver();
		
		InputStream is = null;
		Drawable newDrawable = null;
		try
		{
			is = cr.openInputStream(photo_uri);
			// The srcName argument is only a label for the drawable; any failure leaves the result
			// null.
			newDrawable = Drawable.createFromStream(is, "srcName");
		}
    	catch (Exception e) {
    		Core.HostLog("FaceGoo couldn't load image from Uri");
    	}		
		finally 
    	{		
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
    	}
		
		return newDrawable;		
	}
	
	//
	// GetCroppedImageFromUri
	//	Loads a bitmap from URI = photo_uri. Returns a bitmap cropped to the view aspect ratio
	//	and scaled to at most 512 x 512.
	//
	public static Bitmap GetCroppedImageFromUri(Uri photo_uri, int rotation) {
		// Returns null on most failures. All the work runs while holding Core.lock, which init
		// creates, so this needs init to have run.
		ContentResolver cr = fgch.getActivity().getContentResolver();
		Bitmap scaledInCoreMemory = null;
		
		// Synchronizing on Core.lock prevents simultaneous image loads.
    	try {
			synchronized (Core.lock) {
				
				Bitmap bitmapDecode = null;
				BitmapFactory.Options options = new BitmapFactory.Options();
				// The first pass reads only the size, starting at sample size 2.
				options.inJustDecodeBounds = true;				
				options.inSampleSize = 2;
				for (;;) {
					try {
						runBitmapFactory(cr, photo_uri, options);
					}
					catch (OutOfMemoryError e) {
						HostLog("Decode Dimensions Error AA");
					}
					catch (Exception e) {
						HostLog("Decode Dimensions Error BB");
						e.printStackTrace();
					}
					
					// increase the sample size while both sides are still too big.
					if (options.outHeight > 1024 && options.outWidth > 1024) {
						// Raised one step at a time while both reported sides exceed 1024; the
						// loop stops as soon as either side is 1024 or less.
						options.inSampleSize++;
					}
					else {
						break;
					}
			    }	
				
				// A size of 0 only produces a tag; decoding is still attempted.
				if (options.outHeight == 0 ||
					options.outWidth == 0) {
					HostTag("IFIF");
				}
				
				HostLog("Image load attempt : sample size is " + 
					Integer.toString(options.inSampleSize) + 
					" size is to be (" + Integer.toString(options.outWidth) + ", " + Integer.toString(options.outHeight) + ")");
				
				// The second pass decodes the pixels at the sample size found above.
				options.inJustDecodeBounds = false;
				
				// free the native texture memory before decoding.
				nativeFreeTextureStore();
				// Native texture memory is released and a collection requested before the large
				// decode.
				System.gc();								
				// Each out-of-memory error raises the sample size by one, and once it reaches 8 no
				// further try is made and the result is null. If the bounds pass already left it
				// at 8 or more, no decode is tried at all.
				while (options.inSampleSize < 8) {
					try {
						bitmapDecode = runBitmapFactory(cr, photo_uri, options);
					} catch (OutOfMemoryError e) {
						options.inSampleSize++;
						HostLog("Image load attempt : sample size going down to " + 
								Integer.toString(options.inSampleSize) + 
								" size was (" + Integer.toString(options.outWidth) + ", " + Integer.toString(options.outHeight) + ")");
						continue;
					}
					// A null decode without an error, such as a file that is not an image, is
					// logged and not retried.
					if (bitmapDecode == null)
					{
						HostLogMetrics("Image Load bogus image " + photo_uri.toString());
					}
					break;
				}

				if (bitmapDecode == null) {
					HostLogMetrics("Image Load fail BB");
					return null;
				}
				
				// release all the heap. hopefully this helps!
				System.gc();
				
				// Do any bitmap rotation we need
				if (rotation != 0) {
			        // Rotated by the EXIF angle with filtering; if that runs out of memory, the
			        // unrotated bitmap is kept.
			        Matrix matrix = new Matrix();
			        matrix.postRotate(rotation);
			        
			        try {
				        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmapDecode, 0, 0, 
				        										   bitmapDecode.getWidth(), bitmapDecode.getHeight(), 
				        										   matrix, true);
				        bitmapDecode.recycle();
				        HostTag("WNJR");
				        System.gc();
				        bitmapDecode = rotatedBitmap;
					} catch (OutOfMemoryError e) {
						HostLogMetrics("Image Rotate fail");
					}
				}
				
				// Crop and scale the new bitmap
				scaledInCoreMemory = bitmapConvertToSquare(bitmapDecode, 512, 512,
														   getAspectRatio(), true);
				// The crop and scale above runs in silent mode at 512 x 512, so low memory shrinks
				// the result to 256, 128 and so on instead of failing; the decoded bitmap is
				// recycled afterwards.
				bitmapDecode.recycle();
				
				// release all the heap. hopefully this helps!
				System.gc();
				
				if (scaledInCoreMemory != null) {
					HostLogMetrics("Image Load success");
				}
				else {
					HostLogMetrics("Image Load fail CC");
				}
			}
    	} catch (OutOfMemoryError e) {
			// Errors escaping the steps above are logged with their own tags, and the method
			// returns whatever scaledInCoreMemory held, null if the scale step was not reached.
			HostLogMetrics("Image Load fail DD");
			e.printStackTrace();
		} catch (Exception e) {
			HostLogMetrics("Image Load fail EE");
			e.printStackTrace();
		}
		
		return scaledInCoreMemory;
	}
	
	/**
	 * Created during class initialisation, so it posts to the Looper of the thread that first
	 * loads Core; handlers that ask for the main thread only get it when Core is first loaded
	 * there.
	 */
	private static final Handler m_handler = new Handler();
	/**
	 * Set once by init; its null check both guards against re-initialisation and gates native
	 * memory tags.
	 */
	public static FaceGooCoreHost fgch = null;
	
	//flurryStarts works as a counter
	static int flurryStarts = 0;
	
	/**
	 * Filled by init from Settings.Secure and passed to nativeInit.
	 */
	private static String androidUID = null;
    
    public static Resources s_resources;
    private static Activity currentActivity = null;
    
    public static Class<?> classResources;
	/**
	 * Package name of the host activity, used as the prefix of every GetResID lookup.
	 */
	private static String nameResourceClass = null;
	
	/**
	 * Application files folder set by init; it holds the last-loaded and scratch images.
	 */
	public static File s_file;
	
	public static final String filePrefsName = "FaceGooPrefsFile";    

    /**
     * Monitor for GetCroppedImageFromUri; null until init.
     */
    public static Object lock;
	
	static {
		// load the native library
		HostLogMetrics("NativeLoad attempt");
		// The static block runs when the class loads, before init, so the metrics here go out with
		// the device fields and a flurryStarts of 0.
		try {
			System.loadLibrary("facegoo");
		}
		catch (Exception | UnsatisfiedLinkError e) {
			// The failure is logged and not rethrown, so Core still loads; calls to the native
			// methods will then throw UnsatisfiedLinkError.
			HostLogMetrics("NativeLoad fail");
			e.printStackTrace();
		}
	}	
	
	private static native boolean nativeEnableLogging();	
	private static native boolean nativePhysicsOff();
	private static native boolean nativeUndoEnabled();
	private static native void nativeUndo();
	private static native void nativeReset();
	private static native void nativeTogglePhysics();
	
	private static native void nativeInit(Class<?> cls, String androidUID, String appType);
	private static native void nativeLoadBitmap(Bitmap bitmap, int desiredWidth, int desiredHeight);
	private static native void nativeReportMemoryTag(String memoryTag);
	private static native void nativeRebuildTextures();
	private static native void nativeFreeTextureStore();
	
	private static native void nativeQueueScreenCapture(ImageReadyHandler imageReadyHandler);
	private static native void nativeUpdateBlob(BlobHandler blobHandler);
	
	/**
	 * Carries a native blob and its handler onto the main thread through m_handler.
	 */
	static class MainThreadBlobRunnable implements Runnable {
		private BlobHandler blobHandler;
		Object blob;
		
		public MainThreadBlobRunnable(BlobHandler _blobHandler, Object _blob) {
			blobHandler = _blobHandler;
			blob = _blob;
			
			// Only a diagnostic: a handler that does not need the main thread still runs there
			// when posted this way.
			if (!blobHandler.requiresMainThread()) {
				Core.HostLog("This image handler doesn't need to be run on the main thread.");
			}
		}
		
		@Override
		public void run() {
			blobHandler.handleBlob(blob);
		}
		
	}
	
	/**
	 * Bitmap counterpart of MainThreadBlobRunnable, used by ImageReady.
	 */
	static class MainThreadImageReadyRunnable implements Runnable {
		private ImageReadyHandler imageReadyHandler;
		Bitmap bitmap;
		
		public MainThreadImageReadyRunnable(ImageReadyHandler _imageReadyHandler, Bitmap _bitmap) {
			imageReadyHandler = _imageReadyHandler;
			bitmap = _bitmap;
			
			if (!imageReadyHandler.requiresMainThread()) {
				Core.HostLog("This image handler doesn't need to be run on the main thread.");
			}
		}
		
		@Override
		public void run() {
			imageReadyHandler.handleImage(bitmap);
		}
		
	}	
}
