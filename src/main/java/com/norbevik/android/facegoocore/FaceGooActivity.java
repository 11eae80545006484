/*
 * Hosts the full-screen main screen. It adds a GL surface view to the nested layout, hands itself
 * to Core as the host, and passes menu choices, lifecycle events and page results to Core's static
 * methods. On create it takes one of two paths. If the view aspect ratio is already in the shared
 * preferences, it reloads the last loaded image. Otherwise it opens OpenImagePage as a first boot,
 * and that page's OK result comes back through onActivityResult to be loaded. Core holds the
 * shared state: the current activity, undo history, physics and the borrowed banner view. Because
 * of that, the order of calls in the lifecycle methods below matters.
 */
package com.norbevik.android.facegoocore;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.Map;

/**
 * The launcher: hosts the core's GL goo view, its menu and its banner.
 */
public class FaceGooActivity extends Activity implements FaceGooCoreHost {

	/**
	 * These are request codes told apart in onActivityResult. Only OPEN_IMAGE_RESULT leads to a
	 * load; results returned under PAGE_RESULT by the save and about pages are ignored.
	 */
	private static final int OPEN_IMAGE_RESULT = 1000;
	private static final int PAGE_RESULT = 1001;

	/**
	 * This is created in onCreate before Core.init and handed out through getGLSurfaceView, so it
	 * is null until onCreate has run.
	 */
	private FaceGooGLSurfaceView glSurfaceView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both window calls come before setContentView, because requestWindowFeature throws once
		// content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.main_layout);

		// The view is made and attached before Core.init, so the host already returns it when Core
		// initialises.
		glSurfaceView = new FaceGooGLSurfaceView(this);
		((ViewGroup) findViewById(R.id.nestedLayout)).addView(glSurfaceView);
		Core.init(this, R.class, "free");

		// Stand-in for the ad service's banner, which the pages borrow.
		ImageView banner = new ImageView(this);
		banner.setImageResource(R.drawable.facegoo_ad);
		((ViewGroup) findViewById(R.id.adLayout)).addView(banner);
		// The banner is registered under the name "id/adLayout" so Core can move this same view
		// into a page's layout. restoreSavedView in onResume later puts it back here.
		Core.storeView("id/adLayout", banner, this);

		// OpenImagePage stores the view aspect ratio when it first closes.
		if (getSharedPreferences(Core.filePrefsName, MODE_PRIVATE).contains("View Aspect Ratio")) {
			// This reloads the kept copy of the last image, turned by its EXIF rotation. Unlike a
			// newly picked image, it passes false as the last argument.
			Uri lastLoaded = Uri.fromFile(Core.GetLastLoadedImageFilePath(Core.prefixLastLoaded, true));
			Core.LoadCroppedImageFromUri(lastLoaded, Core.ExtraRotationFromBitmap(lastLoaded), false);
		} else {
			Map<String, String> intentArgs = new HashMap<String, String>();
			intentArgs.put("firstBoot", "true");
			// The firstBoot flag makes OpenImagePage show its start button. The page's result
			// still arrives through onActivityResult, like any open.
			Core.showPageWithLastLoadedImage(this, OpenImagePage.class, OPEN_IMAGE_RESULT, intentArgs);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick, or any result for PAGE_RESULT, loads nothing. The intent's data is
		// read only on RESULT_OK.
		if (requestCode == OPEN_IMAGE_RESULT && resultCode == RESULT_OK) {
			Uri photoUri = data.getData();
			Core.LoadCroppedImageFromUri(photoUri, Core.ExtraRotationFromBitmap(photoUri), true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Each item uses its title string resource as its id, so onPrepareOptionsMenu and
		// onOptionsItemSelected can find it by R.string.
		menu.add(Menu.NONE, R.string.menu_open_image, Menu.NONE, R.string.menu_open_image);
		menu.add(Menu.NONE, R.string.menu_save_screenshot, Menu.NONE, R.string.menu_save_screenshot);
		menu.add(Menu.NONE, R.string.menu_about, Menu.NONE, R.string.menu_about);
		menu.add(Menu.NONE, R.string.menu_undo, Menu.NONE, R.string.menu_undo);
		menu.add(Menu.NONE, R.string.menu_reset_image, Menu.NONE, R.string.menu_reset_image);
		menu.add(Menu.NONE, R.string.menu_toggle_physics, Menu.NONE, R.string.menu_toggle_physics);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// This runs each time the menu opens, so undo's enabled state and the physics title follow
		// Core's current state. While physics is off, the item shows menu_toggle_physics;
		// otherwise it shows menu_toggle_physics_off.
		menu.findItem(R.string.menu_undo).setEnabled(Core.UndoEnabled());
		menu.findItem(R.string.menu_toggle_physics).setTitle(
				Core.PhysicsOff() ? R.string.menu_toggle_physics : R.string.menu_toggle_physics_off);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.string.menu_open_image:
			Core.showPageWithLastLoadedImage(this, OpenImagePage.class, OPEN_IMAGE_RESULT, null);
			return true;
		case R.string.menu_save_screenshot:
			// When storage is unavailable, nothing is queued and no page starts; the user sees the
			// no-card dialog instead.
			if (Core.isSDCardAvailable(this)) {
				Core.QueueSaveJpgToScratch();
				// The wait has to finish before SaveImagePage starts, because that page reads the
				// scratch JPEG written by the queued save.
				Core.waitSaveJpgComplete();
				Core.showPageWithFile(Core.GetScratchImageFilePath(".jpg"), this, SaveImagePage.class, PAGE_RESULT, null);
			}
			return true;
		case R.string.menu_about:
			Core.showPageWithLastLoadedImage(this, AboutPage.class, PAGE_RESULT, null);
			return true;
		case R.string.menu_undo:
			Core.Undo();
			return true;
		case R.string.menu_reset_image:
			Core.Reset();
			return true;
		case R.string.menu_toggle_physics:
			Core.TogglePhysics();
			return true;
		}
		// Ids not handled above fall through to the platform.
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Opens the analytics session. onStop ends it, so the session always pairs with the
		// visible period.
		Core.startFlurry(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		Core.stopFlurry(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Core stops listening to the accelerometer on pause, and handleResume registers it again.
		Core.handlePause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The current activity is set first, so handleResume and restoreSavedView act on this
		// activity. restoreSavedView brings back the banner that a page borrowed.
		Core.setCurrentActivity(this);
		Core.handleResume();
		Core.restoreSavedView(this);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		Core.handleWindowFocusChanged(hasFocus);
	}

	/**
	 * Core reaches the GL view through this host method, and tests use it to send touch events.
	 */
	public FaceGooGLSurfaceView getGLSurfaceView() {
		return glSurfaceView;
	}

	public Activity getActivity() {
		return this;
	}
}
