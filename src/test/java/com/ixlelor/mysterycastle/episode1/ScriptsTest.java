package com.ixlelor.mysterycastle.episode1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.media.SoundPool;

import com.ixlelor.graphics.Timer;
import com.ixlelor.mysterycastle.Board;
import com.ixlelor.mysterycastle.CastleProgress;
import com.ixlelor.mysterycastle.GameState;

import org.junit.Test;

import java.io.File;

public class ScriptsTest extends GameTestBase
{
	/** Marks the levels as skipped, enters the title code, then Play, the advert and castle 0's grid. */
	private void toGrid(String code, int... skipped) throws Exception
	{
		SharedPreferences.Editor editor = activity.getSharedPreferences("MysteryCastle", 0).edit();
		for (int level : skipped)
			editor.putInt("castle0/stage" + level + "/hintUsed", 1);
		editor.commit();
		toTitle();
		for (char c : code.toCharArray())
			run("tap " + ((c - '1') % 3 * 200 + 100) + " " + ((c - '1') / 3 * 320 + 160));
		run("tap 546 906", "wait 1500", "tap 300 528", "wait 1000", "tap 300 205", "wait 2500");
		assertEquals(20, state());
	}

	/** Taps the grid cell, waits (or skips the start event), then the pause and skip slots. */
	private void skip(String cell, String wait) throws Exception
	{
		run("tap " + cell, wait, "wait 1000", "tap 54 906", "wait 800", "tap 54 726", "wait 800");
	}

	private String text(String name)
	{
		return (String) field(view, name);
	}

	private CastleProgress progress()
	{
		return (CastleProgress) field(view, "progress");
	}

	/** Skip asks with the skips left, plays each script step framed, and clears the level as skipped. */
	@Test
	public void skipPlaysLevelScriptAndCountsLevelSkipped() throws Exception
	{
		toGrid("");
		skip("230 335", "wait 500");
		assertEquals(93, state());
		assertTrue(((String) field(field(view, "textBoxView"), "body")).contains("5 of 5"));
		run("tap 198 528", "wait 300");
		assertEquals(2, state());
		String[] titles = (String[]) field(view, "scriptTitles");
		assertEquals(titles[2], text("titleText"));
		assertNotNull(field(field(view, "boardRenderer"), "scriptArea"));
		run("tap 300 150", "wait 300");
		assertEquals(titles[3], text("titleText"));
		assertEquals(1, field(view, "selectedIndex"));
		run("tap 300 150", "wait 1000");
		assertEquals(90, state());
		assertTrue(progress().isStageCompleted(5));
		assertTrue(progress().isSkipped(5));
	}

	/** Skip slot: disabled where the level allows no skip; the dialog counts the skips left; no returns to play. */
	@Test
	public void skipSlotFollowsLevelRuleAndSkipsLeft() throws Exception
	{
		toGrid("", 1, 2);
		skip("90 137", "back");
		assertEquals(0, state());
		run("tap 54 546", "wait 800");
		skip("510 137", "wait 500");
		assertEquals(93, state());
		assertTrue(((String) field(field(view, "textBoxView"), "body")).contains("3 of 5"));
		run("tap 401 528", "wait 800");
		assertEquals(0, state());
		assertFalse(progress().isSkipped(3));
	}

	/** Skip slot: five skips used disable it, unless the level was skipped before or code 2 is on (then uncounted). */
	@Test
	public void fiveSkipsDisableSlotUnlessSkippedBeforeOrCode2() throws Exception
	{
		toGrid("", 1, 2, 3, 4, 5);
		skip("370 335", "wait 500");
		assertEquals(0, state());
		run("tap 54 546", "wait 800");
		skip("230 137", "wait 500");
		assertEquals(2, state());
		run("back", "wait 300", "tap 54 906", "wait 800", "tap 54 546", "wait 800", "back", "wait 800", "back", "wait 800");
		assertEquals(70, state());
		run("tap 300 160", "tap 300 800", "tap 300 160", "tap 300 800", "tap 546 906", "wait 1500", "tap 300 205", "wait 2500");
		skip("370 335", "wait 500");
		assertEquals(90, state());
		assertFalse(progress().isSkipped(6));
	}

	private int typed()
	{
		int n = 0;
		for (char c : text("messageText").substring(0, (Integer) field(view, "typedChars")).toCharArray())
			n += c == ' ' ? 0 : 1;
		return n;
	}

	/** The start event types its lines (50 ms a letter) with voice and sliding portrait; taps, back, play resumes. */
	@Test
	public void startEventTypesLinesThenPlayResumes() throws Exception
	{
		toGrid("");
		run("tap 90 137", "wait 60");
		assertEquals(1, state());
		Timer slide = (Timer) field(view, "messageTimer");
		assertFalse(slide.finished);
		assertNotEquals(0, slide.value);
		run("wait 800");
		int before = typed();
		run("wait 1000");
		assertEquals(20, typed() - before, 1);
		run("tap 300 300");
		assertEquals(text("messageText").length(), field(view, "typedChars"));
		run("tap 300 300", "wait 1000");
		assertEquals(((String[]) field(view, "dialogueLines"))[1], text("messageText"));
		assertEquals(1, field(view, "messageKind"));
		SoundPool pool = (SoundPool) field(field(view, "soundPlayer"), "pool");
		assertTrue(shadowOf(pool).wasPathPlayed(new File(activity.getCacheDir(), "voice").getPath()));
		run("back", "wait 300", "tap 300 400", "wait 600");
		assertEquals(0, state());
		assertEquals(3, field(GameState.hero, "cellX"));
		run("tap 54 906", "wait 800", "tap 54 816", "wait 1500");
		assertEquals(0, state());
	}

	/** Clearing the bonus level plays event 50, the flash, the ending text, the epilogue with rewards, then credits. */
	@Test
	public void bonusClearPlaysEndingEpilogueAndCredits() throws Exception
	{
		toGrid("4646");
		run("tap 510 731", "wait 800", "tap 230 137", "wait 1500");
		for (char d : "RDLDRLD".toCharArray())
		{
			int i = "URDL".indexOf(d);
			run("down 300 500", "move " + (300 + Board.dirX[i] * 80) + " " + (500 + Board.dirY[i] * 80), "wait 1600", "up 300 500", "wait 100");
		}
		assertEquals(1, state());
		assertEquals(50, field(view, "pendingEvent"));
		assertTrue(progress().isStageCompleted(13));
		run("back", "wait 100");
		assertEquals(3, state());
		assertNotEquals(0, ((Board) field(view, "boardRenderer")).getTintColor());
		assertEquals("You have cleared Stone Keep and outwitted the Grey Warden. Thank you for playing!", text("overlayText"));
		run("tap 300 300");
		String[] help = (String[]) field(view, "helpStrings");
		for (int label : new int[] { 1, 2, 3, 4, 7, 8, 5, 6 })
		{
			run("wait 100");
			assertEquals(help[label], text("messageText"));
			assertEquals(label > 6, field(view, "showPreview"));
			run("tap 300 300", "tap 300 300");
		}
		run("wait 100");
		assertEquals(60, state());
	}
}
