import static org.junit.Assert.*;


import org.junit.Rule;
import org.junit.Test;

/**
 * The level jobs played in the emulator: level select and loading (5), the flipping and starry
 * views (6), scripts (9), doors and the boss script (10), bonus events (11), finishing levels
 * (12) and the pause menu (13).
 */
public class LevelsTest
{

	@Rule
	public GameHarness h = new GameHarness();

	private void keys(int code, int n) throws Throwable
	{
		for(int i = 0; i < n; i++)
			h.key(code);
	}

	/** The title, sound off. */
	private void title() throws Throwable
	{
		h.start();
		h.until("the sound question", 30000, () -> h.i("state") == 5 && h.i("menuPage") == 5);
		h.key(GameHarness.SOFT_LEFT);
		h.until("the title", 30000, () -> h.i("state") == 5 && h.i("menuPage") == 0 && h.menuReady());
	}

	/** Level n from the menu, past its intro, and the opening script skipped if asked. */
	private void enter(int n, boolean skip) throws Throwable
	{
		h.call("GameCanvas", "menuAction", 8 + n);
		h.until("the level intro", 30000, () -> h.i("state") == 7);
		h.key('5');
		h.until("play", 5000, () -> h.i("state") == 8 && h.i("levelIndex") == n);
		if(skip)
		{
			h.key(GameHarness.SELECT);
			h.until("the script's end", 5000, () -> h.i("scriptRunning") == 0);
		}
	}

	private int hero(String field)
	{
		try
		{
			Object p = h.get("player");
			return p.getClass().getField(field).getInt(p);
		}
		catch(ReflectiveOperationException e)
		{
			throw new RuntimeException(e);
		}
	}

	/** Puts the hero on the ground in the middle of the column. */
	private void go(int col) throws Throwable
	{
		Object p = h.get("player");
		p.getClass().getField("posX").setInt(p, col * 16 + 8 << 8);
		h.frames(3);
	}

	private int tile(int x, int y)
	{
		return (((byte[])h.get("collisionGrid"))[x + y * h.i("mapWidth")] & 0xf) >> 1;
	}

	/** Calls damage(1000, 1) on the boss, or on every enemy counted for the boss script. */
	private void defeat(boolean boss) throws Exception
	{
		Object all[] = boss ? new Object[] {h.get("GameObject", "boss")} : ((Object[])h.get("flaggedObjects")).clone();
		for(Object o : all)
			if(o != null && (boss || (o.getClass().getField("flags").getInt(o) & 0x8000) != 0))
				o.getClass().getMethod("damage", int.class, int.class).invoke(o, 1000, 1);
	}

	@Test
	public void levelSelectListsUnlockedLevelsThenLoadsIntroAndPlay() throws Throwable
	{
		title();
		h.set("GameCanvas", "maxLevelReached", 2);
		h.call("GameCanvas", "menuAction", 2);
		h.until("level select", 5000, () -> h.i("menuPage") == 1 && h.menuReady());
		assertEquals(3, h.i("menuCount"));
		// Back from the first level wraps to the last unlocked one.
		h.key(GameHarness.LEFT);
		h.until("level 2", 5000, () -> h.menuReady());
		h.key(GameHarness.SELECT);
		h.until("loading", 5000, () -> h.i("state") == 6);
		assertEquals(1, h.i("loadingFromMenu"));
		h.until("the level intro", 30000, () -> h.i("state") == 7);
		h.shot("levels-intro");
		assertEquals(2, h.i("levelIndex"));
		h.key('5');
		h.until("play", 5000, () -> h.i("state") == 8);
	}

	@Test
	public void openingScriptShowsPausesAndSkips() throws Throwable
	{
		title();
		enter(0, false);
		assertEquals(1, h.i("scriptIndex"));
		h.until("the caption", 5000, () -> h.i("scriptCaption") == 0);
		h.frames(10);
		h.shot("levels-opening");
		h.key(GameHarness.SOFT_RIGHT);
		h.until("the pause menu", 5000, () -> h.i("state") == 9);
		int cursor = h.i("scriptCursor");
		h.frames(5);
		assertEquals(cursor, h.i("scriptCursor"));
		h.key(GameHarness.SELECT);
		h.until("resumed", 5000, () -> h.i("state") == 8);
		assertEquals(1, h.i("scriptRunning"));
		h.key(GameHarness.SELECT);
		h.frames(24);
		assertEquals(0, h.i("scriptRunning"));
		assertEquals(4, hero("mode"));
	}

	@Test
	public void doorOpensOnItsSignalAndShutsAgainOnRestart() throws Throwable
	{
		title();
		enter(1, true);
		assertEquals(1, tile(22, 7));
		// The trigger before the door runs script 2, which signals the door.
		go(19);
		h.until("the door script", 5000, () -> h.i("scriptIndex") == 2 && tile(22, 7) == 0);
		h.until("the script's end", 10000, () -> h.i("scriptRunning") == 0);
		h.key(GameHarness.SOFT_RIGHT);
		keys(GameHarness.DOWN, 3);
		h.key(GameHarness.SELECT);
		h.until("the restart", 5000, () -> h.i("state") == 8 && h.i("scriptRunning") == 1);
		assertEquals(1, tile(22, 7));
	}

	@Test
	public void bossScriptStartsOnceTheCountedEnemiesFall() throws Throwable
	{
		title();
		enter(5, true);
		go(5);
		h.until("the counted guards", 5000, () -> h.i("bossScript") == 2 && (Integer)h.get("GameObject", "activeCount") == 3);
		assertEquals(0, h.i("scriptRunning"));
		defeat(false);
		h.until("the boss script", 5000, () -> h.i("scriptRunning") == 1 && h.i("scriptIndex") == 2);
		h.until("the arena door", 10000, () -> tile(21, 7) == 0);
		h.shot("levels-boss");
	}

	@Test
	public void dialGaugeAndCountdownEachEndBothWays() throws Throwable
	{
		title();
		// The dial: kept upright with LEFT and RIGHT it holds until its timer ends; left alone
		// the needle falls over, which costs energy.
		enter(2, true);
		go(9);
		assertEquals(1, h.i("bonusType"));
		for(int i = 0; i < 80 && hero("mode") == 13; i++)
			h.key(h.i("bonusValue") * 16 + h.i("needleVelocity") > 0 ? GameHarness.LEFT : GameHarness.RIGHT);
		assertEquals(100, hero("energy"));
		h.call("GameCanvas", "handleEvent", 205, 0);
		h.until("the needle's fall", 10000, () -> hero("mode") != 13);
		assertTrue(hero("energy") < 100);
		// The gauge: left to drain it hurts; tapped full it frees the hero.
		enter(7, true);
		go(8);
		h.until("the grab", 5000, () -> h.i("bonusType") == 2 && h.i("bonusTimer") >= 0);
		h.until("the gauge drained", 5000, () -> h.i("bonusTimer") < 0);
		assertEquals(80, hero("energy"));
		h.until("the next grab", 5000, () -> h.i("bonusTimer") >= 0);
		for(int i = 0; i < 30 && h.i("bonusTimer") >= 0; i++)
			h.key('5');
		assertEquals(4, hero("mode"));
		assertEquals(80, hero("energy"));
		// The countdown: the post in time stops it; run out, the level fails.
		enter(4, true);
		go(7);
		assertEquals(3, h.i("bonusType"));
		go(17);
		assertEquals(-1, h.i("bonusTimer"));
		h.call("GameCanvas", "handleEvent", 200, 4);
		h.set("GameCanvas", "bonusValue", 2);
		h.until("the failure", 5000, () -> h.i("endValue") == 1 && h.i("endType") == 1);
	}

	@Test
	public void finishingLevelsShowsLevelDoneLoadsTheNextAndSaves() throws Throwable
	{
		title();
		// New game: level 0, and its exit at the far end.
		h.call("GameCanvas", "menuAction", 2);
		h.until("the level intro", 30000, () -> h.i("state") == 7);
		h.key('5');
		h.key(GameHarness.SELECT);
		h.until("the script's end", 5000, () -> h.i("scriptRunning") == 0);
		go(31);
		h.until("level done", 5000, () -> h.i("endValue") >= 0 && h.i("endType") == 5);
		h.frames(8);
		h.shot("levels-done");
		h.key('5');
		h.until("level 1's intro", 30000, () -> h.i("state") == 7 && h.i("levelIndex") == 1);
		assertArrayEquals(new byte[] {1, 1, 1}, h.record("KK"));
		// Level 2 goes straight to loading.
		enter(2, true);
		go(20);
		h.until("loading", 5000, () -> h.i("state") == 6);
		assertEquals(-1, h.i("endValue"));
		h.until("level 3's intro", 30000, () -> h.i("state") == 7 && h.i("levelIndex") == 3);
		// The last level's step in column 12 is jumped on foot, as the crate on level 0 is; its
		// boss ends the game: the ending, then the title without Continue.
		enter(10, true);
		go(11);
		h.press(GameHarness.RIGHT);
		h.until("the step", 5000, () -> hero("posX") == 186 << 8);
		h.press(GameHarness.UP);
		h.frames(2);
		h.release(GameHarness.UP);
		h.until("over the step", 5000, () -> hero("posX") > 208 << 8 && hero("mode") == 4);
		defeat(true);
		h.until("the ending", 5000, () -> h.i("endValue") >= 0 && h.i("endType") == 3);
		h.key('5');
		h.until("the title", 30000, () -> h.i("state") == 5 && h.i("menuPage") == 0);
		assertTrue((((int[][])h.get("menuTable"))[0][1] & 0x20000) != 0);
		assertEquals(-2, h.record("KK")[1]);
	}

	@Test
	public void pauseMenuResumesQuitsWithConfirmAndExits() throws Throwable
	{
		title();
		enter(0, true);
		h.pause();
		assertEquals(9, h.i("state"));
		h.resume();
		h.key(GameHarness.SELECT);
		h.until("resumed", 5000, () -> h.i("state") == 8);
		h.key(GameHarness.SOFT_RIGHT);
		keys(GameHarness.DOWN, 4);
		h.key(GameHarness.SELECT);
		h.until("quit?", 5000, () -> h.i("menuPage") == 6);
		h.key(GameHarness.SOFT_LEFT);
		h.until("back in the pause menu", 5000, () -> h.i("menuPage") == 3 && h.i("state") == 9);
		h.key(GameHarness.SELECT);
		h.until("quit?", 5000, () -> h.i("menuPage") == 6);
		h.key(GameHarness.SOFT_RIGHT);
		h.until("the title", 30000, () -> h.i("state") == 5 && h.i("menuPage") == 0 && h.menuReady());
		enter(0, true);
		h.key(GameHarness.SOFT_RIGHT);
		keys(GameHarness.DOWN, 5);
		h.key(GameHarness.SELECT);
		h.until("exit?", 5000, () -> h.i("menuPage") == 4);
		h.key(GameHarness.SOFT_RIGHT);
		h.until("the end", 10000, h::ended);
	}

	@Test
	public void cameraFlipsByScreensAndStarsFall() throws Throwable
	{
		title();
		enter(1, true);
		assertEquals(0, h.i("scrolling"));
		assertEquals(0, h.i("cameraX"));
		go(13);
		assertEquals(-45056, h.i("cameraX"));
		assertEquals(-45056, h.i("cameraOriginX"));
		h.shot("levels-flip");
		enter(6, true);
		int stars[] = ((int[])h.get("starX")).clone();
		h.frames(2);
		assertFalse(java.util.Arrays.equals(stars, (int[])h.get("starX")));
		h.shot("levels-stars");
		// Event 230 with 0, from the trigger at column 11, stops them.
		go(11);
		stars = ((int[])h.get("starX")).clone();
		h.frames(2);
		assertArrayEquals(stars, (int[])h.get("starX"));
	}
}
