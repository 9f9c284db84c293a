import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the device starts. GameCanvas and AdSplashScreen reach it through midlet.
 */
public final class GloftKIKO extends MIDlet
{

	public static GloftKIKO midlet;
	private GameCanvas canvas;

	/**
	 * The first call builds the one canvas, which shows itself and starts the game thread; later
	 * calls, after a pause, show it again.
	 */
	public void startApp()
	{
		if(canvas == null)
		{
			midlet = this;
			canvas = new GameCanvas();
			return;
		}
		// MicroEmulator hides a canvas that is set current again while it is still shown, so it
		// is set again only when another screen has taken its place.
		if(Display.getDisplay(this).getCurrent() == canvas)
			GameCanvas.displayPending = false;
		canvas.resumeDisplay();
	}

	public void pauseApp()
	{
		canvas.onPause();
	}

	public void destroyApp(boolean unconditional)
	{
		GameCanvas.shutdown();
		notifyDestroyed();
	}
}
