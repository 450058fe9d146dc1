package com.ixlelor.mysterycastle.episode1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Vibrator;

import com.ixlelor.mysterycastle.CastleGameView;
import com.ixlelor.mysterycastle.Tables;

import org.junit.Test;
import org.robolectric.Shadows;

public class TitleMenuTest extends GameTestBase
{
	static final String MENU = "tap 54 906", PLAY = "tap 546 906", YES = "tap 242 520", NO = "tap 357 520";

	/** Taps the title's 3x3 cells 1..9 in order. */
	private void code(int... cells) throws Exception
	{
		for (int c : cells)
			run("tap " + ((c - 1) % 3 * 200 + 100) + " " + ((c - 1) / 3 * 320 + 160));
	}

	private static int labelPixels(Bitmap screen, int y)
	{
		int white = 0;
		for (int x = 110; x < 300; x++)
			for (int dy = -12; dy <= 12; dy++)
				white += Color.red(screen.getPixel(x, y + dy)) > 120 ? 1 : 0;
		return white;
	}

	/** The menu slot opens and closes the list, a pressed slot shows its label; play opens the map through the advert once. */
	@Test
	public void titleSlotsOpenPanelListAndMap() throws Exception
	{
		toTitle();
		run(MENU, "wait 400");
		assertArrayEquals(new int[] { 5, 8, 15, 4 }, (int[]) field(view.boardView, "symbols"));
		run("down 54 636");
		Bitmap screen = Bitmap.createBitmap(600, 960, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(screen));
		assertTrue("label of the pressed slot", labelPixels(screen, 636) > 20);
		assertEquals("no label beside the others", 0, labelPixels(screen, 906));
		run("move 54 100", "up 54 100", "wait 100");
		run(MENU, "wait 400");
		assertFalse(view.boardView.isOpen());
		run(PLAY, "wait 800");
		assertEquals(96, state());
		run("tap 300 528", "wait 800");
		assertEquals(10, state());
		run("back", "wait 800");
		assertEquals(70, state());
		run(PLAY, "wait 800");
		assertEquals(10, state());
	}

	/** Back on the title asks to quit; no returns to the title, yes finishes the activity. */
	@Test
	public void quitDialogNoReturnsYesFinishes() throws Exception
	{
		toTitle();
		run("back", "wait 600");
		assertEquals(95, state());
		run(NO, "wait 600");
		assertEquals(70, state());
		assertFalse(activity.isFinishing());
		run("back", "wait 600", YES);
		assertTrue(activity.isFinishing());
	}

	/** The secret codes switch toggles 0-3, a miss restarts a code (at step two when it hits the first cell), code 5 resets progress with a vibration. */
	@Test
	public void secretCodesToggleAndReset() throws Exception
	{
		toTitle();
		boolean[] toggles = (boolean[]) field(view, "toggles");
		for (int i = 0; i < 4; i++)
			code(CastleGameView.secretCodes[i]);
		assertArrayEquals(new boolean[] { true, true, true, true, false }, toggles);
		code(1, 9, 3, 7, 5);
		code(CastleGameView.secretCodes[1]);
		assertArrayEquals(new boolean[] { true, false, true, true, false }, toggles);
		code(1, 1, 9, 7, 9);
		assertTrue(toggles[1]);
		run(PLAY, "wait 800", "tap 300 528", "wait 800", "back", "wait 800");
		code(CastleGameView.secretCodes[5]);
		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		assertEquals(1000, Shadows.shadowOf(vibrator).getMilliseconds());
		assertEquals(70, state());
		run(PLAY, "wait 800");
		assertEquals(96, state());
	}

	/** Code 4 opens the credits with the finale; pairs advance over the sparkles; a tap only after a tick, or back, opens the map. */
	@Test
	public void creditsCycleAndLeaveToMap() throws Exception
	{
		toTitle();
		code(1, 3, 7);
		run("down 500 800", "up 500 800", "down 300 480", "up 300 480");
		assertEquals(60, state());
		assertEquals(Tables.creditPairs[0][1], field(view, "cycleTimeIndex"));
		run("wait 8000");
		assertEquals(Tables.creditPairs[1][1], field(view, "cycleTimeIndex"));
		int alive = 0;
		for (Object s : (Object[]) field(field(view, "ambience"), "sparkles"))
			alive += (Boolean) field(s, "finished") ? 0 : 1;
		assertTrue(alive > 0);
		assertEquals(R.raw.finale, Shadows.shadowOf((android.media.MediaPlayer) field(field(view, "musicPlayer"), "player")).getSourceResId());
		run("tap 300 480", "wait 800");
		assertEquals(96, state());
		run("tap 300 528", "wait 800", "back", "wait 800");
		code(CastleGameView.secretCodes[4]);
		run("back", "wait 800");
		assertEquals(10, state());
	}

	/** Help shows string 0 with the version over the title; a drag scrolls within bounds; back and slot 2 return. */
	@Test
	public void helpShowsVersionScrollsAndReturns() throws Exception
	{
		toTitle();
		run(MENU, "wait 400", "tap 54 726", "wait 400");
		assertEquals(80, state());
		assertEquals(70, field(view, "previousState"));
		assertTrue(((String) field(view.footerView, "text")).contains("Version " + view.versionName));
		run("drag 300 700 300 500 400");
		assertEquals(200, field(view.footerView, "scrollY"));
		run("drag 300 200 300 300 400");
		assertEquals(100, field(view.footerView, "scrollY"));
		run("drag 300 100 300 900 400");
		assertEquals(0, field(view.footerView, "scrollY"));
		run("back");
		assertEquals(70, state());
		run(MENU, "wait 400", "tap 54 726", "wait 400", "tap 54 906", "wait 400");
		assertEquals(70, state());
	}

	/** The link slot opens the studio's page as an ACTION_VIEW intent and closes the list. */
	@Test
	public void linkOpensStudioPage() throws Exception
	{
		toTitle();
		run(MENU, "wait 400", "tap 54 816", "wait 100");
		Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://www.facebook.com/ExampleStudio", intent.getDataString());
		assertFalse(view.boardView.isOpen());
	}
}
