import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Vector;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * A stand-in sound device for machines without a sound card, for the tests and the start
 * command; it is not part of the game. MicroEmulator plays WAV through a javax.sound.sampled
 * Clip; this mixer (registered in META-INF/services) hands out Clips that take the whole
 * stream, run for its length in silence and report OPEN, START, STOP and CLOSE as a real line
 * does. AudioSystem asks the JDK's own devices first, so a real sound card still plays.
 * SilentMixerProvider.started counts the clips started, so a test can see a sound reach one.
 */
public class SilentMixerProvider extends MixerProvider
{

	public static volatile int started;
	static final Mixer.Info INFO = new Mixer.Info("Silent mixer", "stubs", "Clips that play silence", "1.0") { };
	static final Mixer MIXER = new SilentMixer();

	public Mixer.Info[] getMixerInfo()
	{
		return new Mixer.Info[] {INFO};
	}

	public Mixer getMixer(Mixer.Info info)
	{
		if(info == null || info == INFO)
			return MIXER;
		throw new IllegalArgumentException();
	}

	/** Base of the mixer and the clip: listeners and no controls. */
	abstract static class SilentLine implements Line
	{
		final List<LineListener> listeners = new Vector<LineListener>();
		boolean open;

		void send(LineEvent.Type type, long frame)
		{
			for(LineListener l : listeners.toArray(new LineListener[0]))
				l.update(new LineEvent(this, type, frame));
		}

		public boolean isOpen() { return open; }
		public Control[] getControls() { return new Control[0]; }
		public boolean isControlSupported(Control.Type type) { return false; }
		public Control getControl(Control.Type type) { throw new IllegalArgumentException("no controls"); }
		public void addLineListener(LineListener l) { listeners.add(l); }
		public void removeLineListener(LineListener l) { listeners.remove(l); }
	}

	static class SilentMixer extends SilentLine implements Mixer
	{
		final Line.Info clip = new Line.Info(Clip.class);

		public Mixer.Info getMixerInfo() { return INFO; }
		public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
		public void open() { open = true; }
		public void close() { open = false; }
		public Line.Info[] getSourceLineInfo() { return new Line.Info[] {clip}; }
		public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
		public Line.Info[] getSourceLineInfo(Line.Info info) { return isLineSupported(info) ? getSourceLineInfo() : getTargetLineInfo(); }
		public Line.Info[] getTargetLineInfo(Line.Info info) { return new Line.Info[0]; }
		public boolean isLineSupported(Line.Info info) { return clip.matches(info); }
		public int getMaxLines(Line.Info info) { return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0; }
		public Line[] getSourceLines() { return new Line[0]; }
		public Line[] getTargetLines() { return new Line[0]; }
		public void synchronize(Line[] lines, boolean maintainSync) { throw new IllegalArgumentException(); }
		public void unsynchronize(Line[] lines) { }
		public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }

		public Line getLine(Line.Info info)
		{
			if(!isLineSupported(info))
				throw new IllegalArgumentException("only clips: " + info);
			return new SilentClip();
		}
	}

	/** Holds the sound's frames; a run is a thread that sleeps for the frames left. */
	static class SilentClip extends SilentLine implements Clip
	{
		AudioFormat format = new AudioFormat(8000, 8, 1, false, false);
		int frames;
		long position;
		long startTime;
		volatile Thread run;

		public void open(AudioFormat format, byte[] data, int offset, int length)
		{
			this.format = format;
			frames = length / Math.max(1, format.getFrameSize());
			position = 0;
			open = true;
			send(LineEvent.Type.OPEN, 0);
		}

		public void open(AudioInputStream stream) throws IOException
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for(int n; (n = stream.read(buf)) > 0;)
				out.write(buf, 0, n);
			open(stream.getFormat(), out.toByteArray(), 0, out.size());
		}

		public void open() { open = true; }

		public synchronized void start()
		{
			if(run != null || !open)
				return;
			if(position >= frames)
				position = 0;
			started++;
			startTime = System.currentTimeMillis();
			long ms = (long)((frames - position) * 1000 / format.getFrameRate());
			final Thread me = run = new Thread(() -> {
				try
				{
					Thread.sleep(ms);
				}
				catch(InterruptedException e)
				{
					return;
				}
				end(Thread.currentThread());
			}, "silent clip");
			send(LineEvent.Type.START, position);
			me.start();
		}

		/** Ends the given run, if it is still the current one, with a STOP event. */
		void end(Thread which)
		{
			synchronized(this)
			{
				if(run != which || which == null)
					return;
				run = null;
				position = Math.min(frames, position + (long)((System.currentTimeMillis() - startTime) * format.getFrameRate() / 1000));
			}
			send(LineEvent.Type.STOP, position);
		}

		public void stop()
		{
			Thread r = run;
			if(r != null)
				r.interrupt();
			end(r);
		}

		public void close()
		{
			if(!open)
				return;
			stop();
			open = false;
			send(LineEvent.Type.CLOSE, position);
		}

		public void loop(int count) { start(); }
		public void drain() { while(run != null) Thread.yield(); }
		public void flush() { }
		public boolean isRunning() { return run != null; }
		public boolean isActive() { return run != null; }
		public AudioFormat getFormat() { return format; }
		public int getBufferSize() { return frames * format.getFrameSize(); }
		public int available() { return 0; }
		public int getFramePosition() { return (int)getLongFramePosition(); }
		public long getLongFramePosition() { return position; }
		public long getMicrosecondPosition() { return (long)(position * 1e6 / format.getFrameRate()); }
		public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
		public Line.Info getLineInfo() { return new DataLine.Info(Clip.class, format); }
		public int getFrameLength() { return frames; }
		public long getMicrosecondLength() { return (long)(frames * 1e6 / format.getFrameRate()); }
		public void setFramePosition(int frame) { position = frame; }
		public void setMicrosecondPosition(long us) { position = (long)(us * format.getFrameRate() / 1e6); }
		public void setLoopPoints(int start, int end) { }
	}
}
