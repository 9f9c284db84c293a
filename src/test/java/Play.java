import java.lang.reflect.Field;

import org.microemu.app.Common;
import org.microemu.app.Main;

/**
 * The start command (mvn package exec:exec@play): MicroEmulator's window with the project's
 * device and the game jar, its MIDlet started at once instead of waiting in the launcher.
 * Arguments: the project's folder as a file: URL, then the jar.
 */
public class Play
{

	public static void main(String[] args) throws Exception
	{
		Main.main(new String[] {"--classpath", args[0], "-d", "device/device.xml", args[1]});
		Field f = Common.class.getDeclaredField("instance");
		f.setAccessible(true);
		((Common)f.get(null)).initMIDlet(true);
	}
}
