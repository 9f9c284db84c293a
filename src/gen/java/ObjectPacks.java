import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The object side of the data: object definitions, animations, the sprite index and the /s0
 * pack of gameplay sprites (flat-colour placeholders).
 */
final class ObjectPacks
{
	// Gameplay sprites 0 to 12, one /s0 chunk each in id order; the hero's frames 6 to 11 sit in
	// a second chunk (a frame set for Sprite.loadFrames), and 8 to 10 are pre-rendered.
	private static final int SPRITES = 13;

	/**
	 * Colours 1 body, 2 head, 3 dark, 4 accent; palette 1 is the highlighted look.
	 */
	private static final int CHARACTERS[][] = {
		{ 16, 30, 0xff2060e0, 0xfff0c090, 0xff202040, 0xffe0e0e0 },
		{ 16, 30, 0xff20a040, 0xfff0c090, 0xff203020, 0xffe0e0e0 },
		{ 12, 22, 0xffe0c020, 0xfff0d0a0, 0xff404010, 0xffffffff },
		{ 18, 26, 0xffc02020, 0xff802020, 0xff200000, 0xffffa000 },
		{ 18, 26, 0xff8030a0, 0xffc080e0, 0xff200030, 0xffffa000 },
		{ 34, 42, 0xff601010, 0xffa02020, 0xff100000, 0xfff0f000 }
	};

	static void write(File out) throws IOException
	{
		List<byte[]> chunks = new ArrayList<byte[]>();
		for(int i = 0; i < 6; i++)
		{
			int c[] = CHARACTERS[i];
			PackGenerator.SpriteData s = new PackGenerator.SpriteData(new int[][] {
				{ 0, c[2], c[3], c[4], c[5] }, { 0, brighter(c[2]), brighter(c[3]), brighter(c[4]), 0xffffffff }
			});
			for(int pose = 0; pose < 12; pose++)
				figure(s, c[0], c[1], pose);
			if(i == 0)
			{
				PackGenerator.SpriteData first = new PackGenerator.SpriteData(new int[][] {
					{ 0, c[2], c[3], c[4], c[5] }, { 0, brighter(c[2]), brighter(c[3]), brighter(c[4]), 0xffffffff }
				});
				for(int pose = 0; pose < 6; pose++)
					figure(first, c[0], c[1], pose);
				chunks.add(first.toArray());
				chunks.add(s.framesOnly(6, 12));
			}
			else
				chunks.add(s.toArray());
		}
		// 6 pickup: 0 energy, 1 power
		PackGenerator.SpriteData s = sprite(0xffff2040, 0xff2080ff, 0xffffffff);
		byte p[] = new byte[100];
		rect(p, 10, 0, 0, 10, 10, 3);
		rect(p, 10, 2, 2, 6, 6, 1);
		s.pixels(10, 10, -5, -10, p);
		rect(p, 10, 2, 2, 6, 6, 2);
		s.pixels(10, 10, -5, -10, p);
		chunks.add(s.toArray());
		// 7 checkpoint: a pole with its flag down (0) or raised (1)
		s = sprite(0xffc0c0c0, 0xff808080, 0xff20e040);
		p = new byte[14 * 30];
		rect(p, 14, 0, 0, 3, 30, 1);
		rect(p, 14, 3, 18, 11, 8, 2);
		s.pixels(14, 30, -2, -30, p);
		rect(p, 14, 3, 18, 11, 8, 0);
		rect(p, 14, 3, 0, 11, 8, 3);
		s.pixels(14, 30, -2, -30, p);
		chunks.add(s.toArray());
		// 8 door cell, 9 crate cell, 10 sign
		chunks.add(cell(0xff505868, 0xff303038, false));
		chunks.add(cell(0xffb07030, 0xff603810, true));
		s = sprite(0xffd0b080, 0xff604020, 0);
		p = new byte[16 * 22];
		rect(p, 16, 6, 8, 4, 14, 2);
		rect(p, 16, 0, 0, 16, 10, 1);
		rect(p, 16, 2, 3, 12, 1, 2);
		rect(p, 16, 2, 6, 9, 1, 2);
		s.pixels(16, 22, -8, -22, p);
		chunks.add(s.toArray());
		// 11 title decor: a tree swaying; 12 script prop: a bird flapping
		s = sprite(0xff206020, 0xff704020, 0xff30a030);
		for(int f = 0; f < 2; f++)
		{
			p = new byte[24 * 40];
			rect(p, 24, 10, 22, 4, 18, 2);
			rect(p, 24, 2 + f * 2, 0, 20, 24, 1);
			rect(p, 24, 6 + f * 2, 4, 8, 8, 3);
			s.pixels(24, 40, -12, -40, p);
		}
		chunks.add(s.toArray());
		s = sprite(0xfff0f0f0, 0xff202020, 0xffff8000);
		for(int f = 0; f < 2; f++)
		{
			p = new byte[12 * 8];
			rect(p, 12, 3, 4, 7, 3, 1);
			rect(p, 12, 9, 3, 3, 2, 3);
			rect(p, 12, 0, f * 4, 6, 2, 1);
			s.pixels(12, 8, -6, -8, p);
		}
		chunks.add(s.toArray());
		PackGenerator.write(out, "s0", PackGenerator.pack(chunks));
	}

	private static int brighter(int colour)
	{
		return colour | 0xff808080;
	}

	private static PackGenerator.SpriteData sprite(int a, int b, int c)
	{
		return new PackGenerator.SpriteData(new int[][] {
			{ 0, a, b, c }, { 0, brighter(a), brighter(b), brighter(c) }
		});
	}

	private static byte[] cell(int fill, int line, boolean cross)
	{
		PackGenerator.SpriteData s = sprite(fill, line, 0);
		byte p[] = new byte[22 * 22];
		rect(p, 22, 0, 0, 22, 22, 2);
		rect(p, 22, 2, 2, 18, 18, 1);
		for(int i = 2; i < 20; i++)
		{
			if(cross)
				p[i * 22 + i] = p[i * 22 + 21 - i] = 2;
			else if(i % 5 == 0)
				rect(p, 22, i, 2, 1, 18, 2);
		}
		s.pixels(22, 22, 0, 0, p);
		return s.toArray();
	}

	private static void rect(byte p[], int stride, int x, int y, int w, int h, int colour)
	{
		for(int row = y; row < y + h; row++)
			for(int col = x; col < x + w; col++)
				if(col >= 0 && col < stride && row >= 0 && row * stride < p.length)
					p[row * stride + col] = (byte)colour;
	}

	/**
	 * Character frames, facing right, drawn from the feet: 0 stand, 1-2 walk, 3-4 run, 5 jump,
	 * 6-7 attack (wind-up, strike reaching 8 px further), 8 hurt, 9 down, 10-11 balance.
	 */
	private static void figure(PackGenerator.SpriteData s, int w, int h, int pose)
	{
		if(pose == 9)
		{
			int lh = w / 2;
			byte p[] = new byte[h * lh];
			rect(p, h, 0, lh / 3, h - w / 3, lh - lh / 3, 1);
			rect(p, h, h - w / 3, 0, w / 3, lh, 2);
			s.pixels(h, lh, -h / 2, -lh, p);
			return;
		}
		int fw = pose == 7 ? w + 8 : w;
		byte p[] = new byte[fw * h];
		int head = h / 4;
		int legs = h / 3;
		int body = h - head - legs;
		int lean = pose == 3 || pose == 4 ? 2 : pose == 8 ? -3 : pose == 10 ? -3 : pose == 11 ? 3 : 0;
		int c = w / 2;
		int leg = w / 4;
		// Leg positions from the centre: apart, crossed, stretched or tucked per pose.
		int spread[] = { 1, 4, -1, 5, -2, 2, 1, 3, 1, 0, 2, 2 };
		int d = spread[pose];
		int legHeight = pose == 5 ? legs / 2 : legs;
		rect(p, fw, c - leg - d, head + body, leg, legHeight, 3);
		rect(p, fw, c + d - (d < 0 ? leg : 0), head + body, leg, legHeight, 3);
		rect(p, fw, c - w / 3 + lean / 2, head, w * 2 / 3, body, 1);
		rect(p, fw, c - w / 4 + lean, 0, w / 2, head, 2);
		rect(p, fw, c + lean + 1, head / 3, 2, 2, 3);
		int arm = head + 2;
		if(pose == 5 || pose == 6)
			rect(p, fw, c - w / 3 - 2, 0, 3, arm + 2, 4);
		if(pose == 7)
			rect(p, fw, c, arm, fw - c, 3, 4);
		if(pose == 10 || pose == 11)
			rect(p, fw, 0, arm, w, 2, 4);
		s.pixels(fw, h, -w / 2, -h, p);
	}

	static byte[] animTable()
	{
		PackGenerator.Bytes b = new PackGenerator.Bytes().u16(57);
		// 0 to 4: the HUD's hint pairs, frames 18 to 27 of sprite 29.
		for(int i = 0; i < 5; i++)
			b.u8(2).u8(18 + i * 2).u8(19 + i * 2);
		int anims[][] = {
			{ 0 }, { 1, 1, 2, 2 }, { 3, 4 }, { 5 }, { 6, 6, 7, 7 }, { 8 }, { 9 }, { 1 }, { 0, 0, 1, 1 }
		};
		for(int i = 5; i < 57; i++)
		{
			// 5 stand, 6 walk, 7 run, 8 jump, 9 attack, 10 hurt, 11 down, 12 second look, 13 two
			// frames; 14 to 55 stand; 56 balance (event 205).
			int a[] = i == 56 ? new int[] { 10, 10, 11, 11 } : i < 14 ? anims[i - 5] : anims[0];
			b.u8(a.length);
			for(int frame : a)
				b.u8(frame);
		}
		return b.toArray();
	}

	/**
	 * 37 entries: type byte, the rest of the 24-bit kind, variant (the sprite drawn).
	 */
	static byte[] objectDefinitions()
	{
		int defs[][] = {
			{ 0x10001, 6 }, { 0x20002, 0 }, { 0x50003, 2 }, { 0x20004, 1 }, { 0x80005, 3 }, { 0x80006, 4 },
			{ 0x80007, 5 }, { 8, 0 }, { 9, 0 }, { 10, 10 }, { 0x20000b, 8 }, { 12, 9 }, { 20, 12 },
			{ 0x400015, 11 }, { 37, 7 }
		};
		PackGenerator.Bytes b = new PackGenerator.Bytes();
		for(int i = 0; i < 37; i++)
			b.u32(i < defs.length ? defs[i][0] | defs[i][1] << 24 : 0);
		return b.toArray();
	}

	/**
	 * 30 entries: pack, first chunk, frame chunks, pre-render flag. 27 to 29 stay loaded from /s.
	 */
	static byte[] resourceIndex()
	{
		PackGenerator.Bytes b = new PackGenerator.Bytes();
		for(int i = 0; i < 30; i++)
		{
			if(i >= 27)
				b.u8(-1).u8(i - 27).u8(0).u8(0);
			else if(i < SPRITES)
				b.u8(0).u8(i == 0 ? 0 : i + 1).u8(i == 0 ? 2 : 0).u8(i >= 8 && i <= 10 ? 1 : 0);
			else
				b.u32(0);
		}
		return b.toArray();
	}

	static byte[] spriteIds()
	{
		byte ids[] = new byte[SPRITES];
		for(int i = 0; i < SPRITES; i++)
			ids[i] = (byte)i;
		return ids;
	}
}
