/*
 * Plays MIDI songs registered by resource name: songId appends a name to a shared list and returns
 * its index, and play reads that resource into a Player after closing any earlier one. One lazily
 * created instance holds the list, and current holds the playing id, or -1 after stop or a failed
 * play.
 */
package game;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/** Plays the MIDI songs through javax.microedition.media; a phone that cannot play them stays silent. */
public final class MusicPlayer {
    private static MusicPlayer player;
    private static int current = -1;
    private final Vector songs = new Vector();
    private Player playing;

    public static MusicPlayer instance() {
        if (player == null) {
            player = new MusicPlayer();
        }
        return player;
    }

    public static int songId(String resource) {
        instance().songs.addElement(resource);
        // Ids follow registration order from 0, so the first song registered gets 0.
        return instance().songs.size() - 1;
    }

    public static int currentSong() {
        return current;
    }

    public synchronized void play(int id, boolean loop) {
        stop();
        try {
            byte[] data = ResourceLoader.instance().readBytes((String) songs.elementAt(id));
            playing = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
            playing.realize();
            playing.prefetch();
            // A loop count of -1 repeats without end, and 1 plays once.
            playing.setLoopCount(loop ? -1 : 1);
            playing.start();
            current = id;
        } catch (Exception e) {
            stop();
        }
    }

    public synchronized void stop() {
        current = -1;
        if (playing != null) {
            try {
                playing.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            playing = null;
        }
    }
}
