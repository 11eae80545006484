/*
 * Shows the image whose Uri arrives in the launching intent and offers three ways to keep it:
 * gallery, email and any other share target. Each button first calls getScreenshot, which copies
 * the image to a file once and asks the media scanner to index it; a null result shows a toast and
 * stops there. The gallery path then only confirms in a dialog, while email and other hand the
 * file to ACTION_SEND and close the page in onActivityResult. Back, the dialog button and
 * returning results all close the page through returnToParentActivity.
 */
package com.norbevik.android.facegoocore;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;

public class SaveImagePage extends Activity {

    private Button saveGalleryButton;
    private Button saveEmailButton;
    private Button saveOtherButton;

    private LinearLayout backgroundImagelayout;
    private Uri backgroundImageUri;


    private File facegooScreenshot;


    private static final int SAVE_EMAIL = 1100;
    private static final int SAVE_OTHER = 1101;



	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);

        // Every save path copies from this Uri, so a launch without intent data leaves nothing to
        // copy.
        backgroundImageUri = getIntent().getData();

        
        // requestWindowFeature has to come before setContentView below, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                             WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        setContentView(Core.GetResID("layout/save_image_page_layout"));
        
        
        // Connect Save Buttons to the On Click Events
        saveGalleryButton = (Button) findViewById(Core.GetResID("id/saveGalleryButton"));
        saveGalleryButton.setOnClickListener(saveGalleryButtonListener);

        
        saveEmailButton = (Button) findViewById(Core.GetResID("id/saveEmailButton"));
        saveEmailButton.setOnClickListener(saveEmailButtonListener);
        
        
        saveOtherButton = (Button) findViewById(Core.GetResID("id/saveOtherButton"));
        saveOtherButton.setOnClickListener(saveOtherButtonListener);
        
        
        backgroundImagelayout = (LinearLayout) findViewById(Core.GetResID("id/previewImage"));
        

        // Display the image on the background

        try {
        	// Running out of memory while decoding is only logged: the preview stays empty but
        	// saving still works, since the copy reads the Uri and not this drawable.
        	backgroundImagelayout.setBackgroundDrawable(Core.GetDrawableFromUri(backgroundImageUri));	
        }
        catch (OutOfMemoryError e){
        	Core.HostLogMetricsEx("SaveImagePage OutOfMem", null);
        }
    }



	
	
    @Override
    public void onBackPressed() {
    	
       // The default back handling is replaced so that leaving by back also gets the fade
       // transition.
       returnToParentActivity();
    }  
    
    
    
    
    
    /**
     * getScreenshot has already written the file and asked the scanner to add it to the Gallery,
     * so this button only confirms and closes.
     */
    private OnClickListener saveGalleryButtonListener = 
    		new View.OnClickListener() 
    		{
		         public void onClick(View view) 
		         {
		        	 
		        	 // Write the File/Download out to flash memory
		        	 if (getScreenshot( ) == null) {
		        		 showCopyError();
		        		 return;
		        	 }

		        	 AlertDialog alert = new AlertDialog.Builder(SaveImagePage.this).create();
		        	 alert.setTitle(getResources().getText(Core.GetResID("string/save_screen_title")));
		        	 alert.setMessage(getResources().getText(Core.GetResID("string/save_screen_message")));		        	
		        	 // The single button closes the page and returns to the previous one.
		        	 alert.setButton(getResources().getText(Core.GetResID("string/okButton")), new DialogInterface.OnClickListener() {

		        		  public void onClick(DialogInterface dialog, int which) {
		        			  
		        			  returnToParentActivity();
		        		  } 
		        		  
		        	 });
		        	 alert.show();	
		        	 
		         }
    		};
    
    
    
    
    
    
	private OnClickListener saveEmailButtonListener = 
			new View.OnClickListener() 
			{
	         public void onClick(View view) 
	         { 
	        	 
	        	 // Email body is a link built from HTML.
	        	 String emailBodyText = "(" + getResources().getString(Core.GetResID("string/save_image_email_body")) + ")";
	        	 String titleURL = "http://sample-app.example";

	        	    File screenshot = getScreenshot();
	        	    if (screenshot == null) {
	        	    	showCopyError();
	        	    	return;
	        	    }
	        	    Intent i = new Intent(Intent.ACTION_SEND);
	        	    i.setType("text/html");
	        	    i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(screenshot));
		    		i.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(Core.GetResID("string/save_image_email_subject")) );
		    		// Html.fromHtml turns the anchor into styled text, so the body shows the
		    		// bracketed string as a link after two line breaks.
		    		i.putExtra(Intent.EXTRA_TEXT,    Html.fromHtml("<br><br><a href=" + titleURL + ">" + emailBodyText + "</a>"));

	        	 
	              // The page view is logged before the launch, so it is counted even when no app
	              // can take the intent. In that case the toast is shown and the page stays open.
	              try {
	            	  	Core.HostLogMetricsPageView("Send Email Page");
	            	  	startActivityForResult(i, SAVE_EMAIL);
	        		  
	              } catch (android.content.ActivityNotFoundException e) {
	        		  
	        		  Toast.makeText(SaveImagePage.this, getResources().getString(Core.GetResID("string/save_image_email_error")), Toast.LENGTH_SHORT).show();
	              }
	              
	         } 
	         
	         
			};



			
			
			
			
			
	private OnClickListener saveOtherButtonListener = 
            		new View.OnClickListener() 
            		{
            			
        		         public void onClick(View view) 
        		         { 
	        			   
        		        	// The page view is logged before the screenshot check, so it is
        		        	// counted even when the copy fails.
        		        	Core.HostLogMetricsPageView("Send Other Page");
        		        	
			   	            File screenshot = getScreenshot();
			   	            if (screenshot == null) {
			   	            	showCopyError();
			   	            	return;
			   	            }
			   	            Intent sendIntent = new Intent(Intent.ACTION_SEND);
			   	            
			   	            sendIntent.setType("image/jpg");
			   	            sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(screenshot));
			                // The chooser lists every app that accepts the image. Its result comes
			                // back to onActivityResult under SAVE_OTHER.
			                startActivityForResult(Intent.createChooser(
			                        sendIntent,
			                        getResources().getString(Core.GetResID("string/save_image_other_dialog_title"))), SAVE_OTHER);
        		         }
            		};  
            		
  

    /**
     * The field caches the file for this page instance, so pressing gallery and then email writes
     * one jpg, not two.
     */
    private File getScreenshot()
    {
    	
    	// Write out image ONCE only for this photo.  So if images are saved multiple times,  you only get ONE photo
    	
        if (facegooScreenshot == null) {

			//  Write to File
        	facegooScreenshot = Core.GetSaveImageFilePath(".jpg");
        	

        	// The file path is stored before the copy runs. A copy that fails therefore is not
        	// retried, and later calls only re-check the same file.
        	Core.copyFileFromStream(backgroundImageUri, facegooScreenshot);


			// Ask the media scanner to add the new Image,
			//    so it shows up in the Gallery.
			sendBroadcast(
					new Intent(
							Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
							Uri.fromFile(facegooScreenshot)));

        } 
        // Callers treat null as a failed copy, which covers both a missing file and an unreadable
        // one.
        return (
        		facegooScreenshot.exists() &&
        		facegooScreenshot.canRead()) ? facegooScreenshot : null;    	

    }  
    
    
    
    
    // Shown when the copy into the FaceGoo folder fails; the SD card message tells what to do.
    private void showCopyError() {
    	Toast.makeText(this, getResources().getString(Core.GetResID("string/noSDCard_message")), Toast.LENGTH_SHORT).show();
    }


    private void returnToParentActivity(){
    	
    	finish();
    	
    	// The fade animations are set right after finish, which is when the platform applies an
    	// exit transition.
    	Core.OverridePendingTransition(this, 
        		Core.GetResID("anim/fadein"), 
        		Core.GetResID("anim/fadeout"));
    }
    
    
    // Arrives here after email or other save has complete,  and finishes activity right then.
    protected void onActivityResult(int requestCode, int resultCode, Intent intent){
    	
    	     // The request code and result code are ignored, so a cancelled share also closes the
    	     // page.
    	     returnToParentActivity();    	
    }

    
    @Override
    protected void onStart(){
    	
    	super.onStart();
    	// This is paired with the stop call in onStop, so each period in which the page is visible
    	// is bracketed.
    	Core.startFlurry(this);
    }
    
    
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	// This runs on every resume, so Core always refers to whichever page is in front.
    	Core.setCurrentActivity(this);
    }
    
    
    
    @Override
    protected void onStop() {
    	super.onStop();
    	Core.stopFlurry(this);
    }
}
