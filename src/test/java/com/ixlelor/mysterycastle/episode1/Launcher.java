package com.ixlelor.mysterycastle.episode1;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/**
 * The host's part: starts MainActivity as Android would and runs its game loop on Robolectric's
 * clock, feeding it the lines of a script file (-Dlaunch.script):
 * wait MS | tap X Y | drag X1 Y1 X2 Y2 [MS] | down X Y | move X Y | up X Y | back | shot NAME
 * Screens are saved as PNG files under -Dlaunch.out (the pom gives start.txt and target/screens).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w600dp-h960dp-mdpi")
public class Launcher
{
	public static ActivityController<MainActivity> start()
	{
		// Robolectric plays no media until it is told what the clips hold. Each clip lasts an hour,
		// which no run reaches: the game loops its music, and Robolectric's ShadowMediaPlayer doubles
		// its pending playback events on every loop of a clip, until the main looper never idles.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		ShadowLooper.idleMainLooper();
		return controller;
	}

	public static void run(MainActivity activity, String line, File out) throws Exception
	{
		String[] w = line.trim().split("\\s+");
		View view = activity.gameView;
		switch (w[0])
		{
			case "wait":
				// The launcher draws every frame as a phone would; tests only run the loop.
				for (long left = Long.parseLong(w[1]); left > 0; left -= 20)
				{
					ShadowLooper.idleMainLooper(Math.min(left, 20), TimeUnit.MILLISECONDS);
					if (frame != null)
						view.draw(frame);
				}
				break;
			case "tap":
				touch(view, MotionEvent.ACTION_DOWN, w[1], w[2]);
				touch(view, MotionEvent.ACTION_UP, w[1], w[2]);
				ShadowLooper.idleMainLooper(40, TimeUnit.MILLISECONDS);
				break;
			case "drag":
				float x1 = Float.parseFloat(w[1]), y1 = Float.parseFloat(w[2]);
				float x2 = Float.parseFloat(w[3]), y2 = Float.parseFloat(w[4]);
				int ms = w.length > 5 ? Integer.parseInt(w[5]) : 200;
				touch(view, MotionEvent.ACTION_DOWN, w[1], w[2]);
				for (int i = 1; i <= 10; i++)
				{
					ShadowLooper.idleMainLooper(ms / 10, TimeUnit.MILLISECONDS);
					touch(view, MotionEvent.ACTION_MOVE, "" + (x1 + (x2 - x1) * i / 10), "" + (y1 + (y2 - y1) * i / 10));
				}
				touch(view, MotionEvent.ACTION_UP, w[3], w[4]);
				ShadowLooper.idleMainLooper(40, TimeUnit.MILLISECONDS);
				break;
			case "down":
				touch(view, MotionEvent.ACTION_DOWN, w[1], w[2]);
				break;
			case "move":
				touch(view, MotionEvent.ACTION_MOVE, w[1], w[2]);
				break;
			case "up":
				touch(view, MotionEvent.ACTION_UP, w[1], w[2]);
				break;
			case "back":
				activity.onBackPressed();
				break;
			case "shot":
				out.mkdirs();
				Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
				view.draw(new Canvas(bitmap));
				try (FileOutputStream stream = new FileOutputStream(new File(out, w[1].endsWith(".png") ? w[1] : w[1] + ".png")))
				{
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
				}
				break;
			default:
				throw new IllegalArgumentException("unknown line: " + line);
		}
	}

	private static long downTime;
	private static Canvas frame;

	private static void touch(View view, int action, String x, String y)
	{
		long now = SystemClock.uptimeMillis();
		if (action == MotionEvent.ACTION_DOWN)
			downTime = now;
		MotionEvent event = MotionEvent.obtain(downTime, now, action, Float.parseFloat(x), Float.parseFloat(y), 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	@Test
	public void launch() throws Exception
	{
		MainActivity activity = start().get();
		frame = new Canvas(Bitmap.createBitmap(activity.gameView.getWidth(), activity.gameView.getHeight(), Bitmap.Config.ARGB_8888));
		File out = new File(System.getProperty("launch.out"));
		String script = System.getProperty("launch.script");
		for (String line : Files.readAllLines(new File(script).toPath()))
		{
			if (!line.trim().isEmpty() && !line.trim().startsWith("#"))
			{
				System.out.println("> " + line);
				run(activity, line, out);
			}
		}
	}
}
