import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A set of frames with palettes, as written by PackGenerator.SpriteData. Frames are turned into
 * Images on first use, one cache per palette; prepareFrame renders into frames, which is all a
 * sprite has left once loadLevelSprites has dropped the source data.
 */
public final class Sprite
{

	/**
	 * animOffsets[0] is the number of animations indexed in dataTable (0 until a sprite loads after
	 * dataTable is set); animOffsets[1 + anim] is where that animation's count byte lies.
	 */
	public static int animOffsets[] = new int[1];
	public static byte dataTable[];
	public int highlight;
	public Image frames[];
	public int frameCount;
	public byte frameCache[][];
	public Image paletteCache[][];
	public int paletteTable[][];
	// Kept apart from frameCache, since frames drawn from the frames cache still need them.
	private int origins[];
	private int lineHeight;

	public void load(byte data[], int offset)
	{
		int count = data[offset++] & 0xff;
		int colours = data[offset++] & 0xff;
		paletteTable = new int[count][colours];
		for(int i = 0; i < count; i++)
			for(int j = 0; j < colours; j++, offset += 4)
				paletteTable[i][j] = GameCanvas.readInt(data, offset);

		paletteCache = new Image[count][];
		addFrames(data, offset);
		if(animOffsets[0] == 0 && dataTable != null)
		{
			count = GameCanvas.readShort(dataTable, 0);
			animOffsets = new int[count + 1];
			animOffsets[0] = count;
			for(int i = 1, pos = 2; i <= count; pos += 1 + (dataTable[pos] & 0xff))
				animOffsets[i++] = pos;
		}
	}

	private void addFrames(byte data[], int pos)
	{
		int count = GameCanvas.readShort(data, pos) & 0xffff;
		pos += 2;
		byte cache[][] = new byte[frameCount + count][];
		int offsets[] = new int[cache.length * 2];
		if(frameCount > 0)
		{
			System.arraycopy(frameCache, 0, cache, 0, frameCount);
			System.arraycopy(origins, 0, offsets, 0, frameCount * 2);
		}
		for(int i = frameCount; i < cache.length; i++)
		{
			offsets[i * 2] = GameCanvas.readShort(data, pos + 4);
			offsets[i * 2 + 1] = GameCanvas.readShort(data, pos + 6);
			// 9 header bytes, then one colour index (type 0) or w*h of them (type 1)
			int size = 9 + (data[pos + 8] == 0 ? 1 : GameCanvas.readShort(data, pos) * GameCanvas.readShort(data, pos + 2));
			cache[i] = new byte[size];
			System.arraycopy(data, pos, cache[i], 0, size);
			pos += size;
		}
		frameCache = cache;
		origins = offsets;
		frameCount = cache.length;
		// Caches sized for the old frame count are rebuilt on demand
		for(int i = 0; i < paletteCache.length; i++)
			paletteCache[i] = null;
	}

	/**
	 * Set 0 is the sprite's own chunk, already read by load; set j appends a frame-set chunk.
	 */
	public void loadFrames(int set, byte data[])
	{
		if(set > 0 && data != null)
			addFrames(data, 0);
	}

	/**
	 * The glyph of char code c is frame c - 32. Both palettes are rendered now, so text costs no
	 * image building later.
	 */
	public void init()
	{
		for(int p = 0; p < paletteTable.length; p++)
		{
			highlight = p;
			for(int i = 0; i < frameCount; i++)
				frameImage(i);
		}
		highlight = 0;
		lineHeight = frameImage(33).getHeight() + 3;
	}

	private Image render(int frame, int palette)
	{
		byte data[] = frameCache[frame];
		int w = GameCanvas.readShort(data, 0);
		int rgb[] = new int[w * GameCanvas.readShort(data, 2)];
		for(int i = 0; i < rgb.length; i++)
			rgb[i] = paletteTable[palette][data[data[8] == 0 ? 9 : 9 + i] & 0xff];
		return Image.createRGBImage(rgb, w, rgb.length / w, true);
	}

	/**
	 * One frame in the palette chosen by highlight.
	 */
	public Image frameImage(int frame)
	{
		if(paletteTable == null)
			return frames[frame];
		if(paletteCache[highlight] == null)
			paletteCache[highlight] = new Image[frameCount];
		if(paletteCache[highlight][frame] == null)
			paletteCache[highlight][frame] = render(frame, highlight);
		return paletteCache[highlight][frame];
	}

	public void prepareFrame(int frame, int palette, int a, int b)
	{
		if(frames == null)
			frames = new Image[frameCount];
		frames[frame] = render(frame, palette);
	}

	/**
	 * mirror = 1 mirrors the frame around x (an object facing left); b and c are unused.
	 */
	public void drawFrame(Graphics g, int frame, int x, int y, int mirror, int b, int c)
	{
		Image image = frames != null && frames[frame] != null ? frames[frame] : frameImage(frame);
		int w = image.getWidth();
		if(mirror == 1)
			g.drawRegion(image, 0, 0, w, image.getHeight(), 2, x - origins[frame * 2] - w, y + origins[frame * 2 + 1], Graphics.TOP | Graphics.LEFT);
		else
			g.drawImage(image, x + origins[frame * 2], y + origins[frame * 2 + 1], Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws frame step mod n of the animation's n frames.
	 */
	public void drawAnimFrame(Graphics g, int anim, int step, int x, int y, int mirror, int b, int c)
	{
		int pos = animOffsets[1 + anim];
		drawFrame(g, dataTable[pos + 1 + step % (dataTable[pos] & 0xff)] & 0xff, x, y, mirror, b, c);
	}

	/**
	 * Anchors are MIDP's Graphics flags, VCENTER included. Chars without a glyph are skipped.
	 */
	public void drawString(Graphics g, String text, int x, int y, int anchor)
	{
		int width = -1;
		for(int i = 0; i < text.length(); i++)
			if(text.charAt(i) - 32 >= 0 && text.charAt(i) - 32 < frameCount)
				width += frameImage(text.charAt(i) - 32).getWidth() + 1;

		x -= (anchor & Graphics.HCENTER) != 0 ? width / 2 : (anchor & Graphics.RIGHT) != 0 ? width : 0;
		int height = lineHeight - 3;
		y -= (anchor & Graphics.VCENTER) != 0 ? height / 2 : (anchor & Graphics.BOTTOM) != 0 ? height : 0;
		for(int i = 0; i < text.length(); i++)
		{
			int frame = text.charAt(i) - 32;
			if(frame >= 0 && frame < frameCount)
			{
				drawFrame(g, frame, x, y, 0, 0, 0);
				x += frameImage(frame).getWidth() + 1;
			}
		}
	}

	/**
	 * Lines are split at '\n'; the anchor places the whole block vertically and each line
	 * horizontally.
	 */
	public void drawTextBlock(Graphics g, String text, int x, int y, int anchor)
	{
		int lines = 1;
		for(int i = text.indexOf('\n'); i >= 0; i = text.indexOf('\n', i + 1))
			lines++;
		int height = lines * lineHeight - 3;
		y -= (anchor & Graphics.VCENTER) != 0 ? height / 2 : (anchor & Graphics.BOTTOM) != 0 ? height : 0;
		int start = 0;
		for(int i = 0; i < lines; i++, y += lineHeight)
		{
			int end = text.indexOf('\n', start);
			if(end < 0)
				end = text.length();
			drawString(g, text.substring(start, end), x, y, anchor & (Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT) | Graphics.TOP);
			start = end + 1;
		}
	}

	/**
	 * The colour value/max of the way from one RGB colour to the other.
	 */
	public static int blendColor(int from, int to, int value, int max)
	{
		int colour = 0;
		for(int shift = 0; shift < 24; shift += 8)
		{
			int f = from >> shift & 0xff;
			colour |= f + ((to >> shift & 0xff) - f) * value / max << shift;
		}
		return colour;
	}
}
