/*
 * Lets the user choose an image to edit and returns it to the caller as the result intent's data
 * URI. The image can come from a sample list, the gallery, the camera or three bundled raw images.
 * Sample, gallery and camera choices start sub-activities whose request codes route their replies
 * in onActivityResult. Every choice ends in setPhotoUriandExit, and every exit goes through
 * returnToParentActivity. That method treats a view aspect ratio stored in shared preferences as a
 * first-exit marker: on the first exit the ratio is saved and the last loaded image is returned,
 * and later exits just finish with a fade. A firstBoot extra switches the layout to a boot look
 * with a visible start button.
 */
package com.norbevik.android.facegoocore;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;

import java.io.File;

public class OpenImagePage extends Activity {

	/**
	 * Request codes that tell onActivityResult which sub-activity replied.
	 */
	private static final int PICKSAMPLE_RESULT = 1100;
	private static final int CAMERA_RESULT = 1101;
	private static final int PHOTOGALLERY_RESULT = 1102;
	
	private Uri backgroundImageUri;
	// Views and Buttons references.
	private Button pickSampleButton;
	private Button photoGalleryButton;
	private Button useCameraButton;
	private ImageButton defaultSample1Button;
	private ImageButton defaultSample2Button;
	private ImageButton defaultSample3Button;

	private Button startButton;
	/**
	 * Kept as a field because storeAspectRatio measures it at exit time.
	 */
	LinearLayout backgroundImagelayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

		backgroundImageUri = getIntent().getData();
		boolean isFirstBoot = false;
		// Extras, when present, are expected to carry firstBoot. Its string form counts as true
		// only for "true" in any letter case.
		if(getIntent().getExtras() != null)
		{
			String firstBoot = getIntent().getExtras().get("firstBoot").toString();		
			isFirstBoot = Boolean.parseBoolean(firstBoot);
		}	

		// The layout is set only after the window features above, which Android requires.
		setContentView(Core.GetResID("layout/open_image_page_layout"));
		pickSampleButton = (Button) findViewById(Core.GetResID("id/pickSampleButton"));
		pickSampleButton.setOnClickListener(OpenSampleListener);

		photoGalleryButton  = (Button) findViewById(Core.GetResID("id/photoGalleryButton"));
		photoGalleryButton.setOnClickListener(PhotoGalleryButtonListener);
		
		useCameraButton  = (Button) findViewById(Core.GetResID("id/useCameraButton"));
		useCameraButton.setOnClickListener(UseCameraButtonListener);
		
		defaultSample1Button = (ImageButton) findViewById(Core.GetResID("id/ImageButton01"));
		defaultSample1Button.setOnClickListener(defaultSample1ButtonListener);
		defaultSample1Button.setBackgroundDrawable(null);
		
		defaultSample2Button = (ImageButton) findViewById(Core.GetResID("id/ImageButton02"));
		defaultSample2Button.setOnClickListener(defaultSample2ButtonListener);
		defaultSample2Button.setBackgroundDrawable(null);
		
		defaultSample3Button = (ImageButton) findViewById(Core.GetResID("id/ImageButton03"));
		defaultSample3Button.setOnClickListener(defaultSample3ButtonListener);
		defaultSample3Button.setBackgroundDrawable(null);
		
		startButton = (Button) findViewById(Core.GetResID("id/startButton"));
		startButton.setOnClickListener(startButtonListener);

		
		backgroundImagelayout = (LinearLayout)findViewById(Core.GetResID("id/previewImage"));
		try {
			backgroundImagelayout.setBackgroundDrawable(Core.GetDrawableFromUri(backgroundImageUri));

		} catch (OutOfMemoryError e) {
			Core.HostLogMetricsEx("OpenImagePage OutOfMem",null);
		}
		

		// On first boot the start button is shown, the body background and gravity switch to boot
		// resources, and the page content is pushed down by a top margin.
		if(isFirstBoot)
		{
			startButton.setVisibility(View.VISIBLE);
			Resources res = getResources();
			
			LinearLayout mainBodylayout = (LinearLayout)findViewById(Core.GetResID("id/mainBodyLayout"));
			mainBodylayout.setBackgroundDrawable(getResources().getDrawable(Core.GetResID("drawable/full_screen_blue_background_boot")));
			int viewGravity = res.getInteger(Core.GetResID("integer/open_image_boot_gravity"));
			mainBodylayout.setGravity(viewGravity);
			

			LinearLayout pageContentLayout = (LinearLayout)findViewById(Core.GetResID("id/PageContent"));
			// Full-width, wrap-height params carry only a top margin; the other margins stay zero.
			TableLayout.LayoutParams params = new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			int topMarginInGTV = (int)res.getDimension(Core.GetResID("dimen/open_image_boot_topmargin"));
			params.setMargins(0, topMarginInGTV, 0, 0);
			pageContentLayout.setLayoutParams(params);
			
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		Core.startFlurry(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Core.setCurrentActivity(this);
		Core.restoreSavedView(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		Core.stopFlurry(this);
	}
	

	/**
	 * Returns the ratio stored before the call, not the one it may write. -1.0f means none was
	 * stored, and in that case the current preview height divided by width is saved; a 1280 by 720
	 * layout, for example, stores about 1.78. So the first call returns -1.0f and later calls
	 * return the saved value.
	 */
	private float storeAspectRatio() {
		
		SharedPreferences settings = getSharedPreferences(Core.filePrefsName, MODE_PRIVATE);
	    float storedAspectRatio = settings.getFloat("View Aspect Ratio", -1.0f);
	    
		if (storedAspectRatio == -1.0f) {
			float viewAspectRatio = (float)backgroundImagelayout.getHeight()/backgroundImagelayout.getWidth();
		    // We need an Editor object to make preference changes.
		    SharedPreferences.Editor editor = settings.edit();
		    editor.putFloat("View Aspect Ratio", viewAspectRatio );
		    // Commit the edits!
		    editor.commit();

		}
		return storedAspectRatio;
	}
	

	
	@Override
	public void onBackPressed() {
		returnToParentActivity();
	}

	private void returnToParentActivity() {

		// If no aspect ratio was stored yet, store it and return the last
		// loaded image as the result. Otherwise, just close this activity.
		if (storeAspectRatio()  == -1.0f ) {

			// On first exit this branch has just stored the ratio. setPhotoUriandExit then calls
			// back here, finds a stored value and finishes, so the recursion ends after one round.
			Uri photoUri = Uri.fromFile(Core.GetLastLoadedImageFilePath(Core.prefixLastLoaded, true));
			setPhotoUriandExit(photoUri);

		} else {
			finish();
			// The fade is requested right after finish so that it applies to this activity
			// closing.
			Core.OverridePendingTransition(this, Core
					.GetResID("anim/fadein"), Core.GetResID("anim/fadeout"));

		}
	}

	/**
	 * Every image choice ends here, and the result intent carries only the URI as its data.
	 */
	private void setPhotoUriandExit(Uri photoUri) {
		// Sets the resulting photo to the photo to be returned and exits the activity. 
		Intent returnIntent = new Intent();
		returnIntent.setData(photoUri);
		// The ratio is stored first, so the next call keeps this result and finishes.
		setResult(RESULT_OK, returnIntent);
		storeAspectRatio();
		returnToParentActivity();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// A sample pick is used only on RESULT_OK with data; a cancelled pick leaves this page
		// open.
		if (requestCode == PICKSAMPLE_RESULT) 
		{
	        Core.HostLogMetrics("Sample Picker Attempt");
	    	
	        if (data != null && resultCode == RESULT_OK) 
	        {
	           // Grabs the Uri of the selected sample.
	           Uri photoUri = data.getData();
	           setPhotoUriandExit(photoUri);
		        
			 }
		}
		else if (requestCode == PHOTOGALLERY_RESULT) 
		{
	        Core.HostLogMetrics("PhotoGallery attempt");
	    	
	        // A gallery reply proceeds whenever data is non-null, without checking resultCode.
	        if (data != null) 
	        {
	           // Grabs the Uri of the picked photo.
	           Uri photoUri = data.getData();
	           setPhotoUriandExit(photoUri);
		        
			 }
		}		
		else if (requestCode == CAMERA_RESULT) 
		{
	        if (resultCode == RESULT_OK) 
	        {
	            String metric = "Camera Result";	
				// When no file exists at this path, the camera's "data" extra bitmap is saved
				// there as JPEG and recycled. The metric pair records whether the file came
				// straight from the camera, came from the bitmap, or whether nothing was saved.
				File imagefile = Core.LastSaveImageFilePath();
	            if(!imagefile.exists())
	            {
		            try{
		            	Bitmap raw_bitmap = (Bitmap)data.getExtras().get("data");
		            	Core.saveAsJpg(imagefile, raw_bitmap);

		            	raw_bitmap.recycle();
		            	Core.HostLogMetricsPair(metric, "File", "Bitmap");
		            }catch(Exception e)
		            {
		            	// Any exception here, including a missing extra, is only logged, and the
		            	// file's URI is still returned below.
		            	Core.HostLogMetricsPair(metric, "File", "Nothing");		            		
		            }
	            }
	            else
	            {
		            Core.HostLogMetricsPair(metric, "File", "File");		            		
	            }
	            
	          Uri photoUri = Uri.fromFile(imagefile);
	          setPhotoUriandExit(photoUri);

		    }
		}

		
		
	}
	
	// Listener for the pick sample button.
	private OnClickListener OpenSampleListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Launch the sample selection activity.
			launchSamplesPage();
		}
	};

	private OnClickListener UseCameraButtonListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Launch the camera app
			Core.HostLogMetricsPageView("Camera Picker Page");
			Intent intentImageCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); 
			            
			// EXTRA_OUTPUT asks the camera app to write its image to this file.
			File f = Core.GetSaveImageFilePath(".jpg");
			Core.HostLog("Asking Camera to save to " + f.getPath());
			Uri cameraOuputUri = Uri.fromFile(f);
			intentImageCapture.putExtra(MediaStore.EXTRA_OUTPUT, cameraOuputUri); 

			// start the image capture Intent
			startActivityForResult(intentImageCapture, CAMERA_RESULT);
		}
	};
	
	private OnClickListener PhotoGalleryButtonListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Launch the photo gallery picker
			
			Core.HostLogMetricsPageView("Pick From Gallery Page");
			Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
			
			// Any image MIME type may be picked.
			photoPickerIntent.setType("image/*");
			startActivityForResult(photoPickerIntent, PHOTOGALLERY_RESULT);
		}
	};

	// Launch an activity to select a photo sample to edit.
	public void launchSamplesPage() {
		
		Core.HostLogMetricsPageView("Samples Page");
		Intent i = new Intent(this, SamplesPage.class);
		startActivityForResult(i, PICKSAMPLE_RESULT);
	}
	
	private OnClickListener startButtonListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) 
		{
			// The start button leaves through the same exit path as back.
			returnToParentActivity();
		}
	};
	
	
	private OnClickListener defaultSample1ButtonListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Each of the three image buttons maps to one raw resource and exits with it
			// immediately.
			loadDefaultSample(Core.GetResID("raw/image_whoa"));
		}
	};
	
	private OnClickListener defaultSample2ButtonListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			loadDefaultSample(Core.GetResID("raw/image_happy"));
		}
	};
	
	private OnClickListener defaultSample3ButtonListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			loadDefaultSample(Core.GetResID("raw/image_grumpy"));
		}
	};
	
	private void loadDefaultSample(int image_id)
	{
	
	Resources resources = getResources();
	// Builds an android.resource URI from the resource's package, type and entry names, for
	// example a raw/image_happy path under the app's resource package.
	Uri u = Uri.parse( 
       ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + 
       	resources.getResourcePackageName(image_id) + '/' + 
       	resources.getResourceTypeName(image_id) + '/' + 
       	resources.getResourceEntryName(image_id) );
			setPhotoUriandExit(u);
	}
}
