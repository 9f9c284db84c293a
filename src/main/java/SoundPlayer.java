import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements Runnable, PlayerListener {

    public static boolean running = false;
    public static int requestedTrack = -1;
    public static int currentTrack;
    // MicroEmulator's WAV player always reports state 0 and tells only of the end of its media,
    // so a started player also counts as playing until that end.
    public static boolean started;

    public static boolean isPlaying() {
        if (GameCanvas.currentPlayer == null) {
            return false;
        }
        return GameCanvas.currentPlayer.getState() == Player.STARTED || started;
    }

    public final void playerUpdate(Player player, String event, Object data) {
        if (player == GameCanvas.currentPlayer && PlayerListener.END_OF_MEDIA.equals(event)) {
            started = false;
        }
    }

    // Each track has two entries in soundFlags: [format index, priority]; a lower value wins over a pending request.
    public static synchronized void requestTrack(int track) {
        // The check runs only while a request is pending, and an equal priority replaces it.
        if (requestedTrack >= 0 && GameCanvas.soundFlags[(track << 1) + 1] > GameCanvas.soundFlags[(requestedTrack << 1) + 1]) {
            return;
        }
        requestedTrack = track;
    }

    public static void release() {
        try {
            started = false;
            if (GameCanvas.currentPlayer != null) {
                GameCanvas.lastSoundTime = System.currentTimeMillis();
                GameCanvas.currentPlayer.deallocate();
                GameCanvas.currentPlayer.close();
                GameCanvas.currentPlayer = null;
            }
        } catch (Exception e) {
        }
    }

    public static void requestStop() {
        // Ends the loop only. It does not stop the player.
        running = false;
    }

    public final void run() {
        running = true;
        while (running) {
            try {
                if (requestedTrack != -1) {
                    // The request is taken and cleared under requestTrack's lock and before setup,
                    // so a request made meanwhile is played next, and a track that throws is not
                    // retried.
                    synchronized (SoundPlayer.class) {
                        currentTrack = requestedTrack;
                        requestedTrack = -1;
                    }
                    GameCanvas.stopSound();
                    // Rewinds the stream so a replayed track starts from its beginning.
                    GameCanvas.soundStreams[currentTrack].reset();
                    byte format = GameCanvas.soundFlags[(currentTrack << 1) + 0];
                    // A format index with bit 1 or bit 3 set, such as 2, 8 or 10, falls back to
                    // soundTypes[0].
                    if ((format & 10) != 0) {
                        format = 0;
                    }
                    GameCanvas.currentPlayer = Manager.createPlayer(GameCanvas.soundStreams[currentTrack], GameCanvas.soundTypes[format]);
                    GameCanvas.currentPlayer.realize();
                    GameCanvas.currentPlayer.prefetch();
                    VolumeControl vc = (VolumeControl) GameCanvas.currentPlayer.getControl("VolumeControl");
                    // MicroEmulator's WAV player has no VolumeControl.
                    if (vc != null) {
                        vc.setLevel(100);
                    }
                    GameCanvas.currentPlayer.addPlayerListener(this);
                    started = true;
                    GameCanvas.currentPlayer.start();
                    continue;
                }
                Thread.yield();
            } catch (Exception e) {
            }
        }
    }

    // Remembers the playing track if it has the highest priority, so it can be resumed later.
    public final void rememberCurrent() {
        if (isPlaying() && GameCanvas.soundFlags[(currentTrack << 1) + 1] == 0) {
            GameCanvas.pendingSound = currentTrack;
        }
    }

    public final void restoreRemembered() {
        if (GameCanvas.pendingSound != -1) {
            requestTrack(GameCanvas.pendingSound);
            // Cleared so the remembered track is requested only once.
            GameCanvas.pendingSound = -1;
        }
    }
}
