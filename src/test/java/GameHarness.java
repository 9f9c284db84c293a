import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import java.util.jar.JarFile;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.rules.ExternalResource;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.Injected;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.app.util.MIDletThread;
import org.microemu.app.util.MIDletTimer;
import org.microemu.app.util.MIDletTimerTask;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs the game jar's MIDlet in MicroEmulator's headless device (the project's device/device.xml,
 * record stores in memory), as a JUnit rule: `@Rule public GameHarness h = new GameHarness();`.
 * Each start loads the jar through a new MIDletClassLoader, so GameCanvas's statics start fresh,
 * and the loader instruments the classes as the emulator does, which is what lets
 * "a".getClass().getResourceAsStream find the packs. Record stores last as long as the harness.
 */
public class GameHarness extends ExternalResource
{

	public static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, SELECT = -20, SOFT_LEFT = -21, SOFT_RIGHT = -22;
	/** URLs the game passed to platformRequest. */
	public static final List<String> requests = new Vector<String>();
	private static final NoUiDisplayComponent screen = new NoUiDisplayComponent();
	private static volatile int paints;
	private static Common emulator;
	/** A test may put another in its place before start. */
	public MemoryRecordStoreManager stores = new MemoryRecordStoreManager();
	public ClassLoader game;
	public MIDlet midlet;

	private static void boot() throws Exception
	{
		emulator = new Common(new EmulatorContext()
		{
			InputMethod input = new J2SEInputMethod();
			DeviceDisplay display = new J2SEDeviceDisplay(this);
			FontManager fonts = new J2SEFontManager();
			public DisplayComponent getDisplayComponent() { return screen; }
			public InputMethod getDeviceInputMethod() { return input; }
			public DeviceDisplay getDeviceDisplay() { return display; }
			public FontManager getDeviceFontManager() { return fonts; }
			public InputStream getResourceAsStream(String name)
			{
				return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
			}
			public boolean platformRequest(String url) { requests.add(url); return false; }
		});
		screen.addDisplayRepaintListener(image -> paints++);
		String root = new File(System.getProperty("basedir", ".")).getAbsoluteFile().toURI().toString();
		emulator.initParams(new ArrayList<Object>(Arrays.asList("--rms", "memory", "--quiet", "--classpath", root,
				"-d", "device/device.xml")), null, J2SEDevice.class);
	}

	/** Starts the MIDlet (stopping a running one) and waits until its canvas exists. */
	public void start() throws Exception
	{
		stop();
		if(emulator == null)
			boot();
		requests.clear();
		emulator.setRecordStoreManager(stores);
		File jar = new File(System.getProperty("game.jar"));
		MIDletClassLoader loader = new MIDletClassLoader(getClass().getClassLoader())
		{
			// After 15 reflective calls the JDK defines an accessor class that needs jdk.internal.*.
			public boolean classLoadByParent(String name)
			{
				return name.startsWith("jdk.") || super.classLoadByParent(name);
			}
		};
		loader.addURL(jar.toURI().toURL());
		for(Class<?> c : new Class<?>[] {Injected.class, MIDletThread.class, MIDletTimer.class, MIDletTimerTask.class})
			loader.disableClassPreporcessing(c);
		MIDletResourceLoader.classLoader = game = loader;
		// getAppProperty reads the suite's attributes from here, as when the emulator opens the jar.
		Field f = Common.class.getDeclaredField("jad");
		f.setAccessible(true);
		try(JarFile j = new JarFile(jar))
		{
			((java.util.jar.Manifest)f.get(emulator)).getMainAttributes().putAll(j.getManifest().getMainAttributes());
		}
		Method m = Common.class.getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
		m.setAccessible(true);
		m.invoke(emulator, loader.loadClass("GloftKIKO"), null);
		until("the canvas", 5000, () -> get("gameCanvas") != null);
		midlet = (MIDlet)get("GloftKIKO", "midlet");
	}

	/** Destroys the MIDlet if it still runs, and ends the threads it left (the game loop never ends by itself). */
	@SuppressWarnings("deprecation")
	public void stop() throws Exception
	{
		if(midlet == null)
			return;
		if(!ended())
			access().destroyApp(true);
		for(Thread t : Thread.getAllStackTraces().keySet())
			if(t instanceof MIDletThread && t.isAlive())
				t.stop();
		midlet = null;
	}

	protected void after()
	{
		try
		{
			stop();
		}
		catch(Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * What a phone does when another screen covers the game: the canvas is hidden (hideNotify),
	 * then pauseApp. (Calling pauseApp and startApp alone leaves the canvas hidden here:
	 * MicroEmulator 2.0.4 answers setCurrent of the canvas already shown with showNotify and then
	 * hideNotify.)
	 */
	public void pause()
	{
		Display.getDisplay(midlet).setCurrent(new Canvas()
		{
			protected void paint(Graphics g) { }
		});
		until("hideNotify", 5000, () -> i("hidden") == 1);
		access().pauseApp();
	}

	/** startApp, as the phone calls it when the game comes back. */
	public void resume() throws Exception
	{
		access().startApp();
	}

	public MIDletAccess access()
	{
		return MIDletBridge.getMIDletAccess(midlet);
	}

	/** True once the MIDlet has called notifyDestroyed. */
	public boolean ended()
	{
		return MIDletBridge.getMIDletContext(midlet) == null;
	}

	/** A static field of a game class, by name, whatever its access. */
	public Object get(String cls, String field)
	{
		try
		{
			Field f = game.loadClass(cls).getDeclaredField(field);
			f.setAccessible(true);
			return f.get(null);
		}
		catch(Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	public Object get(String field)
	{
		return get("GameCanvas", field);
	}

	/** An int (or boolean, as 0/1) static of GameCanvas. */
	public int i(String field)
	{
		Object v = get(field);
		return v instanceof Boolean ? ((Boolean)v ? 1 : 0) : ((Number)v).intValue();
	}

	public void set(String cls, String field, Object value) throws Exception
	{
		Field f = game.loadClass(cls).getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Calls a static method of a game class by name and argument count, whatever its access. */
	public Object call(String cls, String method, Object... args) throws Exception
	{
		for(Method m : game.loadClass(cls).getDeclaredMethods())
			if(m.getName().equals(method) && m.getParameterCount() == args.length)
			{
				m.setAccessible(true);
				return m.invoke(null, args);
			}
		throw new NoSuchMethodException(cls + "." + method);
	}

	/** Waits until cond holds; fails after ms with the game's state in the message. */
	public void until(String what, long ms, BooleanSupplier cond)
	{
		long end = System.currentTimeMillis() + ms;
		while(!cond.getAsBoolean())
		{
			if(System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what + " (state " + get("state") + ", menuPage "
						+ get("menuPage") + ", menuItem " + get("menuItem") + ")");
			sleep(10);
		}
	}

	/** True when a menu takes keys: no label slide, blink or arrow animation running. */
	public boolean menuReady()
	{
		return i("menuSlideStep") == 0 && i("menuAnimTimer") == 0 && i("inputDelay") == 0;
	}

	/** Waits until n more frames have been painted. */
	public void frames(int n)
	{
		int end = paints + n;
		until(n + " frames", 10000L + n * 200, () -> paints >= end);
	}

	private void canvasKey(String method, int code) throws Exception
	{
		Object canvas = get("gameCanvas");
		canvas.getClass().getMethod(method, int.class).invoke(canvas, code);
	}

	/** keyPressed on the canvas, once the game takes keys again (inputDelay 0). */
	public void press(int code) throws Exception
	{
		until("input", 5000, () -> i("inputDelay") == 0);
		canvasKey("keyPressed", code);
	}

	public void release(int code) throws Exception
	{
		canvasKey("keyReleased", code);
	}

	/** Presses and releases a key (codes above, or '0'..'9', '*', '#'), each seen by a frame. */
	public void key(int code) throws Exception
	{
		press(code);
		frames(1);
		release(code);
		frames(1);
	}

	/** The first record of a record store, or null. */
	public byte[] record(String store) throws Exception
	{
		String[] names = stores.listRecordStores();
		if(names == null || !Arrays.asList(names).contains(store))
			return null;
		RecordStore rs = stores.openRecordStore(store, false);
		byte[] data = rs.getNumRecords() == 0 ? null : rs.getRecord(rs.enumerateRecords(null, null, false).nextRecordId());
		rs.closeRecordStore();
		return data;
	}

	/** Saves the screen as target/shots/name.png (or under -Dshots.dir). */
	public File shot(String name) throws Exception
	{
		java.awt.Image img = ((J2SEMutableImage)screen.getDisplayImage()).getImage();
		BufferedImage copy = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_RGB);
		copy.getGraphics().drawImage(img, 0, 0, null);
		File file = new File(System.getProperty("shots.dir", "target/shots"), name + ".png");
		file.getParentFile().mkdirs();
		ImageIO.write(copy, "png", file);
		return file;
	}

	public static void sleep(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch(InterruptedException e)
		{
			throw new RuntimeException(e);
		}
	}
}
