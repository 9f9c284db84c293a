import java.io.File;
import java.io.IOException;

final class StartPacks
{
	static void write(File out) throws IOException
	{
	}
}
