import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds every resource pack the game reads, into the folder given as the first argument (the
 * build passes target/classes, so the packs sit at the jar's root). Art is plain placeholders.
 *
 * A pack is a 2-byte count N, then N 4-byte start offsets from the file's start (the last one
 * marks the end), then the chunks back to back; an empty chunk reads as null in the game.
 */
public final class PackGenerator
{

	public static void main(String args[]) throws IOException
	{
		File out = new File(args[0]);
		out.mkdirs();
		StartPacks.write(out);
		ObjectPacks.write(out);
		LevelPacks.write(out);
		AdImages.write(out);
	}

	public static byte[] pack(List<byte[]> chunks)
	{
		int count = chunks.size() + 1;
		Bytes b = new Bytes();
		b.u16(count);
		int pos = 2 + count * 4;
		for(byte chunk[] : chunks)
		{
			b.u32(pos);
			pos += chunk == null ? 0 : chunk.length;
		}
		b.u32(pos);
		for(byte chunk[] : chunks)
			if(chunk != null)
				b.bytes(chunk);
		return b.toArray();
	}

	public static void write(File dir, String name, byte data[]) throws IOException
	{
		FileOutputStream stream = new FileOutputStream(new File(dir, name));
		stream.write(data);
		stream.close();
	}

	/**
	 * Little-endian writer, the byte order GameCanvas reads.
	 */
	public static final class Bytes
	{
		private final ByteArrayOutputStream out = new ByteArrayOutputStream();

		public Bytes u8(int v)
		{
			out.write(v);
			return this;
		}

		public Bytes u16(int v)
		{
			out.write(v);
			out.write(v >> 8);
			return this;
		}

		public Bytes u32(int v)
		{
			u16(v);
			return u16(v >> 16);
		}

		public Bytes bytes(byte data[])
		{
			out.write(data, 0, data.length);
			return this;
		}

		public int size()
		{
			return out.size();
		}

		public byte[] toArray()
		{
			return out.toByteArray();
		}
	}

	/**
	 * The sprite format Sprite.load reads: palette count P and colours per palette C (bytes), P*C
	 * ARGB ints (alpha 0 is transparent), a 2-byte frame count, then each frame: width, height,
	 * offset x, offset y (2 bytes each, the offsets signed: where the frame's top-left corner
	 * lies from the point it is drawn at), a type byte, and for type 0 one colour index filling
	 * the frame, for type 1 width*height colour indices row by row.
	 */
	public static final class SpriteData
	{
		private final int palettes[][];
		private final List<byte[]> frames = new ArrayList<byte[]>();

		public SpriteData(int palettes[][])
		{
			this.palettes = palettes;
		}

		/**
		 * Adds a flat frame and returns its number.
		 */
		public int fill(int w, int h, int ox, int oy, int colour)
		{
			frames.add(new Bytes().u16(w).u16(h).u16(ox).u16(oy).u8(0).u8(colour).toArray());
			return frames.size() - 1;
		}

		public int pixels(int w, int h, int ox, int oy, byte indices[])
		{
			frames.add(new Bytes().u16(w).u16(h).u16(ox).u16(oy).u8(1).bytes(indices).toArray());
			return frames.size() - 1;
		}

		public int frameCount()
		{
			return frames.size();
		}

		public byte[] toArray()
		{
			Bytes b = new Bytes().u8(palettes.length).u8(palettes[0].length);
			for(int palette[] : palettes)
				for(int colour : palette)
					b.u32(colour);
			return b.bytes(framesOnly(0, frames.size())).toArray();
		}

		/**
		 * A frame chunk for Sprite.loadFrames: the count and frames from first, without palettes.
		 */
		public byte[] framesOnly(int first, int end)
		{
			Bytes b = new Bytes().u16(end - first);
			for(int i = first; i < end; i++)
				b.bytes(frames.get(i));
			return b.toArray();
		}
	}
}
