/*
 * Base class for the Robolectric tests. Before each test it resets Core and gives the device an
 * accelerometer. It launches whatever activity the package's launch intent names: launch gives a
 * first boot, and launchAgain gives a later start. The controller and activity are kept in fields
 * for the subclasses. Helpers capture the rendered goo, write striped JPEGs, compare colours
 * loosely, drive the options menu and drain the main looper.
 */
package com.norbevik.android.facegoocore;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts FaceGooActivity the way Android does, from the manifest's launcher entry, on images the
 * tests make themselves.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class FaceGooTestCase {

	/**
	 * Files and preferences written through this application context are the ones the activity
	 * sees.
	 */
	protected final Context context = RuntimeEnvironment.getApplication();
	protected ActivityController<? extends Activity> controller;
	protected FaceGooActivity activity;

	@Before
	public void clearCore() {
		// Core's statics outlive a test in this JVM: a cleared host lets Core.init run again.
		Core.fgch = null;
		// Cleared so tests that wait for a new egg see null until it arrives.
		Core.gooseEggLatest = null;
		SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		// Without an accelerometer there is no default sensor for Core to register with, and
		// nothing for the shake events to go through.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
	}

	protected Intent launcherIntent() {
		return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
	}

	protected FaceGooActivity launch() throws Exception {
		Intent launcher = launcherIntent();
		// The class comes from the launcher component rather than being named directly. If the
		// manifest's launcher entry points anywhere else, the cast below fails.
		Class<? extends Activity> cls = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
		// setup runs create, start, resume and visible, so both Core.init and onResume have run.
		controller = Robolectric.buildActivity(cls, launcher).setup();
		activity = (FaceGooActivity) controller.get();
		return activity;
	}

	/** A start after the first: OpenImagePage has stored the view aspect ratio. */
	protected FaceGooActivity launchAgain() throws Exception {
		context.getSharedPreferences(Core.filePrefsName, Context.MODE_PRIVATE).edit()
				.putFloat("View Aspect Ratio", 1.5f).commit();
		return launch();
	}

	protected static Bitmap capture() {
		final Bitmap[] captured = new Bitmap[1];
		// captured[0] stays null unless handleImage ran before QueueScreenCapture returned,
		// because the result is read straight after queueing.
		Core.QueueScreenCapture(new ImageReadyHandler() {
			public boolean requiresMainThread() { return false; }
			public void handleImage(Bitmap bitmap) { captured[0] = bitmap; }
		});
		return captured[0];
	}

	/** A JPEG of equal vertical stripes, left to right, or horizontal ones, top to bottom. */
	protected static File writeImage(File file, int width, int height, boolean vertical, int... colours) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		for (int i = 0; i < colours.length; i++) {
			paint.setColor(colours[i]);
			if (vertical) {
				// Integer division splits the width into equal bands. For example, three colours
				// over 300 px give bands 0-100, 100-200 and 200-300.
				canvas.drawRect(width * i / colours.length, 0, width * (i + 1) / colours.length, height, paint);
			} else {
				canvas.drawRect(0, height * i / colours.length, width, height * (i + 1) / colours.length, paint);
			}
		}
		FileOutputStream out = new FileOutputStream(file);
		// Quality 100 keeps JPEG error small, but some colour drift remains, which assertColour
		// allows for.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		out.close();
		return file;
	}

	protected static void assertColour(int expected, int actual) {
		// Each RGB channel may differ by up to 23 to absorb JPEG and scaling error. Alpha is never
		// compared, and the message masks it out.
		assertTrue(String.format("expected #%06x, was #%06x", expected & 0xffffff, actual & 0xffffff),
				Math.abs(Color.red(expected) - Color.red(actual)) < 24
				&& Math.abs(Color.green(expected) - Color.green(actual)) < 24
				&& Math.abs(Color.blue(expected) - Color.blue(actual)) < 24);
	}

	protected Menu preparedMenu() {
		// A fresh menu is built and prepared each time, so enabled states and titles reflect Core
		// at the moment of the call.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	protected void select(int itemId) {
		MenuItem item = preparedMenu().findItem(itemId);
		// idle makes sure any main-looper work the choice posted has run before the test checks.
		activity.onOptionsItemSelected(item);
		idle();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected File dataFile(String name) {
		// Points into the app's private files directory, where Core keeps files such as the
		// last-loaded copies.
		return new File(context.getFilesDir(), name);
	}
}
