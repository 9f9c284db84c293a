import static org.junit.Assert.*;

import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;

/**
 * Jobs 6 (the hero and the HUD), 7 (enemies and the failure message), 8 (checkpoints) and 14
 * (in-play cheats), played on level 0: start x 40 units, a crate at column 12, pickups at 14
 * and 16, the checkpoint at 18, a walker at 23 (16 units a column).
 */
public class ObjectsTest
{
	@Rule
	public GameHarness h = new GameHarness();

	private Object obj(String name)
	{
		return h.get("GameObject", name);
	}

	private int f(Object o, String field)
	{
		try
		{
			return o.getClass().getField(field).getInt(o);
		}
		catch(Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	/** A field of the player; positions in whole units. */
	private int f(String field)
	{
		int v = f(h.get("player"), field);
		return field.startsWith("pos") ? v >> 8 : v;
	}

	private int var(int i)
	{
		try
		{
			Object p = h.get("player");
			return ((int[])p.getClass().getField("vars").get(p))[i];
		}
		catch(Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	private void put(String field, int value) throws Exception
	{
		Object p = h.get("player");
		p.getClass().getField(field).setInt(p, field.startsWith("pos") ? value << 8 : value);
	}

	/** New game from the title, through the level intro, skipping the opening script. */
	private void play() throws Exception
	{
		h.start();
		h.until("sound question", 30000, () -> h.i("state") == 5 && h.i("menuPage") == 5 && h.menuReady());
		h.key(GameHarness.SOFT_RIGHT);
		h.until("title", 30000, () -> h.i("state") == 5 && h.i("menuPage") == 0 && h.menuReady());
		h.key(GameHarness.SELECT);
		h.until("level intro", 30000, () -> h.i("state") == 7);
		h.key('5');
		h.until("opening script", 30000, () -> h.i("state") == 8 && h.i("scriptRunning") == 1);
		h.frames(3);
		h.key(GameHarness.SELECT);
		h.until("play", 30000, () -> h.i("scriptRunning") == 0);
		h.frames(2);
	}

	private int count(int kind)
	{
		int n = 0;
		Object list[] = (Object[])h.get("objects");
		for(int i = 0; i < h.i("objectCount"); i++)
			n += f(list[i], "kind") == kind ? 1 : 0;
		return n;
	}

	@Test
	public void heroWalksRunsJumpsCollidesAndTheCameraFollows() throws Exception
	{
		play();
		int x = f("posX"), y = f("posY"), camera = h.i("cameraOriginX");
		h.press(GameHarness.RIGHT);
		h.frames(6);
		assertEquals("walk anim", 6, f("actionId"));
		assertTrue("walked", f("posX") > x + 10);
		h.release(GameHarness.RIGHT);
		h.frames(2);
		// A double tap runs: 5 units a frame, and past 4 frames the view leads.
		h.press(GameHarness.RIGHT);
		h.frames(1);
		h.release(GameHarness.RIGHT);
		h.frames(1);
		h.press(GameHarness.RIGHT);
		h.frames(6);
		x = f("posX");
		h.frames(2);
		assertEquals("run anim", 7, f("actionId"));
		assertTrue("run lead", var(18) > 4);
		assertTrue("ran", f("posX") >= x + 8);
		assertTrue("camera follows", h.i("cameraOriginX") < camera - 20 * 256);
		// The crate at column 12 (192 units) blocks the hero's 6-unit half width.
		h.until("crate", 10000, () -> f("posX") == 186);
		h.frames(2);
		assertEquals("blocked", 186, f("posX"));
		h.shot("hero-at-crate");
		// UP replaces RIGHT (one key at a time); the jump keeps the walking speed and clears it.
		h.press(GameHarness.UP);
		h.frames(2);
		assertEquals("in the air", 1, f("mode"));
		assertTrue("rising", f("posY") < y);
		h.release(GameHarness.UP);
		h.until("over the crate", 10000, () -> f("posX") > 208 && f("mode") == 4);
		assertEquals("landed", y, f("posY"));
		h.shot("hero-over-crate");
	}

	@Test
	public void attacksChangeTheHudBarsWhichFlashAndCheatsWork() throws Exception
	{
		play();
		Object enemy = ((Object[])h.get("flaggedObjects"))[0];
		put("posX", f(enemy, "posX") / 256 - 40);
		h.until("enemy near", 10000, () -> f(enemy, "posX") / 256 - f("posX") < 18);
		h.key(GameHarness.SELECT);
		assertEquals("second bar spent", 48, var(14));
		assertEquals("hit", 20, f(enemy, "energy"));
		// The changed bar redraws white on odd frames of its 6-frame flash, then settles.
		boolean white = false, blue = false;
		for(int i = 0; i < 10; i++)
		{
			BufferedImage shot = ImageIO.read(h.shot("hud-" + i));
			white |= (shot.getRGB(38, 276) & 0xffffff) == 0xffffff;
			blue |= (shot.getRGB(38, 276) & 0xffffff) == 41215;
			h.frames(1);
		}
		assertTrue("flashed", white);
		assertTrue("settled", blue);
		h.until("touched", 10000, () -> f("energy") < 100);
		h.until("energy flash", 10000, () -> h.i("energyBarTimer") > 0);
		h.until("enemy again", 10000, () -> Math.abs(f(enemy, "posX") / 256 - f("posX")) < 18);
		h.key(GameHarness.SELECT);
		assertEquals("enemy removed", 0, h.i("flaggedCount"));
		// Cheats: 7 refills both bars, 9 finishes the level.
		h.set("GameCanvas", "cheatsEnabled", true);
		h.key('7');
		assertEquals(100, f("energy"));
		assertEquals(50, var(14));
		h.key('9');
		h.until("level done", 10000, () -> h.i("endValue") >= 0 && h.i("endType") == 5);
		assertEquals("next level", 1, h.i("requestedLevel"));
	}

	@Test
	public void enemiesEndInTheFailureMessageWhoseRetryReloadsAndWhoseOtherKeyQuits() throws Exception
	{
		play();
		Object enemy = ((Object[])h.get("flaggedObjects"))[0];
		put("energy", 20);
		put("posX", f(enemy, "posX") / 256 - 30);
		h.until("failure message", 20000, () -> h.i("endValue") >= 0 && h.i("endType") == 1);
		assertEquals(0, f("energy"));
		h.frames(8);
		h.shot("failure");
		h.key(GameHarness.SELECT);
		// No checkpoint yet: the level starts over, opening script included.
		h.until("reloaded", 10000, () -> h.i("endValue") < 0 && h.get("player") != null && f("energy") == 100);
		assertEquals(40, f("posX"));
		assertEquals(1, h.i("scriptRunning"));
		h.key(GameHarness.SELECT);
		h.until("play", 30000, () -> h.i("scriptRunning") == 0);
		h.call("GameCanvas", "handleEvent", 249, 100);
		h.until("failure again", 20000, () -> h.i("endValue") >= 0 && h.i("endType") == 1);
		h.frames(8);
		h.key(GameHarness.SOFT_LEFT);
		h.until("title", 30000, () -> h.i("state") == 5 && h.i("menuPage") == 0);
	}

	@Test
	public void checkpointRetryResumesThereWithoutRemovedObjectsOrTheOpeningScript() throws Exception
	{
		play();
		assertEquals(2, count(65537));
		put("posX", 14 * 16 + 8);
		h.until("pickup taken", 5000, () -> count(65537) == 1);
		put("posX", 18 * 16 + 8);
		h.until("checkpoint", 5000, () -> h.i("levelSaved") == 1);
		h.shot("checkpoint");
		h.call("GameCanvas", "handleEvent", 249, 100);
		h.until("failure message", 20000, () -> h.i("endValue") >= 0 && h.i("endType") == 1);
		h.frames(8);
		h.key(GameHarness.SELECT);
		h.until("reloaded", 10000, () -> h.i("endValue") < 0 && h.get("player") != null && f("energy") == 100);
		h.frames(2);
		assertEquals("at the checkpoint", (18 * 22 + 11) * 16 / 22, f("posX"));
		assertEquals("no opening script", 0, h.i("scriptRunning"));
		assertEquals("pickup stays taken", 1, count(65537));
		assertEquals("checkpoint stays used", 1, f(((Object[])h.get("objects"))[objectIndex(37)], "subMode"));
		h.shot("checkpoint-retry");
	}

	private int objectIndex(int kind)
	{
		Object list[] = (Object[])h.get("objects");
		for(int i = 0;; i++)
			if(f(list[i], "kind") == kind)
				return i;
	}
}
