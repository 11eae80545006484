/*
 * Robolectric start-up tests: a first launch must hand OpenImagePage a firstBoot flag and an image
 * file, while a launch after a saved last-loaded image must display that image.
 */
package com.norbevik.android.facegoocore;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.junit.Test;

public class StartTest extends FaceGooTestCase {

	@Test
	public void firstBootOpensOpenImagePageOnTheMissImage() throws Exception {
		launch();
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(OpenImagePage.class.getName(), open.getComponent().getClassName());
		// The flag must be the String "true", since getStringExtra gives null for a boolean extra.
		assertEquals("true", open.getStringExtra("firstBoot"));
		Bitmap background = BitmapFactory.decodeFile(open.getData().getPath());
		assertColour(0xC08080, background.getPixel(background.getWidth() / 2, background.getHeight() / 2));
	}

	@Test
	public void laterStartLoadsTheLastImage() throws Exception {
		writeImage(dataFile(Core.prefixLastLoaded + ".jpg"), 40, 60, true, Color.GREEN);
		launchAgain();
		Bitmap shown = capture();
		// The capture is 512 wide whatever size the stored image was written at, so x 256 is its
		// horizontal middle.
		assertEquals(512, shown.getWidth());
		assertColour(Color.GREEN, shown.getPixel(256, 256));
	}
}
