/*
 * Drives the MIDlet through the emulator. Each test first waits for the sound question. One test
 * then checks that the same canvas stays current across pause and resume. The other walks the
 * title menu to Exit and checks the KK record written on the way out.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.Rule;
import org.junit.Test;

/** The MIDlet's life in the emulator: start, pause and resume, exit. */
public class MidletTest
{

	@Rule
	public GameHarness h = new GameHarness();

	private void startToSoundQuestion() throws Exception
	{
		h.start();
		h.until("the sound question", 30000, () -> h.i("state") == 5 && h.i("menuPage") == 5);
	}

	@Test
	public void startsAndAsksForSound() throws Exception
	{
		startToSoundQuestion();
		h.frames(2);
		h.shot("sound-question");
		assertSame(h.get("gameCanvas"), Display.getDisplay(h.midlet).getCurrent());
	}

	@Test
	public void pauseThenStartResumesTheSameCanvas() throws Exception
	{
		startToSoundQuestion();
		Object canvas = h.get("gameCanvas");
		h.access().pauseApp();
		// Pausing leaves displayPending at 1, so the following startApp has to show the canvas
		// again; the wait below sees it fall back to 0.
		assertEquals(1, h.i("displayPending"));
		h.access().startApp();
		h.until("the canvas shown again", 5000, () -> h.i("displayPending") == 0);
		h.frames(3);
		assertEquals(0, h.i("hidden"));
		assertSame(canvas, h.get("gameCanvas"));
		assertSame(canvas, Display.getDisplay(h.midlet).getCurrent());
		h.frames(3);
		assertEquals(5, h.i("menuPage"));
		// The question survived the pause, so SOFT_RIGHT still answers it and the menu moves to
		// page 0.
		h.key(GameHarness.SOFT_RIGHT);
		h.until("the answer taken", 5000, () -> h.i("menuPage") == 0);
	}

	@Test
	public void exitFromTitleSavesSettingsAndEnds() throws Exception
	{
		startToSoundQuestion();
		h.key(GameHarness.SOFT_RIGHT);
		h.until("the title menu", 30000, () -> h.i("state") == 5 && h.i("menuPage") == 0);
		// No KK record exists before exiting; the exit path creates it, and its three bytes are
		// checked at the end.
		assertNull(h.record("KK"));
		// Exit is the last item, one step left of the first
		h.key(GameHarness.LEFT);
		h.until("Exit", 5000, () -> ((int[])h.get("menuItems"))[h.i("menuItem")] == 7 && h.menuReady());
		h.key(GameHarness.SELECT);
		h.until("the exit question", 5000, () -> h.i("menuPage") == 4 && h.menuReady());
		h.key(GameHarness.SOFT_RIGHT);
		h.until("the MIDlet's end", 10000, h::ended);
		assertArrayEquals(new byte[] {0, -1, 1}, h.record("KK"));
	}
}
