import static org.junit.Assert.*;

import org.junit.Rule;
import org.junit.Test;

/** Sound through MicroEmulator's MMAPI, on the silent mixer from stubs/. */
public class SoundTest
{

	@Rule
	public GameHarness h = new GameHarness();

	@Test
	public void requestReachesAStartedPlayer() throws Exception
	{
		h.start();
		h.until("the sound question", 30000, () -> h.i("menuPage") == 5 && h.get("soundPlayerThread") != null);
		int before = SilentMixerProvider.started;
		h.call("GameCanvas", "playSound", 0);
		h.until("a started clip", 5000, () -> SilentMixerProvider.started > before);
		assertNotNull(h.get("currentPlayer"));
		// Music (priority 0) playing when the app is hidden starts again when it is shown.
		h.pause();
		assertNull(h.get("currentPlayer"));
		int paused = SilentMixerProvider.started;
		h.resume();
		h.until("the music again", 5000, () -> SilentMixerProvider.started > paused);
		assertEquals(0, h.get("SoundPlayer", "currentTrack"));
	}
}
