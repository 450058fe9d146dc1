/*
 * Checks music and sound effects against the game's state through Robolectric shadows. Music is
 * read from the `MediaPlayer` inside the view's `MusicPlayer`, and effects are read as
 * cache-directory paths played by the sound player's `SoundPool`. The sound switch is checked
 * through the pause panel's `symbols` and `PrefsStore` entry 0 of "prefs". Activity pause and
 * resume go through `ShadowInstrumentation`.
 */
package com.ixlelor.mysterycastle.episode1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;
import android.media.SoundPool;

import com.ixlelor.graphics.MusicPlayer;
import com.ixlelor.graphics.PrefsStore;
import com.ixlelor.mysterycastle.Tables;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.File;

public class SoundTest extends GameTestBase
{
	/**
	 * Goes from the title through Play, the advert button and the castle to grid cell 90 137,
	 * which is level 0.
	 */
	static final String[] TO_LEVEL_0 = { "tap 546 906", "wait 800", "tap 300 528", "wait 800", "tap 300 205", "wait 1500", "tap 90 137", "wait 1500" };

	private MusicPlayer music()
	{
		return (MusicPlayer) field(view, "musicPlayer");
	}

	private MediaPlayer player()
	{
		// Null when no track is loaded, as the tests assert after muting and after the castle
		// fade.
		return (MediaPlayer) field(music(), "player");
	}

	private int track()
	{
		return Shadows.shadowOf(player()).getSourceResId();
	}

	private ShadowSoundPool effects()
	{
		return Shadows.shadowOf((SoundPool) field(field(view, "soundPlayer"), "pool"));
	}

	private boolean played(String name)
	{
		// Effects are played from files in the cache directory, so a name is checked as the path
		// of such a file.
		return effects().wasPathPlayed(new File(activity.getCacheDir(), name).getPath());
	}

	/** Slot 5 mutes and is saved; a restarted activity stays silent, even in play; slot 6 plays the last track asked. */
	@Test
	public void soundSwitchIsSavedAndHolds() throws Exception
	{
		toTitle();
		MediaPlayer theme = player();
		assertEquals(R.raw.theme, track());
		assertTrue(theme.isPlaying());
		// Slot 54 636 on the opened panel mutes the sound: the theme stops, the slot's symbol
		// becomes 6 and preference 0 is stored as 0.
		run("tap 54 906", "wait 400", "tap 54 636", "wait 100");
		assertFalse(theme.isPlaying());
		assertEquals(6, ((int[]) field(view.boardView, "symbols"))[0]);
		assertEquals(0, PrefsStore.load(activity, "prefs")[0]);
		// Launches a new activity and replaces both `activity` and `view`, so later helpers read
		// the new instance and its loaded preference.
		activity = Launcher.start().get();
		view = activity.gameView;
		toTitle();
		run(TO_LEVEL_0);
		assertEquals(1, state());
		assertNull(player());
		assertFalse(played("sound19"));
		run("back", "wait 300", "tap 54 906", "wait 400");
		assertArrayEquals(new int[] { 9, 6, 7, 3, 0 }, (int[]) field(view.boardView, "symbols"));
		// Turning sound back on starts the castle's track, not the title theme, and stores
		// preference 1.
		run("tap 54 636", "wait 100");
		assertEquals(Tables.castleTracks[0], track());
		assertTrue(player().isPlaying());
		assertEquals(1, PrefsStore.load(activity, "prefs")[0]);
	}

	/** Theme on title and map, a 700 ms fade holds the castle loading, castle track, narrator and castle voice, boss track. */
	@Test
	public void musicAndVoiceFollowTheState() throws Exception
	{
		toTitle();
		// code 3 (cells 4 6 4 6) opens the castle's last level
		run("tap 100 480", "tap 500 480", "tap 100 480", "tap 500 480");
		run(TO_LEVEL_0[0], TO_LEVEL_0[1], TO_LEVEL_0[2], TO_LEVEL_0[3]);
		assertEquals(R.raw.theme, track());
		// Choosing the castle gives state 21 while the music fades; 500 ms later the state is 20
		// and no player remains.
		run("tap 300 205", "wait 300");
		assertEquals(21, state());
		assertTrue(music().isBusy());
		run("wait 500");
		assertEquals(20, state());
		assertNull(player());
		run("tap 90 137", "wait 1500");
		assertEquals(Tables.castleTracks[0], track());
		assertTrue(played("sound19"));
		assertFalse(played("voice"));
		// The voice plays only after two taps move the dialogue on, unlike `sound19`, which plays
		// on entry.
		run("tap 300 300", "tap 300 300", "wait 1000");
		assertTrue(played("voice"));
		run("back", "wait 300", "tap 54 906", "wait 400", "tap 54 546", "wait 1000", "tap 510 731", "wait 300", "tap 230 137", "wait 1500");
		assertEquals(13, field(view, "currentLevel"));
		assertEquals(R.raw.boss_fight, track());
	}

	/** Pausing stops the effects, pauses the music and makes play rebuild its panel; resuming plays on from the same place only with sound on. */
	@Test
	public void pauseAndResumeOfTheActivity() throws Exception
	{
		toTitle();
		MediaPlayer theme = player();
		run("wait 300");
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(activity);
		// The position is read after pausing, and resuming must continue from exactly that
		// position.
		int at = theme.getCurrentPosition();
		assertFalse(theme.isPlaying());
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(activity);
		assertTrue(theme.isPlaying());
		assertEquals(at, theme.getCurrentPosition());
		run(TO_LEVEL_0);
		// The array is held by reference, so after the pause the same four entries are all read
		// back as 0.
		int[] streams = (int[]) field(field(view, "soundPlayer"), "streams");
		assertTrue(streams[0] != 0);
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(activity);
		assertArrayEquals(new int[4], streams);
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(activity);
		run("back", "wait 300");
		assertEquals(0, state());
		assertFalse(view.boardView.isOpen());
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(activity);
		run("wait 400");
		// The activity pause also opens the play panel, which is found open 400 ms later.
		assertArrayEquals(new int[] { 9, 5, 7, 3, 0 }, (int[]) field(view.boardView, "symbols"));
		assertTrue(view.boardView.isOpen());
		run("tap 54 636", "wait 100");
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(activity);
		// Sound was muted while paused, so resuming leaves the player stopped.
		assertFalse(player().isPlaying());
	}
}
