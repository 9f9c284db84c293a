/*
 * Checks the start screens and menus by reading the game's fields and by counting lit pixels in
 * screenshots. The helpers chain together: toQuestion waits for the sound question, toTitle
 * answers it, and pick steps right to a wanted item id and selects it. Each key press is followed
 * by a wait for the menu slide to settle. Other tests cover the help and about pages, the cheat
 * sequence with settings kept across a restart, and the sound bank with its request order.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;

/** The start packs and Sprite at work: intro, title menu, options, text pages, cheats, settings, sounds. */
public class StartTest
{

	@Rule
	public GameHarness h = new GameHarness();

	private void toQuestion() throws Exception
	{
		h.start();
		h.until("the sound question", 30000, () -> h.i("state") == 5 && h.i("menuPage") == 5 && h.menuReady());
	}

	private void toTitle() throws Exception
	{
		toQuestion();
		h.key(GameHarness.SOFT_RIGHT);
		h.until("the title menu", 30000, () -> h.i("state") == 5 && h.i("menuPage") == 0 && h.menuReady());
	}

	private int item()
	{
		// Entries in menuItems carry flags above the low 16 bits (0x20000 is tested on Continue),
		// so the mask leaves the bare item id that pick and the assertions compare.
		return ((int[])h.get("menuItems"))[h.i("menuItem")] & 0xffff;
	}

	private String label(int id) throws Exception
	{
		return (String)h.call("GameCanvas", "getMenuLabel", id);
	}

	/** Steps right to the item and picks it. */
	private void pick(int id) throws Exception
	{
		// Only steps right, relying on the menu wrapping around, so the id must be on the current
		// page.
		while(item() != id)
		{
			h.key(GameHarness.RIGHT);
			// item() is read again only after the slide ends, so each pass compares the settled
			// selection.
			h.until("the slide", 5000, h::menuReady);
		}
		h.key(GameHarness.SELECT);
	}

	private BufferedImage screen() throws Exception
	{
		h.frames(2);
		return ImageIO.read(h.shot("start"));
	}

	/** Lit pixels of the screen in a box (text is drawn on black). */
	private int lit(int x, int y, int w, int hgt) throws Exception
	{
		return lit(screen(), x, y, w, hgt);
	}

	/**
	 * Counts pixels whose RGB is non-zero, ignoring alpha, over columns x to x+w-1 and rows y to
	 * y+hgt-1; the box must lie inside the image or getRGB throws.
	 */
	private static int lit(BufferedImage screen, int x, int y, int w, int hgt)
	{
		int n = 0;
		for(int i = x; i < x + w; i++)
			for(int j = y; j < y + hgt; j++)
				if((screen.getRGB(i, j) & 0xffffff) != 0)
					n++;
		return n;
	}

	@Test
	public void logoAndIntroPagesThenSoundQuestion() throws Exception
	{
		h.start();
		// Waiting until frameCounter passes 20 gives the splash time to be drawn before the logo
		// box is counted.
		h.until("the splash", 10000, () -> h.i("state") == 1 && h.i("frameCounter") > 20);
		assertTrue(lit(60, 130, 120, 40) > 1000);
		h.until("intro page 0", 10000, () -> h.i("state") == 2);
		assertTrue(lit(0, 130, 240, 40) > 100);
		h.until("intro page 2", 10000, () -> h.i("introPage") == 2);
		assertTrue(lit(40, 90, 160, 14) > 50);
		assertTrue(lit(40, 182, 160, 9) > 50);
		h.until("the sound question", 30000, () -> h.i("menuPage") == 5 && h.menuReady());
		assertEquals("ENABLE SOUND?", label(32));
		assertTrue(lit(60, 250, 120, 15) > 50);
		// SOFT_LEFT declines the question, leaving soundEnabled at 0.
		h.key(GameHarness.SOFT_LEFT);
		h.until("the title", 30000, () -> h.i("menuPage") == 0);
		assertEquals(0, h.i("soundEnabled"));
	}

	@Test
	public void titleMenuSlidesAndHidesContinue() throws Exception
	{
		toTitle();
		// The 0x20000 bit on entry 1 marks Continue as hidden, which the two LEFT steps below
		// confirm by skipping it.
		assertNotEquals(0, ((int[])h.get("menuItems"))[1] & 0x20000);
		assertEquals(2, item());
		assertEquals("NEW GAME", label(2));
		assertTrue("arrows", lit(38, 252, 10, 10) > 5 && lit(192, 252, 10, 10) > 5);
		h.key(GameHarness.RIGHT);
		// Read straight after the key, while the slide is still under way.
		assertEquals(-1, h.i("menuSlideDir"));
		h.until("the slide", 5000, h::menuReady);
		assertEquals(3, item());
		h.key(GameHarness.LEFT);
		h.until("the slide", 5000, h::menuReady);
		h.key(GameHarness.LEFT);
		h.until("the slide", 5000, h::menuReady);
		// Continue (item 1) is skipped: from New game left wraps to Exit
		assertEquals(7, item());
		assertTrue(lit(60, 250, 120, 15) > 30);
	}

	@Test
	public void optionsToggleMusicAndSaveHints() throws Exception
	{
		toTitle();
		h.until("title music", 5000, () -> h.get("currentPlayer") != null && (Integer)h.get("SoundPlayer", "currentTrack") == 0);
		pick(3);
		h.until("options", 5000, () -> h.i("menuPage") == 2 && h.menuReady());
		assertEquals("SOUND ON", label(19));
		h.key(GameHarness.SELECT);
		h.until("sound off", 5000, () -> h.i("soundEnabled") == 0 && h.menuReady());
		assertNull(h.get("currentPlayer"));
		assertEquals("SOUND OFF", label(19));
		// A sound is not started within a second of the last one stopping
		GameHarness.sleep(1100);
		h.key(GameHarness.SELECT);
		h.until("title music again", 5000, () -> h.get("currentPlayer") != null && h.i("soundEnabled") == 1);
		pick(21);
		h.until("hints off", 5000, () -> h.i("hintsEnabled") == 0);
		assertEquals("HINTS OFF", label(21));
		// Here sound is back on but hints are off, and the third byte is 0, where the default exit
		// in MidletTest stores 1.
		assertArrayEquals(new byte[] {0, -1, 0}, h.record("KK"));
	}

	@Test
	public void helpAndAboutPages() throws Exception
	{
		toTitle();
		pick(5);
		h.until("help", 5000, () -> h.i("state") == 11);
		assertEquals(25, h.i("introTextId"));
		// Help has five pages: each RIGHT advances introPage by one, checked at 1 to 4, and a
		// fifth RIGHT returns to the title.
		for(int page = 1; page < 5; page++)
		{
			assertTrue(lit(0, 100, 240, 100) > 100);
			h.key(GameHarness.RIGHT);
			assertEquals(page, h.i("introPage"));
		}
		h.key(GameHarness.RIGHT);
		h.until("the title", 5000, () -> h.i("state") == 5 && h.menuReady());
		pick(6);
		h.until("about", 5000, () -> h.i("state") == 11);
		assertEquals(30, h.i("introTextId"));
		String version = h.midlet.getAppProperty("MIDlet-Version");
		assertEquals(version, h.get("version"));
		// Entry 1 of text 30 holds a '*' where the version goes, so the width check below shows
		// the drawn line uses the real version.
		assertTrue(((String)h.call("GameCanvas", "getString", 1, 30)).contains("*"));
		// The version line is as wide as "VERSION 1.0.0" drawn in the font, not "VERSION *"
		Object font = h.get("fontSprite");
		String line = "VERSION " + version;
		// Starts at -1 because each glyph adds its width plus one spacing pixel and the last glyph
		// has no gap after it; for example, two glyphs 4 wide give -1 + 5 + 5 = 9.
		int width = -1;
		for(char c : line.toCharArray())
			width += ((javax.microedition.lcdui.Image)font.getClass().getMethod("frameImage", int.class).invoke(font, c - 32)).getWidth() + 1;
		int left = 120 - width / 2;
		BufferedImage screen = screen();
		// The first and last columns of the line must have ink, and the bands left and right of it
		// must have none, so the drawn width matches exactly.
		assertTrue(lit(screen, left, 157, 1, 7) > 0 && lit(screen, left + width - 1, 157, 1, 7) > 0);
		assertEquals(0, lit(screen, 0, 155, left, 10) + lit(screen, left + width, 155, 240 - left - width, 10));
		h.key(GameHarness.SOFT_LEFT);
		h.until("the title", 5000, () -> h.i("state") == 5);
	}

	@Test
	public void cheatSequenceOpensLevelsAndSettingsSurviveRestart() throws Exception
	{
		toTitle();
		for(char c : "*#198327#".toCharArray())
			h.key(c);
		// Typed on the title menu; the finished sequence shows a message (endValue 23) and sets
		// maxLevelReached to 10.
		h.until("the message", 5000, () -> h.i("endValue") == 23 && h.i("transitionStep") >= 6);
		assertEquals(10, h.i("maxLevelReached"));
		assertTrue(lit(0, 135, 240, 30) > 100);
		h.key('5');
		h.until("the menu", 10000, () -> h.i("endValue") < 0 && h.i("state") == 5 && h.menuReady());
		assertEquals("LEVEL SELECT", label(2));
		pick(3);
		h.until("options", 5000, () -> h.i("menuPage") == 2 && h.menuReady());
		pick(21);
		h.until("hints off", 5000, () -> h.i("hintsEnabled") == 0);
		// A second start, after which maxLevelReached, unlockedStage and hintsEnabled are read
		// back as they were left.
		h.start();
		h.until("the sound question", 30000, () -> h.i("menuPage") == 5);
		assertEquals(10, h.i("maxLevelReached"));
		assertEquals(-1, h.i("unlockedStage"));
		assertEquals(0, h.i("hintsEnabled"));
	}

	@Test
	public void effectsDecodeToWavAndLowerPriorityWins() throws Exception
	{
		toQuestion();
		byte flags[] = (byte[])h.get("soundFlags");
		ByteArrayInputStream streams[] = (ByteArrayInputStream[])h.get("soundStreams");
		// All 26 streams are read whole and reset, so the game can still play them. A 44-byte
		// header is assumed, with the low 16 bits of the data length in bytes 40 and 41,
		// little-endian. Samples spanning more than 30 levels count as a tone.
		for(int i = 0; i < 26; i++)
		{
			streams[i].reset();
			byte wav[] = new byte[streams[i].available()];
			streams[i].read(wav);
			streams[i].reset();
			assertEquals("RIFF", new String(wav, 0, 4));
			assertEquals(wav.length - 44, wav[40] & 0xff | (wav[41] & 0xff) << 8);
			int min = 255, max = 0;
			for(int j = 44; j < wav.length; j++)
			{
				min = Math.min(min, wav[j] & 0xff);
				max = Math.max(max, wav[j] & 0xff);
			}
			assertTrue("sound " + i + " is a tone", max - min > 30);
			assertEquals(i < 3 ? 0 : 10, flags[i * 2]);
		}
		// With the sound thread stopped, requests stay pending
		h.call("SoundPlayer", "requestStop");
		// Gives the sound thread time to stop, so the requests below stay pending and can be read
		// back.
		GameHarness.sleep(200);
		h.set("SoundPlayer", "requestedTrack", -1);
		// From -1, a request for 20 is replaced by 5, a later 20 does not displace 5, and 0 then
		// replaces 5.
		h.call("SoundPlayer", "requestTrack", 20);
		h.call("SoundPlayer", "requestTrack", 5);
		assertEquals(5, h.get("SoundPlayer", "requestedTrack"));
		h.call("SoundPlayer", "requestTrack", 20);
		assertEquals(5, h.get("SoundPlayer", "requestedTrack"));
		h.call("SoundPlayer", "requestTrack", 0);
		assertEquals(0, h.get("SoundPlayer", "requestedTrack"));
	}
}
