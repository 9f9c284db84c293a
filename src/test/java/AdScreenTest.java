import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

/** The other-games screen (AdSplashScreen at state 12), entered as menuAction(4) enters it. */
public class AdScreenTest
{

	@Rule
	public GameHarness h = new GameHarness();

	/** A field of the current AdSplashScreen, booleans as 0/1. */
	private int ad(String name) throws Exception
	{
		Field f = h.game.loadClass("AdSplashScreen").getField(name);
		Object v = f.get(h.get("adScreen"));
		return v instanceof Boolean ? ((Boolean)v ? 1 : 0) : (Integer)v;
	}

	private void key(int code, String field, int expected) throws Exception
	{
		h.key(code);
		assertEquals(field + " after key " + code, expected, ad(field));
	}

	/** Enters from the title, stops the frames at load step 3 to read the bar, then loads to the end. */
	private Object enter() throws Exception
	{
		h.call("GameCanvas", "menuAction", 4);
		h.until("load step 3", 5000, () -> h.i("state") == 12 && h.get("adScreen") != null && step() >= 3);
		h.set("GameCanvas", "hidden", true);
		GameHarness.sleep(300);
		int done = step() - 1;
		assertEquals(0, ad("loadDone"));
		BufferedImage shot = ImageIO.read(h.shot("ads-loading"));
		// The bar (60, 200, 120 wide) fills 120 * step / 5 px
		int white = 0;
		for(int x = 60; x < 180; x++)
			white += (shot.getRGB(x, 205) & 0xffffff) == 0xffffff ? 1 : 0;
		assertEquals(120 * done / 5, white);
		h.set("GameCanvas", "hidden", false);
		h.until("loaded", 5000, () -> step() == 6);
		h.frames(2);
		assertEquals(1, ad("loadDone"));
		assertEquals(0, ad("currentIndex"));
		return h.get("adScreen");
	}

	private int step()
	{
		try
		{
			return ad("currentLoadStep");
		}
		catch(Exception e)
		{
			return -1;
		}
	}

	@Test
	public void browseOpenAndLeave() throws Exception
	{
		h.start();
		h.until("sound question", 30000, () -> h.i("state") == 5 && h.i("menuPage") == 5);
		h.key(GameHarness.SOFT_RIGHT);
		h.until("title", 30000, () -> h.i("state") == 5 && h.i("menuPage") == 0);
		assertNull(h.record("ig_adsKK"));
		h.key(GameHarness.RIGHT);
		h.until("menu idle", 5000, () -> h.i("menuSlideStep") == 0 && h.i("menuAnimTimer") == 0);
		int item = h.i("menuItem");
		Object first = enter();
		assertArrayEquals(new byte[] {0}, h.record("ig_adsKK"));
		h.shot("ads-game0");
		// A name with a sign that has no width slot is still measured, so its screen takes keys
		((String[])h.game.loadClass("AdSplashScreen").getField("gameNames").get(first))[1] = "GAME\u00ae";

		// Three games, then the operator screen, wrapping both ways
		key(GameHarness.RIGHT, "currentIndex", 1);
		h.shot("ads-game1");
		key(GameHarness.RIGHT, "currentIndex", 2);
		key(GameHarness.RIGHT, "currentIndex", 3);
		h.shot("ads-operator");
		key(GameHarness.SELECT, "currentIndex", 3);
		assertEquals("http://example.com/operator", GameHarness.requests.get(0));
		key(GameHarness.RIGHT, "currentIndex", 0);
		key(GameHarness.LEFT, "currentIndex", 3);
		key(GameHarness.LEFT, "currentIndex", 2);
		key(GameHarness.SELECT, "currentIndex", 2);
		assertEquals("http://example.com/game3", GameHarness.requests.get(1));

		// Left soft key opens the prompt with YES (keep browsing) chosen; UP/DOWN switch
		key(GameHarness.SOFT_LEFT, "promptOpen", 1);
		assertEquals(1, ad("yesSelected"));
		h.shot("ads-prompt-yes");
		key(GameHarness.DOWN, "yesSelected", 0);
		h.shot("ads-prompt-no");
		key(GameHarness.UP, "yesSelected", 1);
		// The right soft key closes it; YES closes it too
		key(GameHarness.SOFT_RIGHT, "promptOpen", 0);
		key(GameHarness.SOFT_LEFT, "promptOpen", 1);
		key(GameHarness.SELECT, "promptOpen", 0);
		assertEquals(2, GameHarness.requests.size());
		assertEquals(12, h.i("state"));

		// NO leaves, back to the title menu on the item it was on
		key(GameHarness.SOFT_LEFT, "promptOpen", 1);
		h.key(GameHarness.DOWN);
		h.key(GameHarness.SELECT);
		h.until("the title menu", 5000, () -> h.i("state") == 5);
		assertNull(h.get("adScreen"));
		assertEquals(0, h.i("menuPage"));
		assertEquals(item, h.i("menuItem"));
		h.frames(3);
		h.shot("ads-back");

		// A second visit loads again from step 0; the left soft key answers too
		Object second = enter();
		assertNotSame(first, second);
		key(GameHarness.SOFT_LEFT, "promptOpen", 1);
		h.key(GameHarness.DOWN);
		h.key(GameHarness.SOFT_LEFT);
		h.until("the title menu", 5000, () -> h.i("state") == 5 && h.i("menuPage") == 0);
		assertEquals(item, h.i("menuItem"));

		// A screen that was left loads again when shown once more, its names and links with it
		h.set("GameCanvas", "adScreen", second);
		assertSame(second, enter());
		key(GameHarness.RIGHT, "currentIndex", 1);
		key(GameHarness.SELECT, "currentIndex", 1);
		assertEquals("http://example.com/game2", GameHarness.requests.get(2));
	}

	/** With the device's storage full the first-run mark is not written, yet the screen loads and can be left. */
	@Test
	public void loadsWithStorageFull() throws Exception
	{
		h.stores = new MemoryRecordStoreManager()
		{
			public int getSizeAvailable(RecordStoreImpl store)
			{
				return 0;
			}
		};
		h.start();
		h.until("sound question", 30000, () -> h.i("state") == 5 && h.i("menuPage") == 5);
		h.key(GameHarness.SOFT_RIGHT);
		h.until("title", 30000, () -> h.i("state") == 5 && h.i("menuPage") == 0);
		enter();
		assertNull(h.record("ig_adsKK"));
		key(GameHarness.RIGHT, "currentIndex", 1);
		key(GameHarness.SOFT_LEFT, "promptOpen", 1);
		h.key(GameHarness.DOWN);
		h.key(GameHarness.SELECT);
		h.until("the title menu", 5000, () -> h.i("state") == 5 && h.i("menuPage") == 0);
	}
}
