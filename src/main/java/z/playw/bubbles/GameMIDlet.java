/*
 * Starts the game. On the first startApp it reads the text and net message lines, builds two fonts
 * and reads the Network property. It then restores the saved player name and user id, creates the
 * game screen, loads its resources, and runs the game loop on a new thread, ending the MIDlet when
 * the loop returns. State is one record holding the name and then the id, shared with NetworkTask.
 * The palette helpers find the PLTE chunk in PNG bytes, look up a colour's index, and write a
 * recoloured copy with a fresh chunk CRC.
 */
package z.playw.bubbles;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import game.GameScreen;
import game.NetworkTask;
import game.Prompt;
import game.ResourceLoader;

/** The MIDlet: loads texts, fonts and saved state, then runs the game screen on its own thread. */
public final class GameMIDlet extends MIDlet {
    public static GameMIDlet instance;
    public static GameScreen gameScreen;
    public static String[] texts;
    public static String[] netTexts;
    public static Prompt font;
    public static Prompt menuFont;
    public static Random random = new Random();
    public static StringBuffer playerName = new StringBuffer();
    /** Row 0: the r,g,b triples of blueBubble.png's palette; row i: the triples that replace them for colour i. */
    public static short[][] paletteTable = {
            {40, 100, 230, 12, 40, 140, 120, 175, 255, 230, 245, 255},
            {220, 40, 40, 120, 12, 12, 255, 135, 120, 255, 235, 230},
            {40, 180, 50, 12, 90, 24, 145, 235, 130, 235, 255, 228},
            {235, 200, 20, 150, 110, 0, 255, 240, 120, 255, 255, 225},
            {160, 60, 210, 80, 20, 120, 215, 150, 250, 248, 235, 255},
    };
    public String network;
    private static final String STORE = "bubbles";

    protected void startApp() {
        // A later startApp call keeps the game that is already running.
        if (gameScreen != null) {
            return;
        }
        // Must be set before anything reaches getUrl, which reads app properties through instance.
        instance = this;
        texts = readLines("texts.txt");
        netTexts = readLines("net.txt");
        font = new Prompt(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE), 0xffffff);
        menuFont = new Prompt(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM), 0xffffff);
        network = getAppProperty("Network");
        loadState();
        gameScreen = new GameScreen(this);
        GameScreen.loadResources();
        gameScreen.enterScreen();
        Display.getDisplay(this).setCurrent(gameScreen);
        // The loop runs off the event thread; when runLoop returns, the MIDlet reports itself
        // destroyed.
        new Thread() {
            public void run() {
                gameScreen.runLoop();
                notifyDestroyed();
            }
        }.start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        GameScreen.running = false;
    }

    private static String[] readLines(String name) {
        byte[] data = ResourceLoader.instance().readBytes(name);
        String text;
        try {
            text = new String(data, "UTF-8");
        } catch (Exception e) {
            // If UTF-8 decoding throws, falls back to the platform's default encoding.
            text = new String(data);
        }
        Vector lines = new Vector();
        int start = 0;
        int end;
        // Splits on '\n' and trims each line, which also removes a preceding '\r'. The piece after
        // the last newline is always added, so a trailing newline adds one empty entry.
        while ((end = text.indexOf('\n', start)) >= 0) {
            lines.addElement(text.substring(start, end).trim());
            start = end + 1;
        }
        lines.addElement(text.substring(start).trim());
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    public static String formatText(String text, String token, String value) {
        StringBuffer result = new StringBuffer();
        int start = 0;
        int found;
        // Replaces every occurrence from left to right without rescanning the inserted values;
        // formatText("a~b~", "~", "1") gives "a1b1".
        while ((found = text.indexOf(token, start)) >= 0) {
            result.append(text.substring(start, found)).append(value);
            start = found + token.length();
        }
        return result.append(text.substring(start)).toString();
    }

    private static int findChunk(byte[] png, String type) {
        // Chunks begin after the 8-byte PNG signature. Each chunk is a 4-byte length, a 4-byte
        // type, its data and a 4-byte CRC, hence the step of 12 + length.
        int offset = 8;
        while (offset + 8 <= png.length) {
            if (new String(png, offset + 4, 4).equals(type)) {
                return offset;
            }
            offset += 12 + readInt(png, offset);
        }
        return -1;
    }

    private static int readInt(byte[] data, int offset) {
        // Big-endian 32-bit read, as PNG stores chunk lengths.
        return (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8
                | data[offset + 3] & 0xff;
    }

    public static short findColor(byte[] png, short[] rgb) {
        int chunk = findChunk(png, "PLTE");
        if (chunk >= 0) {
            // Palette entries are r,g,b triples, so the entry count is length / 3. Returns the
            // first matching index, or -1.
            for (int i = 0; i < readInt(png, chunk) / 3; i++) {
                int p = chunk + 8 + i * 3;
                if ((png[p] & 0xff) == rgb[0] && (png[p + 1] & 0xff) == rgb[1] && (png[p + 2] & 0xff) == rgb[2]) {
                    return (short) i;
                }
            }
        }
        return -1;
    }

    public static byte[] recolor(byte[] png, short[][] changes) {
        int chunk = findChunk(png, "PLTE");
        if (chunk < 0) {
            return null;
        }
        // Edits a copy, so the caller's bytes stay unchanged.
        byte[] copy = new byte[png.length];
        System.arraycopy(png, 0, copy, 0, png.length);
        int length = readInt(png, chunk);
        for (int k = 0; k < changes.length; k++) {
            // Each change row is a palette index followed by r, g, b; a negative index, such as
            // findColor's -1, leaves the palette as it is.
            if (changes[k][0] >= 0) {
                for (int j = 0; j < 3; j++) {
                    copy[chunk + 8 + changes[k][0] * 3 + j] = (byte) changes[k][j + 1];
                }
            }
        }
        // CRC-32 over the chunk type and data, stored big-endian right after the data as PNG
        // requires, so the edited image still decodes.
        int crc = -1;
        for (int i = chunk + 4; i < chunk + 8 + length; i++) {
            crc ^= copy[i] & 0xff;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? crc >>> 1 ^ 0xedb88320 : crc >>> 1;
            }
        }
        crc = ~crc;
        for (int j = 0; j < 4; j++) {
            copy[chunk + 8 + length + j] = (byte) (crc >>> (24 - 8 * j));
        }
        return copy;
    }

    private static void loadState() {
        try {
            // Creates the store if it is absent; only record 1 is ever read or written.
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            if (store.getNumRecords() > 0) {
                // Layout is a UTF name followed by a long userId, matching saveState.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                playerName.append(in.readUTF());
                NetworkTask.userId = in.readLong();
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // On failure the name stays empty and the id stays 0.
            e.printStackTrace();
        }
    }

    public static void saveState() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(playerName.toString());
            out.writeLong(NetworkTask.userId);
            byte[] record = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            // Overwrites record 1 when it exists, so this code never adds a second record.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, record, 0, record.length);
            } else {
                store.addRecord(record, 0, record.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
