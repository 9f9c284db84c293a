import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The eleven levels: /l0a (per level backdrop tile index, map size and tile refs, backdrop map,
 * tile map, collision grid; then the two shared backdrop pairs 55/56 and 57/58), /l0b (per level
 * objects, scripts, table-3 texts and their offsets), the tile sprites /t0, /t1, /t2 (one per
 * level type) and the backdrop tiles /ts (palette 1 for level 2).
 */
final class LevelPacks
{
	/**
	 * GameCanvas.levelType, the level type byte: 0 scrolls over a fixed 11x11 backdrop and
	 * its scripts give pixels, 1 flips the view a screen (11 tiles) at a time, 2 shows stars.
	 */
	static final int TYPES[] = {
		0, 1, 0, 1, 0, 0, 2, 1, 0, 2, 0
	};

	/**
	 * Levels whose backdrop comes from the shared chunks: GameCanvas gives 1, 2 and 6 the pair
	 * 57/58 and the others 55/56. Both shared maps are 11x11, for type 0 levels (type 2 levels
	 * never draw theirs).
	 */
	static final boolean SHARED[] = {
		false, false, true, false, true, false, true, false, true, false, false
	};

	/**
	 * Map characters: '#' ground (its top row drawn with the grass frame), 'B' block, 'd' decor
	 * that does not collide, 'D' a door cell (solid, drawn by the door object), anything else
	 * empty. Tile values: 0 empty, 1 ground, 2 ground top, 3 block, 4 decor.
	 */
	static final String MAPS[][] = {
		{
			".................................",
			".................................",
			".................................",
			".................................",
			"..............BBB................",
			".................................",
			"..........................BBB....",
			"...d.............................",
			"...d.....................#.......",
			"#################################",
			"#################################"
		}, {
			"BBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBB",
			"B.....................B.........B",
			"B.....................B.........B",
			"B.....................B.........B",
			"B.....................B.........B",
			"B.....................B.........B",
			"B..........BBB........D.........B",
			"B.....................D.........B",
			"B.......d.........#...D.......d.B",
			"#################################",
			"#################################"
		}, {
			"......................",
			"......................",
			"......................",
			"......................",
			"......................",
			"........BBB...........",
			"......................",
			"......................",
			"...d..............d...",
			"######################",
			"######################"
		}, {
			"BBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBB",
			"B...............................B",
			"B...............................B",
			"B...............................B",
			"B...............................B",
			"B...............................B",
			"B.............BBB...............B",
			"B...............................B",
			"B..d.......#.............d......B",
			"#################################",
			"#################################"
		}, {
			"......................",
			"......................",
			"......................",
			"......................",
			"......................",
			"..........BBB.........",
			"......................",
			"......................",
			"..d................d..",
			"######################",
			"######################"
		}, {
			".....................B...........",
			".....................B...........",
			".....................B...........",
			".....................B...........",
			".....................B...........",
			".....................B...........",
			"........BBB..........D...........",
			".....................D...........",
			"..d.........#........D........d..",
			"#################################",
			"#################################"
		}, {
			".................................",
			".................................",
			".................................",
			".................................",
			".................................",
			".................................",
			"...........BBB...................",
			".................................",
			"....................#............",
			"#################################",
			"#################################"
		}, {
			"BBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBB",
			"B..........................B...............B",
			"B..........................B...............B",
			"B..........................B...............B",
			"B..........................B...............B",
			"B..........................B...............B",
			"B..........BBB.............D...............B",
			"B..........................D...............B",
			"B..d.................#.....D..........d....B",
			"############################################",
			"############################################"
		}, {
			".................................",
			".................................",
			".................................",
			".................................",
			".................................",
			".................................",
			".............BBB.................",
			".................................",
			"...d.....................#.......",
			"#################################",
			"#################################"
		}, {
			".................................",
			".................................",
			".................................",
			".................................",
			".................................",
			".................................",
			"..........BBB....................",
			".................................",
			".......#.........................",
			"################..###############",
			"################..###############"
		}, {
			".....................B...........",
			".....................B...........",
			".....................B...........",
			".....................B...........",
			".....................B...........",
			".....................B...........",
			"........BBB..........D...........",
			".....................D...........",
			"..d.........#........D........d..",
			"#################################",
			"#################################"
		}
	};

	/**
	 * Table-3 texts per level: 0 and 1 the opening captions, 2 and 3 the captions, messages
	 * and signs each level uses (event 205 always shows text 2). Lines of at most 20 characters
	 * fit beside a caption icon.
	 */
	static final String TEXTS[][] = {
		{"THE FOREST EDGE", "WALK ON TO THE EAST", "LEFT AND RIGHT WALK.\nTAP TWICE TO RUN.", "UP JUMPS. 5 ATTACKS.",
			"A CHECKPOINT: YOU GO\nON FROM HERE."},
		{"THE OLD WALL", "A DOOR BARS THE WAY", "THE DOOR OPENS"},
		{"THE NIGHT PATH", "KEEP YOUR BALANCE", "LEFT AND RIGHT KEEP\nTHE NEEDLE UP"},
		{"TWO FRIENDS", "STAY TOGETHER", "YOUR FRIEND\nWAITS HERE", "YOUR FRIEND\nCOMES ALONG"},
		{"THE RACE", "BEAT THE CLOCK", "RUN TO THE POST\nIN TIME!"},
		{"THE DEN", "DEFEAT THE GUARDS", "THE MASTER WAKES"},
		{"THE SKY ROAD", "THE STARS ARE FALLING", "THE STARS STOP", "THE STARS FALL AGAIN"},
		{"THE DEEP HALL", "MIND THE GRABBERS", "TAP 5 TO BREAK FREE", "THE GROUND SHAKES"},
		{"THE GATE", "BREAK THE SEAL", "THE SEAL IS GONE"},
		{"THE HIGH ROAD", "THEY KEEP COMING", "JUMP THE GAP"},
		{"THE LAST DEN", "THE FINAL FIGHT", "THE KING WAKES"}
	};

	static void write(File out) throws IOException
	{
		List<byte[]> mapChunks = new ArrayList<byte[]>();
		List<byte[]> objectChunks = new ArrayList<byte[]>();
		for(int i = 0; i < 11; i++)
		{
			// Three more rows of the bottom row below: a script's view (above its 124 px bottom
			// bar) can then sink far enough to show the ground, and the play view keeps the hero
			// 181 px down.
			String rows[] = new String[14];
			for(int y = 0; y < 14; y++)
				rows[y] = MAPS[i][Math.min(y, 10)];
			int w = rows[0].length();
			int h = rows.length;
			byte tiles[] = new byte[w * h];
			byte grid[] = new byte[w * h];
			for(int y = 0; y < h; y++)
				for(int x = 0; x < w; x++)
				{
					char c = rows[y].charAt(x);
					int v = c == '#' ? (y > 0 && rows[y - 1].charAt(x) != '#' ? 2 : 1) : c == 'B' ? 3 : c == 'd' ? 4 : 0;
					tiles[x + y * w] = (byte)v;
					// Collision value 1 (solid) sits in bits 1 to 3.
					grid[x + y * w] = (byte)(c == '#' || c == 'B' || c == 'D' ? 2 : 0);
				}
			// Tile value 0 is empty (ref -1); 1 to 4 are frames 0 to 3 of /t<type>.
			mapChunks.add(SHARED[i] ? null : backIndex());
			mapChunks.add(new PackGenerator.Bytes().u8(w).u8(h).u8(5).u16(-1).u16(0).u16(1).u16(2).u16(3).toArray());
			mapChunks.add(SHARED[i] ? null : backdrop(TYPES[i] == 1 ? 22 : 11, i));
			mapChunks.add(tiles);
			mapChunks.add(grid);
			objectChunks.add(objects(i));
			objectChunks.add(scripts(i, w));
			PackGenerator.Bytes text = new PackGenerator.Bytes();
			PackGenerator.Bytes ends = new PackGenerator.Bytes().u16(TEXTS[i].length);
			for(String s : TEXTS[i])
			{
				text.bytes(s.getBytes("ISO-8859-1")).u8(0);
				ends.u16(text.size());
			}
			objectChunks.add(text.toArray());
			objectChunks.add(ends.toArray());
		}
		mapChunks.add(backIndex());
		mapChunks.add(backdrop(11, 0));
		mapChunks.add(backIndex());
		mapChunks.add(backdrop(11, 1));
		PackGenerator.write(out, "l0a", PackGenerator.pack(mapChunks));
		PackGenerator.write(out, "l0b", PackGenerator.pack(objectChunks));
		// Ground, ground top, block, decor per type: forest, stone, metal.
		tiles(out, "t0", 0xff7a4a22, 0xff3ca03c, 0xff8c8c78, 0xff2e6e2e);
		tiles(out, "t1", 0xff6a6e78, 0xff5e8a4a, 0xff8a8070, 0xff4a5a7a);
		tiles(out, "t2", 0xff9aa2b4, 0xffd0d4e0, 0xff6a5a9a, 0xff5a8aa0);
		// Backdrop frames 0 to 4: sky, horizon, cloud, hill, far hill; palette 1 is dusk.
		PackGenerator.SpriteData ts = new PackGenerator.SpriteData(new int[][] {
			{0xff78b4f0, 0xffa8d0f0, 0xfff0f8ff, 0xff5c9c6c, 0xff3c7050},
			{0xff40305c, 0xff805070, 0xff8a6a9a, 0xff3a2a4a, 0xff241a30}
		});
		for(int i = 0; i < 5; i++)
			ts.fill(22, 22, 0, 0, i);
		writeSprite(out, "ts", ts);
	}

	/**
	 * Per level: the type byte, the count and the gameplay sprite ids.
	 */
	static byte[] spriteTable()
	{
		byte ids[] = ObjectPacks.spriteIds();
		PackGenerator.Bytes b = new PackGenerator.Bytes();
		for(int i = 0; i < 11; i++)
			b.u8(TYPES[i]).u8(ids.length).bytes(ids);
		return b.toArray();
	}

	static byte[] animTable()
	{
		return ObjectPacks.animTable();
	}

	static byte[] objectDefinitions()
	{
		return ObjectPacks.objectDefinitions();
	}

	static byte[] resourceIndex()
	{
		return ObjectPacks.resourceIndex();
	}

	/**
	 * Backdrop tile values 0 to 4 are /ts frames 0 to 4 (bytes 0 and 1 are not read).
	 */
	private static byte[] backIndex()
	{
		return new PackGenerator.Bytes().u16(0).u8(5).u16(0).u16(1).u16(2).u16(3).u16(4).toArray();
	}

	/**
	 * A size x size backdrop of sky, clouds and hills; the 22-wide one (type 1) wraps, and only
	 * its first 14 rows show on a 14-row map.
	 */
	private static byte[] backdrop(int size, int seed)
	{
		byte map[] = new byte[size * size];
		for(int y = 0; y < size; y++)
			for(int x = 0; x < size; x++)
			{
				// Sky, a row of clouds, the horizon, and hills with a bump every fourth column.
				int v = y >= 9 ? 4 : y >= 7 || y == 6 && (x + seed) % 4 == 0 ? 3 : y == 6 ? 1 : 0;
				if(y == 2 && (x + seed) % 5 < 2)
					v = 2;
				map[x + y * size] = (byte)v;
			}
		return map;
	}

	/**
	 * One tile sprite, frames 0 to 3: ground, ground with a grassy top, a block with a dark
	 * border, and a decor post (transparent around it).
	 */
	private static void tiles(File out, String name, int ground, int top, int block, int decor) throws IOException
	{
		PackGenerator.SpriteData s = new PackGenerator.SpriteData(new int[][] {
			{0, ground, top, block, decor, 0xff202020}
		});
		byte f[] = new byte[22 * 22];
		for(int k = 0; k < 4; k++)
		{
			for(int i = 0; i < f.length; i++)
			{
				int x = i % 22;
				int y = i / 22;
				int edge = x == 0 || y == 0 || x == 21 || y == 21 ? 1 : 0;
				f[i] = (byte)(k == 0 ? 1 : k == 1 ? (y < 6 ? 2 : 1) : k == 2 ? (edge != 0 ? 5 : 3) : (x > 7 && x < 14 ? 4 : 0));
			}
			s.pixels(22, 22, 0, 0, f);
		}
		writeSprite(out, name, s);
	}

	private static void writeSprite(File out, String name, PackGenerator.SpriteData s) throws IOException
	{
		List<byte[]> chunks = new ArrayList<byte[]>();
		chunks.add(s.toArray());
		PackGenerator.write(out, name, PackGenerator.pack(chunks));
	}

	/**
	 * Object records (the roles and params GameObject reads): a count of shorts, then type, x and y in pixels
	 * and the params (0 the object id, 1 the role flags: 1 target, 2 counted for the boss).
	 */
	private static byte[] objects(int level)
	{
		PackGenerator.Bytes b = new PackGenerator.Bytes();
		// The hero (the alt hero and the companion on level 3) starts at column 2.
		rec(b, level == 3 ? 4 : 2, 55, 198, 0);
		if(level == 3)
			rec(b, 3, 0, 0);
		switch(level)
		{
		case 0:
			// Signs (captions and a HUD prompt), a crate, both pickups, a walker.
			decor(b, 7, 19, 30);
			box(b, 10, 4, 3, 2, 0);
			box(b, 10, 9, 2, 3, -1);
			rec(b, 12, 12 * 22, 8 * 22, 0, 0, 1, 1);
			at(b, 1, 14, 0, 0, 0);
			at(b, 1, 16, 0, 0, 1);
			at(b, 37, 18, 0, 0, 0);
			box(b, 10, 17, 3, 4, 1);
			box(b, 10, 20, 2, -1, 1);
			at(b, 5, 23);
			box(b, 9, 31, 2, 255, 1);
			break;

		case 1:
			// Walkers, the trigger of script 2, which opens the door, and a spawner.
			decor(b, 5, 15, 27);
			at(b, 5, 9);
			at(b, 1, 12, 0, 0, 0);
			at(b, 5, 14);
			at(b, 37, 16, 0, 0, 0);
			box(b, 9, 19, 2, 251, 2);
			door(b, 22, 100);
			at(b, 5, 26);
			// Level 1 has no allowLoop: this spawner stops once it has made the spawn limit.
			at(b, 8, 29, 0, 0, 5, 48);
			box(b, 9, 30, 2, 255, 2);
			break;

		case 2:
			// Short: the dial (205) and its sign; the exit goes straight to loading.
			decor(b, 6, 15, 19);
			at(b, 37, 5, 0, 0, 0);
			box(b, 10, 6, 2, 2, 2);
			box(b, 9, 9, 1, 205, 0);
			at(b, 1, 12, 0, 0, 0);
			at(b, 5, 14);
			box(b, 9, 20, 2, 255, 3);
			break;

		case 3:
			// The alt hero and the companion: 200 with 1 makes the friend wait, 201 brings it.
			decor(b, 6, 20, 28);
			at(b, 37, 8, 0, 0, 0);
			box(b, 10, 12, 3, 2, 5);
			box(b, 9, 13, 1, 200, 1);
			at(b, 5, 17);
			at(b, 5, 19);
			box(b, 10, 21, 3, 3, 5);
			box(b, 9, 22, 1, 201, 0);
			at(b, 1, 24, 0, 0, 0);
			box(b, 9, 30, 2, 255, 4);
			break;

		case 4:
			// Short: a message (203), the countdown (200 with 4) and the post that stops it (201).
			decor(b, 8, 15, 21);
			at(b, 37, 4, 0, 0, 0);
			box(b, 9, 6, 1, 203, 2);
			box(b, 9, 7, 1, 200, 4);
			at(b, 5, 12);
			box(b, 9, 17, 1, 201, 0);
			box(b, 9, 20, 2, 255, 5);
			break;

		case 5:
		case 10:
			// Counted guards after the boss-script trigger, the boss behind a door that the boss
			// script opens; the boss's defeat is the exit.
			decor(b, 6, 16, 25);
			at(b, 37, 3, 0, 0, 0);
			box(b, 9, 5, 1, 204, 2);
			at(b, 5, 9, 0, 2);
			at(b, 1, 11, 0, 0, 0);
			at(b, 5, 14, 0, 2);
			at(b, 6, 17, 0, 2, 6);
			at(b, 1, 19, 0, 0, 1);
			door(b, 21, 101);
			at(b, 7, 27, 7, 0, 255, level == 5 ? 6 : 255, level == 5 ? 6 : 8);
			break;

		case 6:
			// The stars stop (230 with 0) and fall again; a spawner.
			decor(b, 6, 17, 27);
			at(b, 37, 8, 0, 0, 0);
			box(b, 10, 10, 3, 2, -1);
			box(b, 9, 11, 1, 230, 0);
			at(b, 1, 15, 0, 0, 0);
			box(b, 10, 17, 3, 3, -1);
			box(b, 9, 18, 1, 230, 1);
			at(b, 5, 22);
			at(b, 8, 25, 0, 0, 5, 48);
			box(b, 9, 31, 2, 255, 7);
			break;

		case 7:
			// Grabbers (the tap gauge), a shake (253), a message, and a trigger signalling the door.
			decor(b, 7, 17, 33);
			box(b, 10, 5, 2, 2, 4);
			at(b, 6, 9, 0, 0, 6);
			at(b, 37, 15, 0, 0, 0);
			box(b, 9, 16, 1, 253, 12);
			box(b, 9, 18, 1, 203, 3);
			at(b, 6, 23, 0, 0, 8);
			box(b, 9, 25, 1, 102, 1);
			door(b, 27, 102);
			at(b, 1, 30, 0, 0, 0);
			at(b, 5, 33);
			box(b, 9, 41, 2, 255, 8);
			break;

		case 8:
			// Crates, and the trigger of script 2, which removes the seal (the target, id 20).
			decor(b, 6, 18, 29);
			rec(b, 12, 8 * 22, 8 * 22, 0, 0, 1, 1);
			rec(b, 12, 9 * 22, 7 * 22, 0, 0, 1, 2);
			at(b, 37, 12, 0, 0, 0);
			at(b, 5, 16);
			box(b, 9, 19, 1, 251, 2);
			at(b, 20, 23, 20, 1);
			at(b, 5, 27);
			box(b, 9, 31, 2, 255, 9);
			break;

		case 9:
			// A message, the pit (249 with 1: the failure message) and a spawner.
			decor(b, 5, 21, 28);
			at(b, 37, 9, 0, 0, 0);
			box(b, 9, 13, 1, 203, 2);
			// The pit: its floor is the map's bottom edge, below the ground's top row.
			rec(b, 9, 16 * 22, 203, 0, 0, 44, 110, 249, 1);
			at(b, 5, 20);
			at(b, 1, 23, 0, 0, 0);
			at(b, 8, 26, 0, 0, 5, 60);
			box(b, 9, 31, 2, 255, 10);
			break;
		}
		return b.toArray();
	}

	private static void rec(PackGenerator.Bytes b, int... values)
	{
		b.u8(values.length);
		for(int v : values)
			b.u16(v);
	}

	/**
	 * An object whose feet stand on the ground (row 9) in the middle of the column.
	 */
	private static void at(PackGenerator.Bytes b, int type, int col, int... params)
	{
		int values[] = new int[3 + params.length];
		values[0] = type;
		values[1] = col * 22 + 11;
		values[2] = 198;
		System.arraycopy(params, 0, values, 3, params.length);
		rec(b, values);
	}

	/**
	 * A trigger (9) or hint sign (10) over the columns, from the top of the map down to the
	 * ground, with its two values (event key and value, or text and icon).
	 */
	private static void box(PackGenerator.Bytes b, int type, int col, int cols, int first, int second)
	{
		rec(b, type, col * 22, 0, 0, 0, cols * 22, 198, first, second);
	}

	/**
	 * The title decor trees.
	 */
	private static void decor(PackGenerator.Bytes b, int... cols)
	{
		for(int col : cols)
			at(b, 21, col);
	}

	/**
	 * A door filling rows 6 to 8 of the column, opened by its signal id.
	 */
	private static void door(PackGenerator.Bytes b, int col, int id)
	{
		rec(b, 11, col * 22, 6 * 22, id, 0, 1, 3);
	}

	/**
	 * Script data: a byte not read, then per script a length, a skip point (offset into the
	 * commands, -1 to end on skip) and the command bytes. Positions are in units (16 a tile).
	 */
	private static byte[] scripts(int level, int width)
	{
		List<byte[]> list = new ArrayList<byte[]>();
		// Script 0, the title: pan from the first screen to the last and back, looping.
		int far = (width - 11) * 16;
		int frames = Math.min(255, (width - 11) * 6);
		Script s = new Script(level);
		s.focus(0, 16, 0).wait(12).focus(far, 16, frames).wait(frames).wait(12).focus(0, 16, frames).wait(frames);
		list.add(s.toArray());
		// Scripts 1 and 2 look from 48 units down (the lowest view), so that the ground shows
		// above the bottom bar.
		// Script 1 opens the level: a caption, the hero's double walks in and swings, a look
		// along the level with the second caption, and back.
		s = new Script(level);
		s.event(1, level % 6).event(3, 0).event(2, 30).focus(0, 48, 0);
		s.spawn(0, level == 3 ? 4 : 2, 24, 144).u8(26).u8(0).u8(6).u8(31).u8(0).u16(1).u16(0).wait(16);
		s.u8(31).u8(0).u16(0).u16(0).u8(25).u8(0).u8(9).u8(5).move(0, 40, 144).wait(12);
		s.event(1, 255).event(3, 1).event(2, 30).focus(far, 48, 30).wait(40);
		s.skip().focus(0, 48, 8).wait(8);
		list.add(s.toArray());
		// Script 2: on levels 1, 5 and 10 the view goes to the door and it opens (5 and 10: the
		// boss script, once the counted guards fall); on level 8 the seal (the target) goes.
		// Doors, the boss and the seal show in a script only while bound to a slot (34).
		if(level == 1 || level == 5 || level == 8 || level == 10)
		{
			int id = level == 1 ? 100 : level == 8 ? 20 : 101;
			s = new Script(level);
			s.u8(34).u8(1).u8(id);
			if(level != 1 && level != 8)
				s.u8(34).u8(2).u8(7);
			s.event(1, level == 1 || level == 8 ? 255 : 3).event(3, 2).event(2, 40);
			s.focus(level == 1 ? 224 : level == 8 ? 288 : 320, 48, 8).wait(10).skip();
			if(level == 8)
				s.event(232, 0).u8(22).u8(1);
			else
				s.event(id, 1);
			s.event(253, 10).wait(20);
			list.add(s.toArray());
		}
		PackGenerator.Bytes b = new PackGenerator.Bytes().u8(list.size());
		for(byte script[] : list)
			b.bytes(script);
		return b.toArray();
	}

	/**
	 * A script's commands, with positions given in units and written in pixels on type 0 levels.
	 */
	private static final class Script
	{
		private final PackGenerator.Bytes b = new PackGenerator.Bytes();
		private final int type;
		private int skip = -1;

		Script(int level)
		{
			type = TYPES[level];
		}

		Script u8(int v)
		{
			b.u8(v);
			return this;
		}

		Script u16(int v)
		{
			b.u16(v);
			return this;
		}

		private Script xy(int x, int y)
		{
			if(type == 0)
			{
				x = x * 22 / 16;
				y = y * 22 / 16;
			}
			b.u16(x).u16(y);
			return this;
		}

		/**
		 * Command 11: the view's top-left moves to x, y over the frames.
		 */
		Script focus(int x, int y, int frames)
		{
			u8(11).xy(x, y);
			return u8(frames);
		}

		/**
		 * Command 21: spawns an actor of the type in the slot.
		 */
		Script spawn(int slot, int type, int x, int y)
		{
			u8(21).u8(slot).u8(0).u8(type).xy(x, y);
			return u8(0);
		}

		/**
		 * Command 30: moves the slot's actor.
		 */
		Script move(int slot, int x, int y)
		{
			return u8(30).u8(slot).xy(x, y);
		}

		Script wait(int frames)
		{
			return u8(42).u8(frames);
		}

		Script event(int key, int value)
		{
			return u8(43).u8(key).u8(value);
		}

		/**
		 * Skipping jumps here.
		 */
		Script skip()
		{
			skip = b.size();
			return this;
		}

		byte[] toArray()
		{
			byte commands[] = b.toArray();
			return new PackGenerator.Bytes().u16(commands.length).u16(skip).bytes(commands).toArray();
		}
	}
}
