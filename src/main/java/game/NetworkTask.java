/*
 * Sends one binary POST to the high-score URL, keeps the reply stream open for the caller, and
 * holds the player's id, name and score code as static state for the rest of the game. run is
 * meant for a worker thread. It calls prepare to fill userId and userCode, then writes a header of
 * type, userId and the length-prefixed userCode, followed by the caller's output bytes. It then
 * reads the first reply byte into resultCode. If anything fails, resultCode is -1 and input and
 * connection are null; otherwise the caller reads the remaining fields from input, for example
 * with readString.
 */
package game;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import z.playw.bubbles.GameMIDlet;

/** One exchange with the high-score service, on its own thread; the answer's first byte is resultCode. */
public final class NetworkTask implements Runnable {
    public static final byte gameId = 7;
    public static final byte gameVersion = 1;
    public static long userId;
    public static String userCode = "";
    public static String scoreCode;
    /**
     * Evaluated once, when the class loads; getUrl returns null while no MIDlet instance exists,
     * so this is false in that case.
     */
    public static boolean hasHighscores = getUrl(0) != null;
    public static boolean hasSubmit;

    public final ByteArrayOutputStream output;
    public InputStream input;
    public HttpConnection connection;
    /**
     * Stays -1 after any failure, including a non-200 status or an empty body, because read
     * returns -1 at end of stream.
     */
    public int resultCode = -1;
    private final int type;

    public NetworkTask(int type, ByteArrayOutputStream output) {
        this.type = type;
        this.output = output;
    }

    public void run() {
        try {
            prepare();
            connection = (HttpConnection) Connector.open(getUrl(0));
            connection.setRequestMethod(HttpConnection.POST);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            DataOutputStream out = connection.openDataOutputStream();
            out.writeByte(type);
            out.writeLong(userId);
            out.writeByte(userCode.length());
            out.write(userCode.getBytes());
            out.write(output.toByteArray());
            out.close();
            // Any other status becomes an exception so that the cleanup below closes the stream
            // and connection.
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new IOException();
            }
            input = connection.openInputStream();
            resultCode = input.read();
        } catch (Exception e) {
            resultCode = -1;
            try {
                if (input != null) {
                    input.close();
                }
                if (connection != null) {
                    connection.close();
                }
            } catch (IOException ignored) {
            }
            input = null;
            connection = null;
        }
    }

    public static String readString(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        // A string arrives as one unsigned length byte (0 to 255) followed by that many bytes,
        // decoded with the platform's default encoding.
        byte[] bytes = new byte[data.readUnsignedByte()];
        data.readFully(bytes);
        return new String(bytes);
    }

    public static void prepare() {
        // Zero means no id has been assigned yet; the random id is kept here, and
        // GameMIDlet.saveState persists it.
        if (userId == 0) {
            userId = GameMIDlet.random.nextLong();
        }
        userCode = GameMIDlet.playerName.toString();
    }

    public static String getUrl(int which) {
        // 0 selects the high-score property; any other value selects the submit property.
        String name = which == 0 ? "Highscore-URL" : "Submit-URL";
        return GameMIDlet.instance == null ? null : GameMIDlet.instance.getAppProperty(name);
    }

    public static void saveTime(long gameMillis) {
        if (GameScreen.score > 0) {
            // 1000 + 7 gives "1007", and dropping the first character leaves the zero-padded
            // "007". The score then adds 16 hex digits and the seconds add 8, giving 27
            // characters.
            StringBuffer code = new StringBuffer(Integer.toString(1000 + gameId).substring(1));
            appendHex(code, GameScreen.score, 8);
            appendHex(code, gameMillis / 1000, 4);
            scoreCode = code.toString();
            // Submitting is offered only after a positive score, and only if the jad names a
            // submit URL.
            hasSubmit = getUrl(1) != null;
        }
    }

    private static void appendHex(StringBuffer buffer, long value, int bytes) {
        // Writes the low `bytes` bytes of value, most significant first. OR-ing with 0x100 always
        // yields three hex digits, and the leading '1' is cut off, so 0x0a becomes "0a". For
        // example, 1234 with 4 bytes gives "000004d2".
        for (int shift = bytes * 8 - 8; shift >= 0; shift -= 8) {
            buffer.append(Integer.toHexString((int) (value >> shift) & 0xff | 0x100).substring(1));
        }
    }
}
