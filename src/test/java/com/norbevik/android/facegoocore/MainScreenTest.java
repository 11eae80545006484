/*
 * Drives the main screen end to end under Robolectric. It covers cropping and keeping picked
 * images, EXIF rotation, touch strokes with undo and reset, shake-to-reset dialogs, and sensor
 * listening across pause and resume. It also covers screenshot saving, reading the goose egg file,
 * analytics calls and the network check. Picked images are returned through the launcher's own
 * pending open request, and results are read from the rendered view through capture. Most tests
 * therefore follow the steps launch, open, act, capture.
 */
package com.norbevik.android.facegoocore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class MainScreenTest extends FaceGooTestCase {

	/** Returns an image the way OpenImagePage does, to the launcher's open request. */
	private void open(File image) {
		// The launch or the menu left an OpenImagePage request pending. Answering that same intent
		// routes the file to onActivityResult with OPEN_IMAGE_RESULT.
		Intent request = shadowOf(activity).getNextStartedActivity();
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
	}

	/** One stroke down the view from fromY to toY, as one move event with its history. */
	private void drag(int x, int fromY, int toY) {
		// fromY is the first point, and each batch point lies 3 px lower. For example, 240 to 300
		// adds the 20 points 243 to 300.
		MotionEvent move = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, fromY, 0);
		for (int y = fromY + 3; y <= toY; y += 3) {
			move.addBatch(0, x, y, 1, 1, 0);
		}
		activity.getGLSurfaceView().dispatchTouchEvent(move);
	}

	private void shake(float z) {
		SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// Sends a single reading with only a z value: GRAVITY_EARTH is the resting level, and 30
		// is a hard shake.
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(accelerometer, new float[] { 0, 0, z }).build());
	}

	private boolean listening() {
		// True when any listener at all is registered on the sensor manager.
		return !shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE)).getListeners().isEmpty();
	}

	@Test
	public void openedImageIsCroppedToTheViewScaledAndKept() throws Exception {
		launch();
		// This is a 300x100 image in three vertical stripes. Cropping it to the square view keeps
		// the middle 100x100, which is all green, then scales it to 512.
		File picked = writeImage(new File(context.getCacheDir(), "picked.jpg"), 300, 100, true, Color.RED, Color.GREEN, Color.BLUE);
		open(picked);

		Bitmap shown = capture();
		assertEquals(512, shown.getWidth());
		assertEquals(512, shown.getHeight());
		assertColour(Color.GREEN, shown.getPixel(0, 256));
		assertColour(Color.GREEN, shown.getPixel(511, 256));
		// The last-loaded file is byte for byte the picked one, while the background file holds
		// the cropped 512 px version.
		assertArrayEquals(Files.readAllBytes(picked.toPath()),
				Files.readAllBytes(dataFile(Core.prefixLastLoaded + ".jpg").toPath()));
		Bitmap background = BitmapFactory.decodeFile(dataFile(Core.prefixLastLoadedBackground + ".jpg").getPath());
		assertEquals(512, background.getWidth());
		assertColour(Color.GREEN, background.getPixel(0, 0));
	}

	@Test
	public void aFileThatIsNoImageLoadsNothingAndKeepsTheShownImage() throws Exception {
		launch();
		open(writeImage(new File(context.getCacheDir(), "face.jpg"), 50, 50, true, Color.MAGENTA));
		File text = new File(context.getCacheDir(), "face.txt");
		Files.write(text.toPath(), "no image".getBytes());
		// LoadCroppedImageFromUri is called directly so its return value can be checked. false
		// means the magenta image was not replaced.
		assertFalse(Core.LoadCroppedImageFromUri(Uri.fromFile(text), 0, true));
		assertColour(Color.MAGENTA, capture().getPixel(256, 256));
	}

	@Test
	public void openedImageTurnsByItsExifRotation() throws Exception {
		launch();
		File photo = writeImage(new File(context.getCacheDir(), "photo.jpg"), 40, 80, false, Color.RED, Color.BLUE);
		ExifInterface exif = new ExifInterface(photo.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		// ROTATE_90 yields 90 degrees of extra rotation.
		assertEquals(90, Core.ExtraRotationFromBitmap(Uri.fromFile(photo)));

		open(photo);
		// Turned a quarter clockwise, the red top lies on the right.
		Bitmap shown = capture();
		// The 40x80 source has red above blue; after the turn the left half is blue and the right
		// half red. So (100,100) lands in blue and (400,400) in red.
		assertColour(Color.BLUE, shown.getPixel(100, 100));
		assertColour(Color.RED, shown.getPixel(400, 400));
	}

	@Test
	public void touchesPullTheGooAndTheMenuUndoesResetsAndTogglesPhysics() throws Exception {
		launch();
		open(writeImage(new File(context.getCacheDir(), "face.jpg"), 200, 200, false, Color.RED, Color.BLUE));
		// A freshly loaded image has nothing to undo.
		assertFalse(preparedMenu().findItem(R.string.menu_undo).isEnabled());

		// After scaling to 512, red covers rows 0-255. The stroke starts in red at 240 and pulls
		// red down to row 300, which was blue.
		drag(256, 240, 300);
		assertColour(Color.RED, capture().getPixel(256, 300));
		assertTrue(preparedMenu().findItem(R.string.menu_undo).isEnabled());
		// One undo reverts the whole stroke and leaves nothing more to undo.
		select(R.string.menu_undo);
		assertColour(Color.BLUE, capture().getPixel(256, 300));
		assertFalse(preparedMenu().findItem(R.string.menu_undo).isEnabled());

		drag(256, 240, 300);
		drag(256, 300, 360);
		// Reset after two strokes brings back the original image and clears the undo history.
		select(R.string.menu_reset_image);
		assertColour(Color.BLUE, capture().getPixel(256, 300));
		assertFalse(Core.UndoEnabled());

		// The starting physics state is not fixed, so the expected titles are chosen from it.
		// Toggling swaps them.
		boolean off = Core.PhysicsOff();
		assertEquals(off ? "Turn physics on" : "Turn physics off", preparedMenu().findItem(R.string.menu_toggle_physics).getTitle());
		select(R.string.menu_toggle_physics);
		assertEquals(off ? "Turn physics off" : "Turn physics on", preparedMenu().findItem(R.string.menu_toggle_physics).getTitle());
	}

	@Test
	public void aHardShakeAsksToResetAndEitherButtonListensAgain() throws Exception {
		launch();
		open(writeImage(new File(context.getCacheDir(), "face.jpg"), 200, 200, false, Color.RED, Color.BLUE));
		// Five readings at resting level, taken before any stroke, open no dialog.
		for (int i = 0; i < 5; i++) {
			shake(SensorManager.GRAVITY_EARTH);
		}
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		drag(256, 240, 300);
		// After a stroke, one reading of 30 opens the reset dialog, and Core stops listening while
		// the dialog shows.
		shake(30);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(context.getString(R.string.resetGoo_Title), shadowOf(dialog).getTitle().toString());
		assertFalse(listening());
		// The positive button resets the goo, and listening starts again.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(listening());
		assertColour(Color.BLUE, capture().getPixel(256, 300));

		drag(256, 240, 300);
		shake(30);
		dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// The negative button keeps the stroke, but listening still starts again.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(listening());
		assertColour(Color.RED, capture().getPixel(256, 300));
	}

	@Test
	public void pauseStopsListeningForShakesAndResumeListensAgain() throws Exception {
		// A later start loads the kept image directly instead of opening OpenImagePage.
		launchAgain();
		assertTrue(listening());
		controller.pause();
		assertFalse(listening());
		controller.resume();
		assertTrue(listening());
	}

	@Test
	public void saveOpensSaveImagePageOnAJpegOfTheCapture() throws Exception {
		launch();
		open(writeImage(new File(context.getCacheDir(), "face.jpg"), 50, 50, true, Color.MAGENTA));
		select(R.string.menu_save_screenshot);
		Intent save = shadowOf(activity).getNextStartedActivity();
		assertEquals(SaveImagePage.class.getName(), save.getComponent().getClassName());
		// The page gets the scratch JPEG's path as its data, and that file holds the 512 px
		// capture.
		assertEquals(Core.GetScratchImageFilePath(".jpg").getPath(), save.getData().getPath());
		Bitmap saved = BitmapFactory.decodeFile(save.getData().getPath());
		assertEquals(512, saved.getWidth());
		assertColour(Color.MAGENTA, saved.getPixel(256, 256));
	}

	@Test
	public void saveWithoutAWritableCardShowsTheNoCardDialog() throws Exception {
		launchAgain();
		// Pointing external storage at a directory that does not exist makes the card check fail.
		ShadowEnvironment.setExternalStorageDirectory(new File(context.getCacheDir(), "no-card").toPath());
		select(R.string.menu_save_screenshot);
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(context.getString(R.string.noSDCard_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void quickSaveWritesAFaceGooJpegAndSaysSo() throws Exception {
		launchAgain();
		// The save is only queued, so idle must run before the folder is listed.
		Core.QueueSaveToDisk();
		idle();
		File[] saved = new File(Environment.getExternalStorageDirectory(), "FaceGoo").listFiles();
		assertEquals(1, saved.length);
		// The expected name is FaceGoo-, then digits and dashes, then .jpg.
		assertTrue(saved[0].getName().matches("FaceGoo-[-0-9]+\\.jpg"));
		assertEquals(512, BitmapFactory.decodeFile(saved[0].getPath()).getWidth());
		assertEquals(context.getString(R.string.save_screen_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void gooseEggReachesCoreOnTheMainThreadWithOnlyItsValidSamples() throws Exception {
		// Core reads gooseegg.txt from the files directory, and the sample files sit there too.
		File image = writeImage(dataFile("egg.jpg"), 30, 40, true, Color.CYAN);
		File text = dataFile("egg.txt");
		FileWriter writer = new FileWriter(text);
		writer.write("not an image");
		writer.close();
		long size = image.length();
		writer = new FileWriter(dataFile("gooseegg.txt"));
		// The file holds a message line, an empty about line (read as a null textAbout), then rows
		// of name|image|size|image|size. Only Egg gives the image's real size both times. Resized
		// gives size+1 and Text names a non-image file, so both rows are dropped.
		writer.write("Goo of the day\n\n"
				+ "Egg|" + image + "|" + size + "|" + image + "|" + size + "\n"
				+ "Resized|" + image + "|" + (size + 1) + "|" + image + "|" + size + "\n"
				+ "Text|" + text + "|" + text.length() + "|" + image + "|" + size + "\n");
		writer.close();

		// The activity is only created, not set up. The egg is still null until idle runs, so the
		// loaded egg is handed to Core through the main looper.
		Robolectric.buildActivity(FaceGooActivity.class, launcherIntent()).create();
		assertNull(Core.gooseEggLatest);
		idle();
		GooseEgg egg = Core.gooseEggLatest;
		assertEquals("Goo of the day", egg.motd);
		assertNull(egg.textAbout);
		assertEquals(1, egg.samples.size());
		assertEquals("Egg", egg.samples.get(0).name);
		// GetExtraSamples exposes the same kept sample with its image path.
		assertEquals(image.getPath(), Core.GetExtraSamples().get(0).pathImage);
	}

	@Test
	public void metricsReachTheAnalyticsSdkWithDeviceDetails() throws Exception {
		final List<String> calls = new ArrayList<String>();
		// Collects every message logged to the analytics agent's logger during one start and stop.
		Handler handler = new Handler() {
			public void publish(LogRecord record) { calls.add(record.getMessage()); }
			public void flush() {}
			public void close() {}
		};
		Logger.getLogger("FlurryAgent").addHandler(handler);
		try {
			launchAgain();
			// Pausing and then stopping makes onStop run, which ends the analytics session.
			controller.pause().stop();
		} finally {
			Logger.getLogger("FlurryAgent").removeHandler(handler);
		}
		assertTrue(calls.contains("onStartSession FaceGooActivity key " + context.getString(R.string.flurry_api_key)));
		assertTrue(calls.contains("onEndSession FaceGooActivity"));
		boolean detailed = false;
		for (String call : calls) {
			// At least one image-load success event must carry both the model and the API level.
			detailed |= call.startsWith("onEvent Image Load success") && call.contains("Model=") && call.contains("API Level=");
		}
		assertTrue(calls.toString(), detailed);
	}

	@Test
	public void isOnlineFollowsTheActiveNetwork() throws Exception {
		launchAgain();
		assertTrue(Core.isOnline(activity));
		// With no active network, isOnline returns false.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(Core.isOnline(activity));
	}
}
