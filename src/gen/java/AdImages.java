import java.io.File;
import java.io.IOException;

final class AdImages
{
	static void write(File out) throws IOException
	{
	}
}
