package com.ixlelor.mysterycastle.episode1;

import static org.junit.Assert.assertEquals;

import com.ixlelor.mysterycastle.CastleGameView;
import com.ixlelor.mysterycastle.Tables;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;

/**
 * Starts MainActivity through the launcher and drives it with the launcher's script lines.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w600dp-h960dp-mdpi")
public abstract class GameTestBase
{
	/** Loading scales these in place; the tests share one class loader, so each start gets them back. */
	private static final int[] popupFrames = Tables.popupFrames.clone(), slideFrames = Tables.slideFrames.clone();

	protected MainActivity activity;
	protected CastleGameView view;

	@Before
	public void startActivity()
	{
		System.arraycopy(popupFrames, 0, Tables.popupFrames, 0, popupFrames.length);
		System.arraycopy(slideFrames, 0, Tables.slideFrames, 0, slideFrames.length);
		activity = Launcher.start().get();
		view = activity.gameView;
	}

	protected void run(String... lines) throws Exception
	{
		for (String line : lines)
			Launcher.run(activity, line, new File("target/test-screens"));
	}

	/** Waits through the transition and the loading to the title screen. */
	protected void toTitle() throws Exception
	{
		run("wait 8500");
		assertEquals(70, state());
	}

	protected int state()
	{
		return (Integer) field(view, "state");
	}

	protected static Object field(Object target, String name)
	{
		try
		{
			Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
			while (true)
			{
				try
				{
					Field field = type.getDeclaredField(name);
					field.setAccessible(true);
					return field.get(target instanceof Class ? null : target);
				}
				catch (NoSuchFieldException e)
				{
					type = type.getSuperclass();
					if (type == null)
						throw e;
				}
			}
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}
}
