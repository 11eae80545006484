/*
 * Shows a full-screen about page. The launching intent's data URI becomes the background image,
 * and a version line is filled from the package info. Two borderless buttons open a web page or a
 * feedback mail with a prefilled subject, each logging a page-view metric before starting its
 * intent. On start, text from Core.gooseEggLatest, when present, replaces the page message. On
 * resume the activity registers itself with Core, and back finishes it with a fade transition.
 */
package com.norbevik.android.facegoocore;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AboutPage extends Activity {
	private Uri backgroundImageUri;
	// Views and Buttons references.
	private Button viewWebSiteButton;
	private Button emailFeedbackButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // Window features must be requested before setContentView, so the title bar is removed and
        // full screen is set first.
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(Core.GetResID("layout/about_page_layout"));
		
		// Data URI of the launching intent, which is null when the caller set none; it is passed
		// as is to Core.GetDrawableFromUri below.
		backgroundImageUri = getIntent().getData();

		viewWebSiteButton = (Button) findViewById(Core.GetResID("id/viewWebSite"));
		// Remove the default background drawable.
		viewWebSiteButton.setBackgroundDrawable(null);
		viewWebSiteButton.setOnClickListener(new View.OnClickListener() {
	
			@Override
			public void onClick(View v) {
				Core.HostLogMetricsPageView("Studio Webpage");
				Uri myUri = Uri.parse("http://www.studio.example/FaceGoo/ImageCredits.aspx");
				Intent myIntent = new Intent(Intent.ACTION_VIEW, myUri);
				AboutPage.this.startActivity(myIntent);
			}
		});
		
		emailFeedbackButton = (Button) findViewById(Core.GetResID("id/emailFeedback"));
		
		emailFeedbackButton.setBackgroundDrawable(null);
		emailFeedbackButton.setOnClickListener(new View.OnClickListener() {
	
			@Override
			public void onClick(View v) {
				Core.HostLogMetricsPageView("Mail Feedback Page");
				Uri myUri = Uri.parse("mailto:feedback@studio.example");
				
				Intent myIntent = new Intent(Intent.ACTION_VIEW, myUri);
				try {
					// Subject is built from the resource subject text, a space, the installed
					// version name, the sku string joined without a space, then " - " and today's
					// date in day-month-year form.
					String subject = getResources().getString(Core.GetResID("string/about_page_email_subject")) + " " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName + getResources().getString(Core.GetResID("string/email_sku")) + " - " + Core.getCurrentDateAsString("dd-MM-yyyy");
					myIntent.putExtra(Intent.EXTRA_SUBJECT,
							subject );
					
					// Starting the mail inside the try means no mail screen opens when the version
					// lookup throws.
					AboutPage.this.startActivity(myIntent);
				} catch (NameNotFoundException e) {
					// Continue past an unlikely exception
					e.printStackTrace();
				}
			}
		});
		

		LinearLayout backgroundImagelayout = (LinearLayout)findViewById(Core.GetResID("id/previewImage"));
		// An OutOfMemoryError while building the drawable is caught and logged, so the page still
		// opens without its background.
		try {
			backgroundImagelayout.setBackgroundDrawable(Core.GetDrawableFromUri(backgroundImageUri));

		} catch (OutOfMemoryError e) {
			Core.HostLogMetricsEx("AboutPage OutOfMem",null);
		}
		

		
		try {
			TextView versionNum = (TextView)findViewById(Core.GetResID("id/pageVersion"));
			String currentVersion = getResources().getString(Core.GetResID("string/about_page_version")) + " " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			versionNum.setText(currentVersion);
		} catch (NameNotFoundException e) {
			// Continue past an unlikely exception
			e.printStackTrace();
		}
		

	
	}

	@Override
	protected void onStart() {
		super.onStart();
        Core.startFlurry(this);
        
        // The message view keeps its layout text unless both the latest egg and its textAbout are
        // non-null.
        GooseEgg latestEgg = Core.gooseEggLatest;
        if(latestEgg!= null)
        {
	        if(latestEgg.textAbout != null)
	        {
	        		String aboutPageMessage = latestEgg.textAbout;
	        		
	    			TextView aboutText = (TextView)findViewById(Core.GetResID("id/aboutPageMessage"));
	    			aboutText.setText(aboutPageMessage);
	        }
        	
        		
        }
        
	}

	@Override
	protected void onStop() {
		super.onStop();
        Core.stopFlurry(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Core.setCurrentActivity(this);
		Core.restoreSavedView(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	public void onBackPressed() {
		returnToParentActivity();
	}

	private void returnToParentActivity() {

				// The fade is requested right after finish so that it applies to this activity
				// closing.
				finish();
				Core.OverridePendingTransition(this, Core
						.GetResID("anim/fadein"), Core.GetResID("anim/fadeout"));
		
	}
}
