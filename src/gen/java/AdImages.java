import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import javax.imageio.ImageIO;

/**
 * Flat-colour placeholders for AdSplashScreen's 240-wide layout, as PNG files without extension
 * (Image.createImage("/ig_0") and so on).
 */
final class AdImages
{
	static void write(File out) throws IOException
	{
		// The sheet reaches the right edge of the pressed next arrow (205 + 16) and the icon's
		// height (33); the other regions lie inside.
		BufferedImage sheet = new BufferedImage(221, 33, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = sheet.createGraphics();
		fill(g, 0x808080, 0, 0, 130, 33);
		arrow(g, 0xffffff, 131, -1);
		arrow(g, 0xffffff, 148, 1);
		arrow(g, 0xffff00, 188, -1);
		arrow(g, 0xffff00, 205, 1);
		fill(g, 0xffffff, 165, 0, 11, 7);
		fill(g, 0xffff00, 176, 0, 10, 10);
		fill(g, 0xffffff, 165, 12, 12, 10);
		ImageIO.write(sheet, "png", new File(out, "ig_spr2"));
		// imageY centres a 161 px tall splash
		int colours[] = {0x4060c0, 0x40a040, 0xc08040};
		for(int i = 0; i < colours.length; i++)
			ImageIO.write(image(colours[i], 240, 161), "png", new File(out, "ig_" + i));
		ImageIO.write(image(0xff0000, 24, 12), "png", new File(out, "ig_new"));
	}

	private static BufferedImage image(int colour, int w, int h)
	{
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		fill(g, colour, 0, 0, w, h);
		return image;
	}

	private static void fill(Graphics2D g, int colour, int x, int y, int w, int h)
	{
		g.setColor(new Color(colour));
		g.fillRect(x, y, w, h);
	}

	/**
	 * A 16x27 triangle pointing left (dir -1) or right (1); the rest stays transparent.
	 */
	private static void arrow(Graphics2D g, int colour, int x, int dir)
	{
		g.setColor(new Color(colour));
		int tip = dir < 0 ? x : x + 16;
		int base = dir < 0 ? x + 16 : x;
		g.fillPolygon(new int[] {tip, base, base}, new int[] {13, 0, 27}, 3);
	}
}
