import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * /d1, /d2 and /s: the start-up art, the font, the text tables, the sine and ADPCM tables and
 * the sounds. Art is flat-colour placeholders; sounds are short generated tones.
 */
final class StartPacks
{
	/**
	 * 5x7 glyphs for chars 32 to 126, seven base-32 digits each (one a row, bit 4 the left
	 * column). Lower-case 'a' and 'b' are the right and left menu arrows; other lower case is blank.
	 */
	private static final String GLYPHS =
		"00000004444404aa00000aavavaa4fke5u4pp248jjcik8lid44000002488842842224804lel40044v440" +
		"0000c48000v00000000cc11248ggehjlphe4c4444eeh1248vv2421he26aiv22vgu11he68guhhev124888" +
		"ehhehheehhf12c0cc0cc00cc0c48248g84200v0v008421248eh12404eh1dlleehhvhhhuhhuhhuehggghe" +
		"sihhhisvgguggvvggugggehgnhhfhhhvhhhe44444e72222ichikokihggggggvhrllhhhhhpljhhehhhhhe" +
		"uhhugggehhhliduhhukihfgge11uv444444hhhhhhehhhhha4hhhlllahha4ahhhha4444v1248gve88888e" +
		"gg84211e22222e4ah0000000000v84000008cefec826eue6200000000000000000000000000000000000" +
		"000000000000000000000000000000000000000000000000000000000000000000000000000000000000" +
		"0000000000000000000000000000000000000000000000000688g8864444444c22122c008l200";
	// Text table 0: menu items and soft-key labels, level names 8 to 18.
	private static final String MENU[] = {
		"LEVEL SELECT", "CONTINUE", "NEW GAME", "OPTIONS", "MORE GAMES", "HELP", "ABOUT", "EXIT",
		"LEVEL 1", "LEVEL 2", "LEVEL 3", "LEVEL 4", "LEVEL 5", "LEVEL 6", "LEVEL 7", "LEVEL 8",
		"LEVEL 9", "LEVEL 10", "LEVEL 11", "SOUND ON", "SOUND OFF", "HINTS ON", "HINTS OFF",
		"RESUME", "RESTART LEVEL", "QUIT TO TITLE", "EXIT GAME?", "YES", "NO", "QUIT TO TITLE?",
		"YES", "NO", "ENABLE SOUND?", "YES", "NO", "BACK", "SELECT", "BACK", "NEXT", ""
	};
	// Text table 1: messages; lines are split at '\n' by Sprite.drawTextBlock.
	private static final String MESSAGES[] = {
		"YOU ARE OUT OF ENERGY.\nTRY AGAIN?", "TIME IS UP.\nTRY AGAIN?", "", "", "", "", "",
		"THE MEADOW", "DEEP WOODS", "THE RIVER", "OLD MINE", "CLIFF PATH", "SNOW FIELDS",
		"SUNKEN CAVE", "SKY BRIDGE", "IRON TOWER", "STORM GATE", "THE LAST HALL",
		"THE END\n\nTHANK YOU FOR PLAYING!", "LEVEL COMPLETE!", "LOADING", "PRESS 5 TO SKIP",
		"PRESS ANY KEY", "CHEAT ON:\nALL LEVELS OPEN", "",
		"HELP 1/5\n\nLEAD THE HERO TO THE END\nOF EVERY LEVEL.",
		"HELP 2/5\n\nLEFT / RIGHT OR 4 / 6: WALK\nTAP TWICE QUICKLY: RUN",
		"HELP 3/5\n\nUP OR 2: JUMP\n5 OR SELECT: ATTACK",
		"HELP 4/5\n\nTHE BAR BELOW IS YOUR ENERGY.\nCHECKPOINTS SAVE YOUR PLACE.",
		"HELP 5/5\n\nRIGHT SOFT KEY: PAUSE\nHINTS CAN BE TURNED OFF\nIN OPTIONS.",
		"ABOUT 1/9\n\nVERSION *", "ABOUT 2/9\n\nA SIDE-SCROLLING ADVENTURE", "ABOUT 3/9\n\nELEVEN LEVELS",
		"ABOUT 4/9\n\nCODE: THE PROJECT TEAM", "ABOUT 5/9\n\nART: PLAIN PLACEHOLDERS",
		"ABOUT 6/9\n\nSOUND: GENERATED TONES", "ABOUT 7/9\n\nMADE FOR MIDP 2.0 PHONES",
		"ABOUT 8/9\n\nBUILT FOR A 240 X 320 SCREEN", "ABOUT 9/9\n\nTHANK YOU FOR PLAYING!",
		"LEVEL 1\n\nGET READY", "LEVEL 2\n\nGET READY", "LEVEL 3\n\nGET READY", "LEVEL 4\n\nGET READY",
		"LEVEL 5\n\nGET READY", "LEVEL 6\n\nGET READY", "LEVEL 7\n\nGET READY", "LEVEL 8\n\nGET READY",
		"LEVEL 9\n\nGET READY", "LEVEL 10\n\nGET READY", "LEVEL 11\n\nGET READY",
		"OTHER GAME A", "OTHER GAME B", "OTHER GAME C", "OPERATOR GAMES", "TAKE ME THERE", "NO THANKS",
		"KEEP BROWSING?"
	};
	// Text table 2: intro pages 0 to 3; page 2 shows above the intro picture and 3 below it.
	private static final String INTRO[] = {
		"FAR AWAY, IN A QUIET VALLEY,\nA SMALL HERO LIVED IN PEACE.", "ONE NIGHT THE LIGHTS\nOF THE VALLEY WENT OUT.",
		"SO THE HERO SET OUT...", "...TO BRING THEM BACK."
	};

	static void write(File out) throws IOException
	{
		List<byte[]> d1 = new ArrayList<byte[]>();
		PackGenerator.SpriteData splash = new PackGenerator.SpriteData(new int[][] { { 0, 0xffff8800, 0xff552200 } });
		splash.pixels(140, 32, -70, -16, box(140, 32, 1, 2));
		d1.add(splash.toArray());
		d1.add(introPicture());
		d1.add(font());
		d1.add(LevelPacks.animTable());
		d1.add(LevelPacks.spriteTable());
		d1.add(LevelPacks.objectDefinitions());
		d1.add(LevelPacks.resourceIndex());
		addText(d1, INTRO);
		PackGenerator.write(out, "d1", PackGenerator.pack(d1));

		List<byte[]> d2 = new ArrayList<byte[]>();
		PackGenerator.Bytes sine = new PackGenerator.Bytes();
		for(int i = 0; i <= 180; i++)
			sine.u16((int)Math.round(Math.sin(Math.toRadians(i)) * 256));
		d2.add(sine.toArray());
		addText(d2, MENU);
		addText(d2, MESSAGES);
		d2.add(null);
		d2.add(adpcmTable());
		PackGenerator.Bytes flags = new PackGenerator.Bytes();
		List<byte[]> sounds = new ArrayList<byte[]>();
		// 0 title music, 1 and 2 level music: plain WAV, priority 0. The rest: ADPCM effects.
		int melodies[][] = {
			{ 523, 659, 784, 659, 587, 698, 880, 784 }, { 392, 440, 494, 523 }, { 330, 294, 262, 294 }
		};
		for(int i = 0; i < 3; i++)
		{
			flags.u8(0).u8(0);
			sounds.add(wav(tone(melodies[i], 1600, 40)));
		}
		for(int i = 3; i < 26; i++)
		{
			flags.u8(10).u8(i < 12 ? 1 : 2);
			sounds.add(adpcm(tone(new int[] { 300 + i * 40, 200 + i * 30 }, 505, 6000)));
		}
		d2.add(flags.toArray());
		d2.addAll(sounds);
		PackGenerator.write(out, "d2", PackGenerator.pack(d2));

		List<byte[]> s = new ArrayList<byte[]>();
		s.add(icons());
		s.add(logo());
		s.add(hud());
		PackGenerator.write(out, "s", PackGenerator.pack(s));
	}

	/**
	 * The strings, each ended by a zero byte, then u16 count and each string's end + 1.
	 */
	private static void addText(List<byte[]> chunks, String texts[])
	{
		PackGenerator.Bytes data = new PackGenerator.Bytes();
		PackGenerator.Bytes offsets = new PackGenerator.Bytes().u16(texts.length);
		for(String text : texts)
		{
			data.bytes(text.getBytes()).u8(0);
			offsets.u16(data.size());
		}
		chunks.add(data.toArray());
		chunks.add(offsets.toArray());
	}

	/**
	 * Glyph c - 32 is frame c - 32, its blank side columns trimmed (blank glyphs 3 wide); two
	 * palettes, plain and highlighted.
	 */
	private static byte[] font()
	{
		PackGenerator.SpriteData font = new PackGenerator.SpriteData(new int[][] {
			{ 0, 0xffe8e8e8 }, { 0, 0xffffc020 }
		});
		for(int c = 0; c < GLYPHS.length() / 7; c++)
		{
			int rows[] = new int[7];
			int bits = 0;
			for(int y = 0; y < 7; y++)
				bits |= rows[y] = Integer.parseInt(GLYPHS.substring(c * 7 + y, c * 7 + y + 1), 32);
			if(bits == 0)
			{
				font.fill(3, 7, 0, 0, 0);
				continue;
			}
			int left = 0;
			int right = 4;
			while((bits & 16 >> left) == 0)
				left++;
			while((bits & 16 >> right) == 0)
				right--;
			byte pixels[] = new byte[(right - left + 1) * 7];
			for(int y = 0, i = 0; y < 7; y++)
				for(int x = left; x <= right; x++)
					pixels[i++] = (byte)(rows[y] >> 4 - x & 1);
			font.pixels(right - left + 1, 7, 0, 0, pixels);
		}
		return font.toArray();
	}

	private static byte[] box(int w, int h, int fill, int border)
	{
		byte pixels[] = new byte[w * h];
		for(int y = 0; y < h; y++)
			for(int x = 0; x < w; x++)
				pixels[y * w + x] = (byte)(x == 0 || y == 0 || x == w - 1 || y == h - 1 ? border : fill);
		return pixels;
	}

	private static void disc(byte pixels[], int w, int cx, int cy, int r, int colour)
	{
		for(int i = 0; i < pixels.length; i++)
			if((i % w - cx) * (i % w - cx) + (i / w - cy) * (i / w - cy) <= r * r)
				pixels[i] = (byte)colour;
	}

	// Sky, ground and a sun, 160x56, between the intro texts at 104 and 182.
	private static byte[] introPicture()
	{
		PackGenerator.SpriteData sprite = new PackGenerator.SpriteData(new int[][] {
			{ 0, 0xff3060a0, 0xff307030, 0xffffe060 }
		});
		byte pixels[] = box(160, 56, 1, 2);
		for(int i = 160 * 38; i < pixels.length; i++)
			pixels[i] = 2;
		disc(pixels, 160, 120, 20, 9, 3);
		sprite.pixels(160, 56, -80, -28, pixels);
		return sprite.toArray();
	}

	// Sprite 27: caption icons, 32x40 faces drawn from the box's top-left corner.
	private static byte[] icons()
	{
		int colours[] = { 0xff305080, 0xff803030, 0xff306030, 0xff705020, 0xff503070, 0xff206060 };
		int palette[] = new int[9];
		System.arraycopy(colours, 0, palette, 1, 6);
		palette[7] = 0xffffd0a0;
		palette[8] = 0xff000000;
		PackGenerator.SpriteData sprite = new PackGenerator.SpriteData(new int[][] { palette });
		for(int i = 1; i <= 6; i++)
		{
			byte pixels[] = new byte[32 * 40];
			Arrays.fill(pixels, (byte)i);
			disc(pixels, 32, 16, 18, 11, 7);
			disc(pixels, 32, 12, 16, 2, 8);
			disc(pixels, 32, 20, 16, 2, 8);
			sprite.pixels(32, 40, 0, 0, pixels);
		}
		return sprite.toArray();
	}

	// Sprite 28: frame 0 a plate hanging below the point, three stars on it; frame 1 a thin line
	// centred on the point.
	private static byte[] logo()
	{
		PackGenerator.SpriteData sprite = new PackGenerator.SpriteData(new int[][] { { 0, 0xffd06010, 0xffffc040 } });
		byte plate[] = box(120, 22, 1, 2);
		for(int x = 40; x <= 80; x += 20)
			disc(plate, 120, x, 11, 5, 2);
		sprite.pixels(120, 22, -60, 0, plate);
		sprite.fill(100, 3, -50, -1, 2);
		return sprite.toArray();
	}

	// Sprite 29, the HUD; frame numbers as GameCanvas.drawHud reads them.
	private static byte[] hud()
	{
		PackGenerator.SpriteData sprite = new PackGenerator.SpriteData(new int[][] {
			{ 0, 0xff283848, 0xff384828, 0xffc03030, 0xff30a0c0, 0xff606060, 0xffe0e0e0, 0xff202020, 0xffc0a030 }
		});
		sprite.fill(240, 58, -120, 0, 1);
		sprite.fill(5, 5, 35, 25, 3);
		sprite.fill(240, 58, -120, 0, 2);
		sprite.fill(5, 5, -17, 32, 4);
		sprite.fill(1, 1, 0, 0, 0);
		// Hint frames: a box above the point, its yellow dot placed by the frame number
		for(int i = 5; i < 16; i++)
			sprite.pixels(40, 24, -20, -28, hint(i * 3 - 10));
		byte dial[] = new byte[70 * 36];
		disc(dial, 70, 35, 35, 34, 6);
		disc(dial, 70, 35, 35, 32, 7);
		sprite.pixels(70, 36, -35, -35, dial);
		sprite.pixels(12, 56, -6, -53, box(12, 56, 7, 6));
		for(int i = 18; i < 28; i++)
			sprite.pixels(40, 24, -20, -28, hint(i % 2 == 0 ? 10 : 30));
		return sprite.toArray();
	}

	private static byte[] hint(int dot)
	{
		byte pixels[] = box(40, 24, 5, 6);
		disc(pixels, 40, dot, 12, 4, 8);
		return pixels;
	}

	/**
	 * Sine notes, each samples long, with the given amplitude; the ends of each note fade.
	 */
	private static int[] tone(int notes[], int samples, int amplitude)
	{
		int wave[] = new int[notes.length * samples];
		for(int i = 0; i < wave.length; i++)
		{
			int t = i % samples;
			int fade = Math.min(Math.min(t, samples - t), 200);
			wave[i] = (int)(Math.sin(2 * Math.PI * notes[i / samples] * i / 8000) * amplitude * fade / 200);
		}
		return wave;
	}

	/**
	 * A WAV header for 8-bit mono PCM at 8000 Hz, up to and including the data tag.
	 */
	private static PackGenerator.Bytes wavHeader(int riffSize)
	{
		PackGenerator.Bytes b = new PackGenerator.Bytes().bytes("RIFF".getBytes()).u32(riffSize);
		return b.bytes("WAVEfmt ".getBytes()).u32(16).u16(1).u16(1).u32(8000).u32(8000).u16(1).u16(8).bytes("data".getBytes());
	}

	private static byte[] wav(int wave[])
	{
		PackGenerator.Bytes b = wavHeader(36 + wave.length).u32(wave.length);
		for(int sample : wave)
			b.u8(128 + sample);
		return b.toArray();
	}

	// The IMA ADPCM index adjustments and step sizes (the public standard tables).
	private static final int INDEX_STEPS[] = { -1, -1, -1, -1, 2, 4, 6, 8 };
	private static final int STEPS[] = {
		7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55, 60, 66, 73, 80,
		88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408, 449, 494, 544,
		598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499, 2749,
		3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635,
		13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767
	};

	private static byte[] adpcmTable()
	{
		// The sizes stay 0: GameCanvas.decodeAdpcm writes them.
		PackGenerator.Bytes b = wavHeader(0);
		for(int i = 0; i < 16; i++)
			b.u16(INDEX_STEPS[i & 7]);
		for(int step : STEPS)
			b.u16(step);
		return b.toArray();
	}

	/**
	 * 16-bit samples as GameCanvas.decodeAdpcm reads them: a block count, then 256-byte blocks of
	 * first sample, step index, an unused byte and 504 codes, high nibble first. Each code is chosen
	 * against the decoder's own prediction, so decoding gives back the tone.
	 */
	private static byte[] adpcm(int wave[])
	{
		int blocks = wave.length / 505;
		PackGenerator.Bytes b = new PackGenerator.Bytes().u8(blocks);
		int index = 0;
		for(int block = 0; block < blocks; block++)
		{
			int pos = block * 505;
			int sample = wave[pos];
			b.u16(sample).u8(index).u8(0);
			int packed = 0;
			for(int i = 1; i <= 504; i++)
			{
				int step = STEPS[index];
				int diff = wave[pos + i] - sample;
				int code = diff < 0 ? 8 : 0;
				diff = Math.abs(diff);
				int delta = step >> 3;
				for(int bit = 4, part = step; bit > 0; bit >>= 1, part >>= 1)
				{
					if(diff >= part)
					{
						code |= bit;
						diff -= part;
						delta += part;
					}
				}
				sample += code >= 8 ? -delta : delta;
				index = Math.max(0, Math.min(88, index + INDEX_STEPS[code & 7]));
				if((i & 1) == 1)
					packed = code << 4;
				else
					b.u8(packed | code);
			}
		}
		return b.toArray();
	}
}
