/*
 * Plays castle 0's levels through scripted touches and direct Board calls, then checks the hero's
 * cell, tile codes, slots, flags and the view's state. `open` walks from the title to a level's
 * grid cell and caches its Board. `load` swaps levels in place on that Board without touching the
 * screen. `hold`, `tap`, `step` and `finish` drive play either through `run` scripts or through
 * `board.update` calls. Results come from static `GameState` fields and reflected view fields.
 * `hero` flattens a cell to `x + y * board.width`, so expected values like `5 + 4 * 7` carry each
 * level's width.
 */
package com.ixlelor.mysterycastle.episode1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetManager;

import com.ixlelor.graphics.BaseView;
import com.ixlelor.mysterycastle.Board;
import com.ixlelor.mysterycastle.Castle;
import com.ixlelor.mysterycastle.CastleProgress;
import com.ixlelor.mysterycastle.GameState;
import com.ixlelor.ui.SlotPanel;

import org.junit.Test;

import java.util.List;

public class PlayTest extends GameTestBase
{
	/**
	 * Set by `open` from the view's `boardRenderer`; `load` keeps reusing it.
	 */
	private Board board;

	/** Swipes clear level 1 past the popup and a path action; the dialog's button saves it. */
	@Test
	public void swipesClearLevelAndExitSavesIt() throws Exception
	{
		open(1);
		// The popup is visible when the level opens; the first long swipe both hides it and moves
		// the hero.
		BaseView popup = (BaseView) field(view, "fadeOutEffect");
		assertTrue(popup.isVisible());
		hold(100, 0, 800);
		assertFalse(popup.isVisible());
		// Level 1 is 6 wide, so 4 + 6 is cell (4, 1).
		assertEquals(4 + 6, hero());
		hold(0, 100, 800);
		hold(-100, 0, 100);
		// A 100 ms hold starts a path action that is still running, so the board reports busy
		// until the wait lets it finish.
		assertTrue(board.isBusy());
		run("wait 500");
		assertEquals(3, board.tiles[4 + 5 * 6]);
		assertEquals(0, GameState.slots[0]);
		hold(0, 100, 800);
		hold(100, 0, 800);
		run("wait 1000");
		// State 90 appears once the exit is reached; the button at 300 520 then leads to state 20
		// and stores the completion in both `CastleProgress` and the preferences.
		assertEquals(90, state());
		run("tap 300 520", "wait 1000");
		assertEquals(20, state());
		assertTrue(((CastleProgress) field(view, "progress")).isStageCompleted(1));
		assertEquals(1, activity.getSharedPreferences("MysteryCastle", 0).getInt("castle0/stage1/completed", 0));
	}

	/** Taps clear level 0; an undo and a redo take the step back and forth. */
	@Test
	public void tapsClearLevelWithUndoAndRedo() throws Exception
	{
		open(0);
		assertEquals(1, state());
		run("back", "wait 500");
		// Level 0 is 7 wide, so the hero ends at (5, 1) and tile (5, 4) turns to 3.
		tap(5, 1);
		run("wait 1200");
		assertEquals(5 + 7, hero());
		assertEquals(3, board.tiles[5 + 4 * 7]);
		// The same screen point is tapped twice: the first tap restores tile 1, empties slot 0 and
		// sets `undoState` to 1, and the second tap brings the step back.
		run("tap 546 906", "wait 300");
		assertEquals(4 + 7, hero());
		assertEquals(1, board.tiles[5 + 4 * 7]);
		assertEquals(-1, GameState.slots[0]);
		assertEquals(1, GameState.undoState);
		run("tap 546 906", "wait 500");
		assertEquals(5 + 7, hero());
		assertEquals(3, board.tiles[5 + 4 * 7]);
		tap(5, 5);
		run("wait 1500");
		assertEquals(90, state());
	}

	/** Walking into a creature fails level 4; the failed dialog's button retries it. */
	@Test
	public void creatureFailsLevelAndRetryReloadsIt() throws Exception
	{
		open(4);
		GameState creature = null;
		// Polls in 100 ms steps, at most 50 of them (5 s), until an entity of type 13 exists.
		for (int i = 0; i < 50 && creature == null; i++)
		{
			run("wait 100");
			creature = creature();
		}
		assertNotNull(creature);
		tap((Integer) field(creature, "cellX"), (Integer) field(creature, "cellY"));
		// Waits at most 30 × 100 ms for state 91.
		for (int i = 0; i < 30 && state() != 91; i++)
			run("wait 100");
		assertEquals(91, state());
		assertEquals(0, GameState.failReason);
		// The dialog button resets `levelFailed`, counts one retry and puts the hero back at (1,
		// 1).
		run("tap 300 520", "wait 800");
		assertEquals(0, state());
		assertEquals(1, field(view, "retryCount"));
		assertFalse(GameState.levelFailed);
		assertEquals(1 + 7, hero());
	}

	/** The pause panel freezes play, switches sound, closes, retries and exits. */
	@Test
	public void pausePanelFreezesPlayRetriesAndExits() throws Exception
	{
		open(4);
		hold(100, 0, 300);
		run("tap 54 906", "wait 800");
		// The cooldown is read before and after 3 s with the panel open; an equal value shows the
		// spawner did not tick.
		Object spawner = ((Object[]) field(board, "spawners"))[0];
		Object cooldown = field(spawner, "cooldown");
		run("wait 3000");
		assertEquals(cooldown, field(spawner, "cooldown"));
		run("tap 54 636", "wait 300");
		assertFalse(view.isSoundOn(0));
		run("tap 54 636", "wait 300");
		assertTrue(view.isSoundOn(0));
		run("tap 54 906", "wait 800");
		assertFalse(((SlotPanel) field(view, "boardView")).isOpen());
		// Reopens the panel and taps the slot at 54 816, which restarts the level and clears
		// `undoState` to -1.
		run("tap 54 906", "wait 800", "tap 54 816", "wait 800");
		assertEquals(0, state());
		assertEquals(1, field(view, "retryCount"));
		assertEquals(1 + 7, hero());
		assertEquals(-1, GameState.undoState);
		run("tap 54 906", "wait 800", "tap 54 546", "wait 1000");
		assertEquals(20, state());
	}

	/** The tutorial shows on the first step after the first retry of level 4, once a session. */
	@Test
	public void tutorialShowsOnFirstRetryOnce() throws Exception
	{
		open(4);
		run("tap 54 906", "wait 800", "tap 54 816", "wait 800");
		hold(100, 0, 300);
		// The first step after a retry raises state 94 instead of moving on.
		assertEquals(94, state());
		run("tap 300 528", "wait 500");
		assertEquals(0, state());
		run("tap 54 906", "wait 800", "tap 54 546", "wait 1000", "tap 230 335", "wait 300");
		run("tap 54 906", "wait 800", "tap 54 816", "wait 800");
		hold(100, 0, 300);
		// The second retry in the same run, on the level at grid point 230 335 (by `open`'s
		// formula, level 5), leaves the state at 0.
		assertEquals(0, state());
	}

	/** Rules: walls on either cell, the edge and tiles 0, 1, 17 block; a token is taken and undone. */
	@Test
	public void stepsBlockedByWallsEdgesAndTilesTokensUndone() throws Exception
	{
		open(11);
		GameState.hero.setCell(5, 3);
		// Direction 2 is down. The step is blocked first by the flags on the hero's cell; after
		// those are cleared it is still blocked, so the destination cell's wall alone stops it.
		assertEquals(5 + 3 * 7, step(2));
		board.flags[5 + 3 * 7] = 0;
		assertEquals(5 + 3 * 7, step(2));
		GameState.hero.setCell(0, 0);
		// From (0, 0), up (0) and left (3) would leave the board, so the hero stays.
		assertEquals(0, step(0));
		assertEquals(0, step(3));
		GameState.hero.setCell(1, 1);
		for (int t : new int[] { 0, 1, 17 })
		{
			board.tiles[2 + 7] = (byte) t;
			assertEquals(1 + 7, step(1));
		}
		// Tile 9 lets the hero pass and raises `headerIconCount` to 1.
		board.tiles[2 + 7] = 9;
		assertEquals(2 + 7, step(1));
		assertEquals(1, GameState.headerIconCount);
		GameState.hero.setCell(1, 2);
		assertEquals(1 + 3 * 7, step(2));
		assertEquals(3, board.tiles[1 + 3 * 7]);
		assertEquals(1, GameState.tokenCount());
		assertEquals(0, GameState.headerIconCount);
		// Undo restores tile 5, takes the token back and returns the hero to (1, 2); redo takes
		// the token again.
		board.undo();
		assertEquals(5, board.tiles[1 + 3 * 7]);
		assertEquals(0, GameState.tokenCount());
		assertEquals(1 + 2 * 7, hero());
		board.redo();
		assertEquals(1, GameState.tokenCount());
	}

	/** Rules: each group mode's action (path 3 and 9, fill, gates, sweep, hidden exit) and its undo. */
	@Test
	public void groupActionsAndTheirUndo() throws Exception
	{
		open(0);
		load(1, 4, 3);
		step(3);
		assertTrue(board.isBusy());
		// `finish` lets the path action run to its end before the tiles are checked.
		finish();
		assertEquals(3, board.tiles[4 + 5 * 6]);
		// One undo reverts both changed tiles, the hero's cell and slot 0 together.
		board.undo();
		assertEquals(1, board.tiles[3 + 4 * 6]);
		assertEquals(1, board.tiles[4 + 5 * 6]);
		assertEquals(4 + 3 * 6, hero());
		assertEquals(-1, GameState.slots[0]);
		load(6, 5, 1);
		step(2);
		finish();
		assertEquals(9, board.tiles[4 + 5 * 7]);
		load(2, 4, 2);
		step(2);
		finish();
		assertEquals(2, board.tiles[1 + 5 * 6]);
		board.undo();
		assertEquals(0, board.tiles[1 + 5 * 6]);
		load(3, 4, 1);
		step(1);
		finish();
		assertEquals(17, board.tiles[5 + 7]);
		assertEquals(3, board.tiles[3 + 4 * 7]);
		board.undo();
		assertEquals(17, board.tiles[3 + 4 * 7]);
		assertEquals(4 + 7, hero());
		// Level 7's action sets tile (3, 1) to 4 and puts 2 into slot 0.
		load(7, 1, 1);
		step(1);
		finish();
		assertEquals(4, board.tiles[3 + 6]);
		assertEquals(2, GameState.slots[0]);
		load(12, 4, 1);
		step(1);
		finish();
		// The hidden exit appears as tile 23 at (5, 5); stepping down onto it from (5, 4) clears
		// the level.
		assertEquals(23, board.tiles[5 + 5 * 7]);
		GameState.hero.setCell(5, 4);
		step(2);
		assertTrue(GameState.levelCleared);
	}

	/** Rules: nests spawn creatures that live 3000 ms; one on the hero fails; the bonus exit ends. */
	@Test
	public void creaturesSpawnLiveAndFailBonusExitEnds() throws Exception
	{
		open(0);
		load(4, 5, 1);
		// Nothing exists after 1999 ms, but 2 ms more spawns a creature, so the spawn falls
		// between 1999 and 2001 ms.
		board.update(1999);
		assertNull(creature());
		board.update(2);
		GameState creature = creature();
		assertNotNull(creature);
		assertEquals(12, board.tiles[(Integer) field(creature, "cellX") + (Integer) field(creature, "cellY") * 7]);
		// Still alive after 2998 further ms; moving the hero onto its cell makes the next 1 ms
		// update fail the level.
		board.update(2998);
		GameState.hero.setCell((Integer) field(creature, "cellX"), (Integer) field(creature, "cellY"));
		board.update(1);
		assertTrue(GameState.levelFailed);
		load(4, 5, 1);
		board.update(2001);
		creature = creature();
		board.update(3000);
		// Gone, unless a nest spawned again into the freed entity in the same update.
		assertTrue((Integer) field(creature, "type") == 0 || (Integer) field(creature, "timer") == 3000);
		// On level 13 a single update from (1, 7) sets only `bonusCleared`, not `levelCleared`.
		load(13, 1, 7);
		board.update(1);
		assertTrue(GameState.bonusCleared);
		assertFalse(GameState.levelCleared);
	}

	private void open(int level) throws Exception
	{
		toTitle();
		run("tap 546 906", "wait 800", "tap 300 528", "wait 800", "tap 300 205", "wait 3000",
				"tap " + (90 + level % 4 * 140) + " " + (137 + level / 4 * 198), "wait 300");
		board = (Board) field(view, "boardRenderer");
	}

	private void load(int level, int x, int y) throws Exception
	{
		// Loads the level directly from the view's assets and current castle, then places the
		// hero, skipping the grid and any start event.
		board.loadLevel((AssetManager) field(view, "assets"), (Castle) field(view, "currentCastle"), level, true);
		GameState.hero.setCell(x, y);
	}

	private void hold(int dx, int dy, int ms) throws Exception
	{
		String to = (300 + dx) + " " + (500 + dy);
		// Presses at 300 500 and moves by (dx, dy), holding for `ms` before release; the hold
		// length decides between a plain step and a path action.
		run("down 300 500", "move " + to, "wait " + ms, "up " + to);
	}

	private void tap(int x, int y) throws Exception
	{
		int ts = Board.tileSize;
		// Converts a cell to the screen point at its centre, using the board's `left`/`top` offset
		// and `tileSize`.
		run("tap " + ((Integer) field(board, "left") + x * ts + ts / 2) + " " + ((Integer) field(board, "top") + y * ts + ts / 2));
	}

	private int step(int d)
	{
		// Holds direction d (0 up, 1 right, 2 down, 3 left, matching `Board.dirX`) for one 16 ms
		// update, then releases it with -1.
		GameState.holdSwipe(d);
		board.update(16);
		GameState.holdSwipe(-1);
		return hero();
	}

	private void finish()
	{
		// Steps 100 ms at a time; the loop does not end if the board never stops being busy.
		while (board.isBusy())
			board.update(100);
	}

	private int hero()
	{
		return (Integer) field(GameState.hero, "cellX") + (Integer) field(GameState.hero, "cellY") * board.width;
	}

	private GameState creature()
	{
		// Returns the first entity of type 13 in `GameState`'s static list, or null if there is
		// none.
		for (Object e : (List<?>) field(GameState.class, "entities"))
			if ((Integer) field(e, "type") == 13)
				return (GameState) e;
		return null;
	}
}
