/*
 * Drives the game through the world map, the castles' level grids and the exit posters with
 * launcher script lines, and checks the view's private fields by reflection and the links the
 * activity opened. States checked: 70 title, 10 map, 20 grid, 0 in a level, 92 poster, 96 before
 * the map on a first run.
 */
package com.ixlelor.mysterycastle.episode1;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Rect;
import android.view.ViewGroup;

import com.ixlelor.graphics.PrefsStore;
import com.ixlelor.mysterycastle.Castle;
import com.ixlelor.mysterycastle.CastleProgress;

import org.junit.Test;

public class MapGridTest extends GameTestBase
{
	/**
	 * Clears castle 0's first level from its grid: each down, move, wait, up group holds a swipe
	 * before releasing it, and the last wait lets the level finish.
	 */
	private static final String[] CLEAR0 = { "tap 90 140", "wait 1500", "back", "wait 1000", "down 200 500", "move 300 500", "wait 900",
		"up 300 500", "wait 1500", "down 300 400", "move 300 500", "wait 900", "up 300 500", "wait 2500" };

	/**
	 * On a first run this stops at state 96 with castle 1 advertised; a tap at 300, 528 then
	 * reaches the map.
	 */
	private void toMap() throws Exception
	{
		toTitle();
		run("tap 546 906", "wait 1000");
	}

	private CastleProgress progress()
	{
		return (CastleProgress) field(view, "progress");
	}

	private Castle castle()
	{
		return (Castle) field(view, "currentCastle");
	}

	private String opened()
	{
		return shadowOf(activity).getNextStartedActivity().getDataString();
	}

	private byte[] prefs()
	{
		return (byte[]) field(view, "prefs");
	}

	/** A drag pans within the map, node 4 opens the publisher's list, a castle opens its grid, back goes to the title. */
	@Test
	public void mapPansOpensCastleAndPublisherList() throws Exception
	{
		toMap();
		run("tap 300 528", "wait 600");
		assertEquals(10, state());
		Object map = field(view, "mapScreen");
		// Three 500 px drags to the left stop at the right edge, the map width less the 600 px
		// screen; the 200 px upward part of each drag leaves offsetY at 0.
		run("drag 550 500 50 300", "drag 550 500 50 300", "drag 550 500 50 300");
		assertEquals(((Rect) field(view, "mapBounds")).width() - 600, field(map, "offsetX"));
		assertEquals(0, field(map, "offsetY"));
		run("drag 50 500 550 500", "drag 50 500 550 500", "drag 50 500 550 500", "tap 565 500");
		assertEquals(0, field(map, "offsetX"));
		assertEquals("market://search?q=pub:Example Studio", opened());
		// Opening castle 0 saves 0 in slot 2 of the stored prefs.
		run("tap 570 205", "wait 3000");
		assertEquals(20, state());
		assertEquals(0, castle().index);
		assertEquals(0, PrefsStore.load(activity, "prefs")[2]);
		run("back", "wait 600");
		assertEquals(10, state());
		run("back");
		assertEquals(70, state());
	}

	/** Castle 1's advert shows once; progress, the last castle and the exit count hold after a restart. */
	@Test
	public void advertOnceAndProgressHoldAfterRestart() throws Exception
	{
		toMap();
		assertEquals(96, state());
		assertTrue(progress().isAdvertised(1));
		run("tap 300 528", "wait 600", "tap 300 205", "wait 3000");
		run(CLEAR0);
		run("tap 300 520", "wait 1500", "tap 230 140", "wait 1500", "tap 54 906", "wait 800", "tap 54 726", "wait 800", "tap 198 528",
			"wait 600", "back", "wait 600", "tap 54 906", "wait 800", "tap 54 546", "wait 800", "back", "wait 600");
		assertEquals(10, state());
		run("drag 550 500 50 500", "drag 550 500 50 500", "tap 420 215", "wait 3000", "back", "wait 600", "back", "tap 546 906", "wait 1000");
		assertEquals(10, state());
		((ViewGroup) view.getParent()).removeView(view);
		activity = Launcher.start().get();
		view = activity.gameView;
		toMap();
		assertEquals(10, state());
		assertEquals(840, field(field(view, "mapScreen"), "offsetX"));
		assertEquals(7, prefs()[1]);
		assertTrue(progress().isVisited(1));
		run("drag 50 500 550 500", "drag 50 500 550 500", "tap 570 205", "wait 3000");
		assertEquals(0, castle().index);
		assertTrue(progress().isStageCompleted(0));
		assertTrue(progress().isSkipped(1));
		assertFalse(progress().isStageCompleted(1));
		assertTrue(progress().isPurchased(0));
		assertFalse(progress().isPurchased(1));
	}

	/** Castle 0's last level waits for all before it; castle 1 opens only its free levels and the get-it slot; the first page shown holds the first level not completed. */
	@Test
	public void gridOpensLevelsByOwnershipAndProgress() throws Exception
	{
		SharedPreferences stored = activity.getSharedPreferences("MysteryCastle", 0);
		// Marks castle 0's levels 0 to 11 complete in the stored preferences before the game reads
		// them.
		for (int i = 0; i < 12; i++)
			stored.edit().putInt("castle0/stage" + i + "/completed", 1).commit();
		toMap();
		run("tap 300 528", "wait 600", "tap 300 205", "wait 3000");
		// Level 12, the first not completed, is on page 1.
		assertEquals(1, field(view, "pageIndex"));
		// Level 13, the last, stays locked while level 12 is open, so the grid stays up; once
		// level 12 is stored as complete, the same tap starts it.
		run("tap 230 140", "wait 600");
		assertEquals(20, state());
		stored.edit().putInt("castle0/stage12/completed", 1).commit();
		run("back", "wait 600", "tap 300 205", "wait 3000", "tap 230 140", "wait 1500");
		assertEquals(0, state());
		assertEquals(13, field(view, "currentLevel"));
		run("tap 54 906", "wait 800", "tap 54 546", "wait 800", "back", "wait 600", "drag 550 500 50 500", "drag 550 500 50 500", "tap 420 215", "wait 3000");
		assertEquals(8, prefs()[1]);
		assertEquals(0, field(view, "pageIndex"));
		// Of slots 0 to 27, only 0, 9, 14 and 27 are open in castle 1.
		for (int i = 0; i < 28; i++)
			assertEquals(i == 0 || i == 9 || i == 14 || i == 27, view.isAvailable(castle(), i));
		run("tap 230 140", "wait 600", "tap 546 906");
		assertEquals(20, state());
		assertEquals("market://details?id=com.ixlelor.mysterycastle.episode2", opened());
		// Clears castle 1's level 0 with three held swipes; leaving it keeps the exit count at 8.
		run("tap 90 140", "wait 1500", "back", "wait 1000", "down 200 430", "move 300 430", "wait 700", "up 300 430", "wait 1000",
			"down 300 430", "move 300 530", "wait 700", "up 300 530", "wait 1000", "down 300 430", "move 200 430", "wait 700", "up 200 430",
			"wait 2500", "tap 300 520", "wait 1500");
		assertEquals(20, state());
		assertTrue(progress().isStageCompleted(0));
		assertEquals(8, prefs()[1]);
	}

	/** The 8th counted exit from castle 0 shows a poster, then every 3rd; yes opens the store page, no goes back to the grid. */
	@Test
	public void postersOnEighthThenEveryThirdExit() throws Exception
	{
		toMap();
		run("tap 300 528", "wait 600", "tap 300 205", "wait 3000");
		int first = 0;
		for (int i = 1; i <= 11; i++)
		{
			run(CLEAR0);
			run("tap 300 520", "wait 1500");
			// A poster (state 92) shows on exits 8 and 11 only: the 8th exit, then three exits
			// later.
			assertEquals(i == 8 || i == 11 ? 92 : 20, state());
			if (i == 8)
			{
				first = (Integer) field(view, "posterIndex");
				run("tap 220 606", "wait 800");
				assertEquals("market://details?id=com.ixlelor.mysterycastle.episode1", opened());
			}
		}
		// No on the 11th poster returns to the grid and starts no activity.
		run("tap 380 606", "wait 800");
		assertEquals(20, state());
		assertNull(shadowOf(activity).getNextStartedActivity());
		// The stored count reads 3, and the second poster is the one after the first, wrapping at
		// 6.
		assertEquals(3, PrefsStore.load(activity, "prefs")[1]);
		assertEquals((first + 1) % 6, field(view, "posterIndex"));
	}
}
