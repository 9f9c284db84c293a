import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{

	public static int flags[] = new int[1];
	public static byte dataTable[];
	public int highlight;
	public Image frames[];
	public int frameCount;
	public byte frameCache[][];
	public Image paletteCache[][];
	public int paletteTable[][];

	public void load(byte data[], int offset) { }
	public void init() { }
	public void drawString(Graphics g, String text, int x, int y, int anchor) { }
	public void drawTextBlock(Graphics g, String text, int x, int y, int anchor) { }
	public void drawFrame(Graphics g, int frame, int x, int y, int a, int b, int c) { }
	public void drawAnimFrame(Graphics g, int anim, int step, int x, int y, int a, int b, int c) { }
	public void prepareFrame(int frame, int palette, int a, int b) { }
	public void loadFrames(int set, byte data[]) { }
	public Image frameImage(int frame) { return null; }
	public static int blendColor(int from, int to, int value, int max) { return 0; }
}
