/*
 * Checks drawClipped's left clip through a Canvas stub that records the source and target
 * rectangles instead of drawing.
 */
package com.ixlelor.graphics;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpriteSheetTest
{
	/** A left clip draws the frame's remaining columns at their own place and width. */
	@Test
	public void leftClipIsNotStretched()
	{
		SpriteSheet sheet = new SpriteSheet(Bitmap.createBitmap(10, 20, Bitmap.Config.ARGB_8888), 10, 10);
		Rect[] drawn = new Rect[2];
		sheet.drawClipped(new Canvas()
		{
			@Override
			public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint)
			{
				drawn[0] = src;
				drawn[1] = dst;
			}
		}, 100, 50, 1, 4, 0);
		// Clipping 4 of the frame's 10 columns leaves 6: source x 4 to 10 of the top frame, drawn
		// at x 104 to 110, the same width.
		assertEquals(new Rect(4, 0, 10, 10), drawn[0]);
		assertEquals(new Rect(104, 50, 110, 60), drawn[1]);
	}
}
