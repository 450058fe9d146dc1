package com.ixlelor.mysterycastle.episode1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends GameTestBase
{
	/** The transition plays, the stages load one a tick, then the title shows. */
	@Test
	public void startReachesTitleThroughTransitionAndLoading() throws Exception
	{
		run("wait 1000");
		assertTrue((Boolean) field(view, "splashShowing"));
		run("wait 4500");
		assertFalse((Boolean) field(view, "splashShowing"));
		run("wait 3000");
		assertTrue((Boolean) field(view, "initialized"));
		assertEquals(70, state());
	}
}
