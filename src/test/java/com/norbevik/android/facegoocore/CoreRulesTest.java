/*
 * Checks that Core.bitmapConvertToSquare returns exactly the asked width and height and keeps the
 * middle band of a tall or wide striped source.
 */
package com.norbevik.android.facegoocore;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

	private static Bitmap stripes(int width, int height, boolean vertical) {
		int[] colours = { Color.RED, Color.GREEN, Color.BLUE };
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// The expression x*3/width maps columns to stripes 0, 1 and 2. For width 90,
				// columns 0-29 are red, 30-59 green and 60-89 blue.
				bitmap.setPixel(x, y, colours[vertical ? x * 3 / width : y * 3 / height]);
			}
		}
		return bitmap;
	}

	@Test
	public void convertToSquareKeepsTheMiddleOfATallOrWideBitmapAtTheAskedSize() {
		// In this 90x270 source the green band spans rows 90-179. Green in both the top and bottom
		// rows of the 64x48 result therefore shows that only the middle was kept.
		Bitmap tall = Core.bitmapConvertToSquare(stripes(90, 270, false), 64, 48, 1.0f, true);
		assertEquals(64, tall.getWidth());
		assertEquals(48, tall.getHeight());
		assertEquals(Color.GREEN, tall.getPixel(32, 0));
		assertEquals(Color.GREEN, tall.getPixel(32, 47));

		Bitmap wide = Core.bitmapConvertToSquare(stripes(270, 90, true), 48, 64, 1.0f, true);
		assertEquals(48, wide.getWidth());
		assertEquals(64, wide.getHeight());
		assertEquals(Color.GREEN, wide.getPixel(0, 32));
		assertEquals(Color.GREEN, wide.getPixel(47, 32));
	}
}
