import java.io.File;
import java.io.IOException;

final class LevelPacks
{
	static void write(File out) throws IOException
	{
	}
}
